/*
 * Holds a service's host name and the start and end addresses of its IPv4 and IPv6 ranges, all as
 * text.
 */
package com.garvira.sportal.entry;

/** The host of a service: its name and the IPv4/IPv6 address ranges it covers. */
public class SPServiceHostInfo {
    public String hostname = "";
    public String ipv4_start = "";
    public String ipv4_end = "";
    public String ipv6_start = "";
    public String ipv6_end = "";
}
