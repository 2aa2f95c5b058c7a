/*
 * Implements ILog by printing every message, whatever its level, to standard output as the tag, a
 * tab, then the text.
 */
package kl.ssl.log;

public class ConsoleLogImpl implements ILog {
    @Override
    public void d(String tag, String msg) {
        System.out.println(tag + "\t" + msg);
    }

    @Override
    public void i(String tag, String msg) {
        System.out.println(tag + "\t" + msg);
    }

    @Override
    public void e(String tag, String msg) {
        System.out.println(tag + "\t" + msg);
    }
}
