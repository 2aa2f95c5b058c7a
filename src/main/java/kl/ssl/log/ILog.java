/*
 * Logging contract with debug, error and info levels, each taking a tag and a message.
 */
package kl.ssl.log;

public interface ILog {
    void d(String tag, String msg);

    void e(String tag, String msg);

    void i(String tag, String msg);
}
