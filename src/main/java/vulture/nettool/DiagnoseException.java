/*
 * Plain data filled from the tool's JSON. It is not a Throwable, so it is returned as a value and
 * cannot be thrown.
 */
package vulture.nettool;

/**
 * A failure the native diagnosis tool reports, read from its JSON: a code and a message.
 */
public class DiagnoseException {

    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
