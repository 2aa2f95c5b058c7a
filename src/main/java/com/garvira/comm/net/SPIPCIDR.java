/*
 * A plain mutable pair; the constructor stores both values as given, without checks or masking.
 */
package com.garvira.comm.net;

/** A network as address and prefix length (e.g. 10.0.0.0/8). */
public class SPIPCIDR {
    public long address;
    public int prefix;

    public SPIPCIDR(long address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }
}
