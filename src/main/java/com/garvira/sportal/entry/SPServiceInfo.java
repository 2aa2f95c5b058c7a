/*
 * Serializable record of one published service, built from a broker JSON object by fromBrokerJSON
 * and written back out by toJSON, with type and access-method codes. toString gives a one-line
 * summary for logs. The access code decides which list SPUserDataInfo files the service into.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SPServiceInfo implements Serializable {
	public static final int TYPE_HTTP	=	1;
	public static final int TYPE_HTTPS	=	2;
	public static final int TYPE_FTP	=	3;

	public static final int ACCESS_PROXY	=	0;
	public static final int ACCESS_NC		=	1;
	public static final int ACCESS_RDP      =   4;

	private static final long serialVersionUID = 283393694616026951L;
	public int id					=	0;
	public int groupid				=	0;
	public List<Integer> groupids   =   new ArrayList<Integer>();
	public String name				=	"";
	public int type					=	TYPE_HTTP; // Service Types
	public int access				=	ACCESS_PROXY; // Access method: 0: PROXY, 1: NC
	public int access_agent			=	0; // 0: Not support, 1: Need
	public int flag					=	0;
    public boolean hidden           =   false;
	public String hostname			=	"";
	public String ipaddr			=	"";
	public int port					=	0;
	public String path				=	"";
	public String orig_servername	=	"";		// server_name of zxserver
	public String orig_serverip		=	"";		// server_ip of zxserver
	public String orig_typeport		=	"";		// port of zxserver

	public SPServiceInfo() {
	}

	@Override public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ServiceInfo[id=").append(id)
			.append(",name=").append(name)
			.append(",type=").append(type)
			.append(",access=").append(access)
			.append(",access_agent=").append(access_agent)
			.append(",hostname=").append(hostname)
			.append(",ipaddr=").append(ipaddr)
			.append(",path=").append(path)
			.append(",port=").append(port).append("]");
		return builder.toString();
	}

	public JSONObject toJSON() {
		JSONObject jsonobj = new JSONObject();
		// Numeric fields are written as strings and flag is always "0", while port is passed as an
		// int. name, path, groupids and hidden are not written.
		SPJSONUtil.put(jsonobj, "id", String.valueOf(id));
		SPJSONUtil.put(jsonobj, "type", String.valueOf(type));
		SPJSONUtil.put(jsonobj, "access", String.valueOf(access));
		SPJSONUtil.put(jsonobj, "access_agent", String.valueOf(access_agent));
		SPJSONUtil.put(jsonobj, "flag", "0");
		SPJSONUtil.put(jsonobj, "hostname", hostname);
		SPJSONUtil.put(jsonobj, "ipaddr", ipaddr);
		SPJSONUtil.put(jsonobj, "port", port);
		SPJSONUtil.put(jsonobj, "orig_servername", orig_servername);
		SPJSONUtil.put(jsonobj, "orig_serverip", orig_serverip);
		SPJSONUtil.put(jsonobj, "orig_typeport", orig_typeport);
		return jsonobj;
	}

	public static SPServiceInfo fromBrokerJSON(JSONObject jsonobj) {
		SPServiceInfo info = new SPServiceInfo();
		info.id = jsonobj.optInt("id");
		info.groupid = jsonobj.optInt("groupid");
        // Parsed as a comma-separated list. Ids that parse to 0 or less are dropped, and the first
        // kept id overrides "groupid": "0,5,9" gives groupids [5, 9] and groupid 5. An empty or
        // absent value leaves groupid as read.
        String groupids = jsonobj.optString("groupids");
        if(groupids != null && groupids.length() > 0) {
        	String[] groupidArr = groupids.split(",");
        	int gid;
        	for(String strid: groupidArr ) {
        		gid = SPStringUtil.parseInt(strid);
        		if(gid > 0) {
        			info.groupids.add(gid);
        		}
        	}
        	if(info.groupids.size() > 0)
        		info.groupid = info.groupids.get(0);
        }
		info.name = jsonobj.optString("name");
		// A missing access reads as 0, ACCESS_PROXY, while a missing type falls back to TYPE_HTTP
		// rather than 0.
		info.access = jsonobj.optInt("access");
		info.type = jsonobj.optInt("type", TYPE_HTTP);

		info.flag = 0;
		info.hostname = jsonobj.optString("hostname");
		info.path = jsonobj.optString("path");
		info.access_agent = jsonobj.optInt("access_agent");
        // Any positive value hides the service.
        info.hidden = jsonobj.optInt("hidden")>0;

		info.orig_servername = jsonobj.optString("orig_servername");
		info.orig_serverip = jsonobj.optString("orig_serverip");
		info.orig_typeport = jsonobj.optString("orig_typeport");

		info.hostname = jsonobj.optString("hostname");
		// The IPv4 start address wins when it is non-empty; otherwise the IPv6 start value is used
		// through SPStringUtil.opt.
		if(TextUtils.isEmpty(info.ipaddr = jsonobj.optString("ipv4_start")))
			info.ipaddr = SPStringUtil.opt(jsonobj.optString("ipv6_start"));
		// Only the start of the port range is kept.
		info.port = jsonobj.optInt("port_start");
		return info;
	}
};
