/*
 * A true result from invalidate means the current thread is the wrong one for the call processor's
 * sessions.
 */
package vulture.module.call;

/**
 * Tells the call processor whether the current thread is not the one its sessions belong to.
 */
public interface ProcessHandler {

    boolean invalidate();
}
