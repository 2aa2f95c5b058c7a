/*
 * Holds a protocol code and an inclusive port span, normalised so from is never greater than to,
 * and orders spans by start and then end so they can be sorted. Its string form is the protocol
 * name, then from-to and a trailing semicolon.
 */
package com.garvira.comm.net;

import java.io.Serializable;

/**
 * Port 段
 */
public class SPPortRange implements Comparable<SPPortRange>, Serializable
{

	private static final long serialVersionUID = 1926521600259308772L;

	/**
	 * Protocol codes stored in proto; any value outside these four prints as any.
	 */
	public static final int PROTO_ANY = 0;

	public static final int PROTO_TCP = 1;

	public static final int PROTO_UDP = 2;

	public static final int PROTO_ICMP = 3;

	public int proto = PROTO_ANY;

	public int from = 0;

	public int to = 0;

	public SPPortRange()
	{
		this(0, 0, PROTO_ANY);
	}

	public SPPortRange(int from, int to, int proto)
	{
		this.proto = proto;
		// Reversed bounds are swapped, e.g. (443, 80, PROTO_TCP) becomes from 80, to 443.
		if (from > to)
		{
			this.from = to;
			this.to = from;
		}
		else
		{
			this.from = from;
			this.to = to;
		}
	}

	@Override
	public int compareTo(SPPortRange another)
	{
		// Protocol is not compared, so a TCP and a UDP span with equal bounds compare as 0.
		if (this.from == another.from)
			return this.to >= another.to ? (this.to == another.to ? 0 : 1) : -1;
		else
			return this.from >= another.from ? 1 : -1;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		switch (proto)
		{
			case PROTO_TCP:
			{
				builder.append("tcp");
				break;
			}
			case PROTO_UDP:
			{
				builder.append("udp");
				break;
			}
			case PROTO_ICMP:
			{
				builder.append("icmp");
				break;
			}
			case PROTO_ANY:
			default:
			{
				builder.append("any");
				break;
			}
		}
		// Example: a UDP range 53..53 prints udp:53-53;
		builder.append(":").append(from).append("-").append(to).append(";");
		return builder.toString();
	}
}
