/*
 * Immutable inputs for a network diagnosis run, built only through create. The three string fields
 * are rejected when null. The bandwidth limits always keep their defaults because nothing can
 * change them. equals and hashCode both cover all seven fields, so equal instances hash alike.
 */
package vulture.nettool;

public class DiagnoseParams {

    private String serverIp;
    private int serverPort;
    private long userId;
    private String extraData;
    private String osVersion;
    /**
     * Same default for both directions, and no setter exists, so every instance carries these
     * values.
     */
    private int sendMaxBw = 2048000;
    private int recvMaxBw = 2048000;

    private DiagnoseParams(
            String serverIp,
            int serverPort,
            long userId,
            String extraData,
            String osVersion
            ) {
        // serverPort and userId are not range-checked; any value is kept as given.
        if (serverIp == null) {
            throw new NullPointerException("Null serverIp");
        }
        if (extraData == null) {
            throw new NullPointerException("Null extraData");
        }
        if (osVersion == null) {
            throw new NullPointerException("Null osVersion");
        }
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.userId = userId;
        this.extraData = extraData;
        this.osVersion = osVersion;
    }

    public static DiagnoseParams create(
            String serverIp,
            int serverPort,
            long userId,
            String extraData,
            String osVersion
    ) {
        return new DiagnoseParams(serverIp, serverPort, userId, extraData, osVersion);
    }

    public String getServerIp() {
        return serverIp;
    }

    public int getServerPort() {
        return serverPort;
    }

    public long getUserId() {
        return userId;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getSendMaxBw() {
        return sendMaxBw;
    }

    public int getRecvMaxBw() {
        return recvMaxBw;
    }

    @Override
    public String toString() {
        return "DiagnoseParams{"
                + "serverIp=" + serverIp
                + ", serverPort=" + serverPort
                + ", userId=" + userId
                + ", extraData=" + extraData
                + ", osVersion=" + osVersion
                + ", sendMaxBw=" + sendMaxBw
                + ", recvMaxBw=" + recvMaxBw
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof DiagnoseParams) {
            DiagnoseParams that = (DiagnoseParams) o;
            // The strings can be dereferenced directly because the constructor rejected null for
            // each of them.
            return this.serverIp.equals(that.getServerIp())
                    && this.serverPort == that.getServerPort()
                    && this.userId == that.getUserId()
                    && this.extraData.equals(that.getExtraData())
                    && this.osVersion.equals(that.getOsVersion())
                    && this.sendMaxBw == that.getSendMaxBw()
                    && this.recvMaxBw == that.getRecvMaxBw()
                    ;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 1;
        // Each field is mixed in by multiplying by 1000003 and XOR-ing the field; int overflow
        // wraps silently.
        h *= 1000003;
        h ^= this.serverIp.hashCode();
        h *= 1000003;
        h ^= this.serverPort;
        h *= 1000003;
        // XOR of the high and low halves of userId; the compound assignment then narrows the long
        // result to its low 32 bits.
        h ^= (this.userId >>> 32 ^ this.userId);
        h *= 1000003;
        h ^= this.extraData.hashCode();
        h *= 1000003;
        h ^= this.osVersion.hashCode();
        h *= 1000003;
        h ^= this.sendMaxBw;
        h *= 1000003;
        h ^= this.recvMaxBw;
        return h;
    }
}
