/*
 * Builds the TLV body of a proxy connection request: username, version, extflag, svcid, server
 * name, server IP, port, compress and count, always in that order. The port is sent as "T:" plus
 * the number, for example "T:443", the same form parseServicePort reads as a TCP port.
 */
package com.garvira.sportal.gateway.msg;

public class ProxyConnReq extends GatewayReq
{
	public String username;
	public int svcid;
	public String svr_name, svr_ip;
	public int svr_port;
	public int version = 0;
	public int extflag = 0;
	public int compress = 0;
	public int count = 0;
	
	public ProxyConnReq()
	{
		super(0x01000001, false);
		this.msgid = "prd_auth_proxy";
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ProxyConnReq[svcid=").append(svcid);
		sb.append(",svr=").append(svr_name);
		sb.append("/").append(svr_ip).append(":").append(svr_port);
		sb.append("]");
		return sb.toString();
	}

	@Override
	protected void buildTLV(SacMsg m)
	{
    m.putStr(this.username);
		m.putInt(this.version);
		m.putInt(this.extflag);
		m.putInt(this.svcid);
		m.putStr(this.svr_name);
		m.putStr(this.svr_ip);
		m.putStr("T:" + this.svr_port);
		m.putInt(this.compress);
		m.putInt(this.count);
	}
}
