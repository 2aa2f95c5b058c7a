/*
 * A mutable entry whose port range can grow through mergePort.
 */
package com.garvira.comm.net;

/** An address with a TCP port range port1..port2, as the bypass list holds them. */
public class SPInetAddress {
    public String ip;
    public int port1;
    public int port2;

    /**
     * Widens this entry to cover p1..p2 when the two ranges overlap or touch; returns false, and
     * changes nothing, when they lie apart.
     */
    public boolean mergePort(int p1, int p2) {
        // Merging 91..100 into 80..90 touches the range and gives 80..100; merging 92..100 leaves
        // a gap and is refused.
        if (p1 > port2 + 1 || p2 < port1 - 1) return false;
        port1 = Math.min(port1, p1);
        port2 = Math.max(port2, p2);
        return true;
    }
}
