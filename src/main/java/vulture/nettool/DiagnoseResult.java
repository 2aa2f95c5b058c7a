/*
 * Read-only record of one probe. It has no setters and no constructor arguments, so only the JSON
 * reading fills its fields. A server that was not reached still carries its IP, port and message.
 */
package vulture.nettool;

/**
 * One result of a network diagnosis, read from the JSON of the native tool: the server tested,
 * whether it was reached, the connect time in milliseconds and the tool's message.
 */
public class DiagnoseResult {

    private String serverIp;
    private int serverPort;
    private boolean reachable;
    /**
     * Stays zero unless the JSON sets it, as for every primitive field in this class.
     */
    private long rtt;
    private String message;

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public boolean isReachable() {
        return reachable;
    }

    public long getRtt() {
        return rtt;
    }

    public String getMessage() {
        return message;
    }
}
