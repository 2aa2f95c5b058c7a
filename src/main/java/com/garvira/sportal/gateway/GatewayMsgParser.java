/*
 * Turns gateway service records held in JSON into SPServiceInfo objects. parseService reads the
 * record's fields and passes the server name and address text to parseServiceIP, which fills an
 * SPServiceHostInfo with IPv4 or IPv6 start and end addresses. It passes the port text to
 * parseServicePort, which builds a sorted list of SPPortRange values and merges overlapping or
 * adjacent ranges of one protocol. parseSubnet serves both subnet cases of parseServiceIP, and
 * portListToString writes a port list back out as text. All methods are static and keep no state.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;

import com.garvira.comm.net.SPPortRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPServiceHostInfo;
import com.garvira.sportal.entry.SPServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GatewayMsgParser
{
	public static SPServiceInfo parseService(JSONObject json, boolean support_vpn)
	{
		SPServiceInfo item = new SPServiceInfo();
		item.id = json.optInt("id");
		item.name = json.optString("name");
		item.access = json.optInt("accesstype");
		item.access_agent = json.optInt("agent_type");
		// The flag is 2 only when the caller allows VPN and the access type is 4; every other
		// combination gives 0.
		item.flag = (support_vpn && (4 == item.access)) ? 2 : 0;
		item.type = json.optInt("servicetype");
		item.orig_servername = json.optString("servername");
		item.orig_serverip = json.optString("serverip");
		item.orig_typeport = json.optString("typeport");
		item.path = json.optString("path");

		// Only the hostname of the parsed host is kept here; the address ranges it computed are
		// dropped.
		SPServiceHostInfo host = parseServiceIP(item.access, item.orig_servername, item.orig_serverip);
		item.hostname = host.hostname;

		//parse port list.
		List<SPPortRange> ret = parseServicePort(json.optString("port"));
		// The port is the start of the first range in the sorted, merged list, or 0 when the text
		// gives no valid range; it is read from the "port" key, not from typeport.
		item.port = ret.size() > 0 ? ret.get(0).from : 0;
		return item;
	}

	/**
	 * The checks run in a fixed order and the first match returns: the literal "any", a slash in
	 * servername when access is 1, then on the first usable serverip entry a dash range, a slash
	 * subnet and last a single address. A colon after the first character selects the IPv6 fields;
	 * otherwise the IPv4 fields are set.
	 */
	public static SPServiceHostInfo parseServiceIP(int access, String servername, String serverip)
	{
		SPServiceHostInfo item = new SPServiceHostInfo();
		item.hostname = servername;

		if ("any".equals(servername)) {
			//any host.
			item.ipv4_start = "0.0.0.0";
			item.ipv4_end = "255.255.255.255";
			item.ipv6_start = "::";
			item.ipv6_end = "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff";
			return item;
		}

		int pos;
		// pos must be above 0, so a name starting with '/' is not taken as a subnet and falls
		// through to the serverip checks.
		if (((pos = servername.indexOf('/')) > 0) && (access == 1)) {
			//network address mode.
			String netaddr = servername.substring(0, pos);
			String netmask = servername.substring(pos + 1);
			parseSubnet(item, netaddr, netmask);
			return item;
		}

		// For "web@x" the hostname becomes "web"; the address still comes from serverip.
		if ((pos = servername.indexOf('@')) > 0)
			item.hostname = servername.substring(0, pos);

		//1. take the first non-empty entry separated by ';', ',' or '|'.
		String[] pairs = serverip.split("[;,|]");
		// If no entry gives a non-empty string, serverip keeps the value opt returned for the last
		// entry.
		for (int i = 0; pairs != null && i < pairs.length; i++) {
			serverip = SPStringUtil.opt(pairs[i]);
			if (serverip.length() > 0)
				break;
		}

		//2. range format: [ip1-ip2]
		pos = serverip.indexOf('-');
		if (pos > 0) {
			if (serverip.indexOf(':') > 0) {
				item.ipv6_start = serverip.substring(0, pos);
				item.ipv6_end = serverip.substring(pos + 1);
			}
			else {
				item.ipv4_start = serverip.substring(0, pos);
				item.ipv4_end = serverip.substring(pos + 1);
			}
			return item;
		}

		//3. subnet format: [addr/masklen]/[addr/mask]
		pos = serverip.indexOf('/');
		if (pos > 0) {
			String netaddr = serverip.substring(0, pos);
			String netmask = serverip.substring(pos + 1);
			parseSubnet(item, netaddr, netmask);
			return item;
		}

		//4. single address format.
		if (serverip.indexOf(':') < 0) {
			//for ip address v4, ipv4 start/end are equal.
			item.ipv4_start = serverip;
			item.ipv4_end = serverip;
		}
		else {
			//for ip address v6, ipv6 start/end are equal.
			item.ipv6_start = serverip;
			item.ipv6_end = serverip;
		}
		return item;
	}

	private static void parseSubnet(SPServiceHostInfo item, String netaddr, String netmask)
	{
		//IPV4 pattern.
		if (netaddr.indexOf(':') < 0) {
			item.ipv4_start = netaddr;
			if (TextUtils.isDigitsOnly(netmask))
				netmask = SPIPUtil.lenToMask(SPStringUtil.parseInt(netmask));

			long start = SPIPUtil.ipToLong(netaddr);
			long masklen = SPIPUtil.ipToLong(netmask);
			item.ipv4_start = SPIPUtil.longToIP(SPIPUtil.getStartAddress(start, masklen));
			item.ipv4_end = SPIPUtil.longToIP(SPIPUtil.getEndAddress(start, masklen));
		}
	}

	public static List<SPPortRange> parseServicePort(String typeport)
	{
		List<SPPortRange> ports = new ArrayList<SPPortRange>();

		//1. any type port.
		typeport = typeport.toUpperCase(Locale.ENGLISH);
		// The test is on substrings of the whole text, so one ANY or ICMP anywhere, even inside
		// another entry, replaces the entire result with a single full range.
		if ((typeport.indexOf("ANY") >= 0) || (typeport.indexOf("ICMP") >= 0)) {
			//any protocol, full port range.
			ports.add(new SPPortRange(1, 65535, SPPortRange.PROTO_ANY));
			return ports;
		}

		//2. add single port item to list.
		int pos;
		String[] pairs = typeport.split(Pattern.quote("|"));
		for (int i = 0; i < pairs.length; i++) {
			if ((pos = pairs[i].indexOf(':')) > 0) {
				//TCP:NA或UDP:NA格式，默认生成1-65535范围.
				String proto = pairs[i].substring(0, pos);
				String pinfo = pairs[i].substring(pos + 1);

				int from = 0;
				int to = 0;
				if (proto.equalsIgnoreCase("I")) {
					//I:icmp，默认生成1-65535范围.
					ports.add(new SPPortRange(1, 65535, SPPortRange.PROTO_ICMP));
					continue;
				}

				if (pinfo.equalsIgnoreCase("NA")) {
					//NA: full port range.
					from = 1;
					to = 65535;
				}
				else {
					//TCP:1-65535或UDP:25-135等多种格式.
					int offset = pinfo.indexOf('-');
					if (offset > 0) {
						from = SPStringUtil.parseInt(pinfo.substring(0, offset));
						to = SPStringUtil.parseInt(pinfo.substring(offset + 1));
					}
					else {
						from = SPStringUtil.parseInt(pinfo);
						to = from;
					}
				}

				// Entries with a zero start or an end below the start, such as "T:90-80", are
				// dropped.
				if ((from > 0) && (to >= from)) {
					pos = proto.equalsIgnoreCase("T") ? SPPortRange.PROTO_TCP :
						(proto.equalsIgnoreCase("U") ? SPPortRange.PROTO_UDP : SPPortRange.PROTO_ANY);
					ports.add(new SPPortRange(from, to, pos));
				}
			}
			else {
				//plain port number, taken as TCP.
				int port = SPStringUtil.parseInt(pairs[i]);
				if (port > 0)
					ports.add(new SPPortRange(port, port, SPPortRange.PROTO_TCP));
			}
		}

		//3. merge same proto ranges.
		Collections.sort(ports);
		// Absorbed ranges are marked by setting from and to to 0, so both loops skip them and step
		// 4 removes them. Because val.to grows as it absorbs, one pass over j can chain several
		// ranges into val.
		for (int i = 0; i < ports.size(); i++) {
			SPPortRange val = ports.get(i);
			if (val.to <= 0)
				continue;

			for (int j = i + 1; j < ports.size(); j++) {
				SPPortRange nxt = ports.get(j);
				if ((nxt.proto != val.proto) || (nxt.to <= 0))
					continue;

				//whether can be merged?
				if (val.to >= (nxt.from - 1)) {
					//merge nxt to val.
					val.to = Math.max(val.to, nxt.to);
					nxt.to = 0;
					nxt.from = 0;
				}
			}
		}

		//4. remove useless ranges.
		Iterator<SPPortRange> it = ports.iterator();
		while (it.hasNext()) {
			SPPortRange pr = it.next();
			if (pr.to == 0)
				it.remove();
		}
		return ports;
	}

	//序列化为字符串
	public static String portListToString(List<SPPortRange> list)
	{
		// Each range is written as proto:from-to followed by ';', so TCP 80-90 and UDP 53 give
		// "tcp:80-90;udp:53-53;", and an empty list gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (SPPortRange pr : list) {
			sb.append(pr.proto == SPPortRange.PROTO_TCP ? "tcp" :
				(pr.proto == SPPortRange.PROTO_UDP ? "udp" :
				(pr.proto == SPPortRange.PROTO_ICMP ? "icmp" : "any"))).append(":")
				.append(pr.from).append("-").append(pr.to).append(";");
		}
		return sb.toString();
	}
}
