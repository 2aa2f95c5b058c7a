package android.util;

import java.net.InetAddress;

/**
 * A network state: the connectivity type (b, a ConnectivityManager type, -1 for none) and the
 * local address (c, null when unknown). a is the state handed to the call engine before the push
 * websocket has connected.
 */
public class a {

    public static final a a = new a(-1, null);

    public final int b;
    public final InetAddress c;

    public a(int type, InetAddress address) {
        this.b = type;
        this.c = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof a)) return false;
        a that = (a) o;
        return b == that.b && (c == null ? that.c == null : c.equals(that.c));
    }

    @Override
    public int hashCode() {
        return 31 * b + (c == null ? 0 : c.hashCode());
    }

    @Override
    public String toString() {
        return "NetworkState{type=" + b + ", address=" + (c == null ? null : c.getHostAddress()) + "}";
    }
}
