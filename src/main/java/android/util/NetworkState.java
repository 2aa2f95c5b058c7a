/*
 * Immutable value that pairs a connectivity type with a local address and compares both fields, so
 * two states can be checked for a change. NONE is the shared disconnected value (type -1, no
 * address).
 */
package android.util;

import java.net.InetAddress;

/**
 * A network state: the connectivity type (a ConnectivityManager type, -1 for none) and the
 * local address (null when unknown). NONE is the state handed to the call engine before the push
 * websocket has connected.
 */
public class NetworkState {

    public static final NetworkState NONE = new NetworkState(-1, null);

    public final int type;
    public final InetAddress address;

    public NetworkState(int type, InetAddress address) {
        this.type = type;
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NetworkState)) return false;
        NetworkState that = (NetworkState) o;
        // A null address equals only another null address; non-null addresses compare by
        // InetAddress.equals.
        return type == that.type && (address == null ? that.address == null : address.equals(that.address));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null address contributes 0, so type 1 with no address hashes
        // to 31.
        return 31 * type + (address == null ? 0 : address.hashCode());
    }

    @Override
    public String toString() {
        return "NetworkState{type=" + type + ", address=" + (address == null ? null : address.getHostAddress()) + "}";
    }
}
