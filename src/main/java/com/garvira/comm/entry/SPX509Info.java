/*
 * Carries the fields of an X.509 certificate as plain public values, each starting empty or zero.
 */
package com.garvira.comm.entry;

public class SPX509Info {
	public String key_serial = "";
	public String pem = "";
	public int version = 0;
	public long notBefore = 0;
	public long notAfter = 0;
	public String signature = "";
	public String subject = "";
	public String subject_cn = "";
	public String issuer = "";
	public String sn = "";
	
	
	/**
	 * Builds a one-line summary for logs. pem and subject_cn are left out.
	 */
	public String toString(){
	    StringBuilder sb = new StringBuilder();
	    sb.append("SPX509Info[key_serial=").append(key_serial);
	    sb.append(",version=").append(version);
	    sb.append(", signagure=").append(signature);
	    
	    sb.append(", notBefore=").append(notBefore);
	    sb.append(", notAfter=").append(notAfter);
	    sb.append(", sn=").append(sn);
	    sb.append(", subject=").append(subject);
	    sb.append(", issuer=").append(issuer).append("]");
	    return sb.toString();
	}
}
