/*
 * Holds one gateway's host, port and load figure as a plain serializable record.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

/** A gateway line with its load, as the user data lists them. */
public class SPLoadItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String host = "";
    public int port = 0;
    public int load = 0;
}
