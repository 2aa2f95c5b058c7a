/*
 * Builds the TLV body of a request from a username and the ticket_bin bytes. Fields go in a fixed
 * order, and utun_ip and password are appended only when version exceeds 0 and 1 respectively, so
 * the default version 3 writes all five.
 */
package com.garvira.sportal.gateway.msg;

public class NCConnReq extends GatewayReq
{
	public int version = 3;
	public int compress = 0;
	public String utun_ip, username, password;
	
	public NCConnReq(byte[] ticket_bin, String username_)
	{
		super(0x01000002, false);
		this.ticket_bin = ticket_bin;
		this.username = username_;
		this.msgid = "prd_auth_nc";
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("NCConnReq[").append("]");
		return sb.toString();
	}

	@Override
	protected void buildTLV(SacMsg m)
	{
		m.putStr(this.username);
		m.putInt(this.version);
		m.putInt(this.compress);
		if (this.version > 0) {
			m.putStr(this.utun_ip);
			if (this.version > 1)
				m.putStr(this.password);
		}
	}
}
