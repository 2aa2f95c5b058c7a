package vulture.module.call;

/**
 * A ProcessHandler given as a method reference, such as CallModule::isOffCallThread.
 */
public interface ThreadChecker extends ProcessHandler {
}
