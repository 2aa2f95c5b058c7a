/*
 * Holds the user's session data from the broker's login JSON: identity, gateway and tunnel
 * options, policy, high-availability lines, host-name mappings and services. fromBrokerJSON hands
 * the policy, lines and services to their own parsers and splits the services by access method
 * into proxy and NC lists.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPUserDataInfo implements Serializable {
	public String vpn_ip			=	"";
	public String gateway_version	=	"";
	public String userpass			=	"";
	public int needsBind			=	0;
	public String machineid			=	"";
	public int compress				=	0;
	public long deviceTime			=	0;
	public int eid					=	0;
	public int uid					=	0;
	public String username			=	"";
	public String userDomain		=	"";
	public int userExpires			=	0;
	public int rdpOptimize			=	0;
	public boolean noBlockHeaderEnabled =   true;
	public String smxAlgCipher		=	"";
	public SPUserPolicy policy		=	new SPUserPolicy();
	public SPAppInfo pkg_appinfo	=	null;
	public List<IPHost> iphosts		=	new ArrayList<IPHost>();
	public List<SPLoadItem> loads	=	new ArrayList<SPLoadItem>();
	public List<SPServiceInfo> proxySvcList	= new ArrayList<SPServiceInfo>();
	public List<SPServiceInfo> ncSvcList = new ArrayList<SPServiceInfo>();
	public String proto_version     =  "";
	/**
	 * Private, with a getter that hands out the live list; fromBrokerJSON replaces the whole list.
	 */
	private List<SPHaLineInfo> haLineInfo = new ArrayList<SPHaLineInfo>();

	public List<SPHaLineInfo> getHaLineInfo(){
		return haLineInfo;
	}

	private static final long serialVersionUID = 5947365848437806608L;

	public SPUserDataInfo() {
	}

	/**
	 * Ignores empty names or addresses and 0.0.0.0. It keeps the first address for each host name,
	 * compared case-insensitively, so adding "Mail" after "mail" changes nothing.
	 */
	public void addIPHost(String name, String ipaddr) {
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(ipaddr) && !ipaddr.equals("0.0.0.0")) {
			for (IPHost iphost: iphosts) {
				if (iphost.host.equalsIgnoreCase(name))
					return;
			}
			iphosts.add(new IPHost(ipaddr, name));
		}
	}

	public static SPUserDataInfo fromBrokerJSON(JSONObject jsonobj) {
		SPUserDataInfo user = new SPUserDataInfo();
		user.needsBind = jsonobj.optInt("hostbind_needs");
		user.eid = jsonobj.optInt("eid");
		user.uid = jsonobj.optInt("uid");
		user.userDomain = jsonobj.optString("domain");
		user.username = jsonobj.optString("username");
		user.gateway_version = jsonobj.optString("gateway_version", "");
		user.proto_version = jsonobj.optString("proto_version", "");
		user.compress = jsonobj.optInt("compress");
		user.rdpOptimize = jsonobj.optInt("rdp_optimize");
		// Only a value of exactly 1 disables it; a missing key reads as 0 and leaves it enabled.
		user.noBlockHeaderEnabled = 1 != jsonobj.optInt("tunnel_block_tlv");
		user.smxAlgCipher = jsonobj.optString("sslsmx_alg_cipher");
		user.policy = SPUserPolicy.fromBrokerJSON(jsonobj);

		// A missing array passes null, which SPHaLineInfo turns into an empty list.
		user.haLineInfo = SPHaLineInfo.fromBrokerJSON(jsonobj.optJSONArray("load_banances"));
		String valueStr;
		JSONArray tempJA = jsonobj.optJSONArray("iphosts");
		for(int i = 0; tempJA != null && i < tempJA.length(); ++i) {
			try {
				valueStr = tempJA.optString(i);
				String[] itemArr = valueStr.split(" ");	//[0]: ipaddr,  [1]: Host name
				user.addIPHost(itemArr[1], itemArr[0]);
			} catch (Exception ignored) {
			}
		}

		tempJA = jsonobj.optJSONArray("services");
		for(int i = 0; tempJA != null && i < tempJA.length(); ++i) {
			SPServiceInfo service = SPServiceInfo.fromBrokerJSON(tempJA.optJSONObject(i));
			// Access 1 goes to ncSvcList; every other code, including ACCESS_RDP, goes to
			// proxySvcList.
			if (service.access == SPServiceInfo.ACCESS_NC)
				user.ncSvcList.add(service);
			else
				user.proxySvcList.add(service);
		}
		return user;
	}
};
