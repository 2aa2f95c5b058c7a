/*
 * A mutable pair kept Serializable, with a fixed serialVersionUID of 1 so stored copies stay
 * readable as long as the fields stay the same.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/** A hosts entry the gateway hands out: an address and the host name it stands for. */
public class IPHost implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ip;
    public String host;

    public IPHost(String ip, String host) {
        this.ip = ip;
        this.host = host;
    }
}
