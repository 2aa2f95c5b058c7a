package com.garvira.comm.net;

/** A route as network address and dotted mask. */
public class SPIPRouteItem {
    public String network;
    public String mask;
}
