/*
 * Lifecycle contract: init comes before any start, and stop ends a diagnosis that is running.
 */
package vulture.nettool;

/**
 * Network diagnosis: init once, then start with the server to test against; results arrive on
 * NNTJniListener.
 */
public interface NetDiagnoseApi {

    void init();

    void start(DiagnoseParams params);

    void stop();
}
