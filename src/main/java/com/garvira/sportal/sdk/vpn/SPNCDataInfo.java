/*
 * Serializable set of start parameters for the VPN service, filled by SPNCServiceManagement from
 * the portal session and sent to SPNCService as the ncdata intent extra. It holds the gateway
 * address, login ticket, username, service list, internet blocking policy, per-app allow and
 * bypass lists, bypass IPs, and login behaviour flags.
 */
package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.net.SPIPRange;
import com.garvira.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * VPN初始化参数
 *
 */
public class SPNCDataInfo implements Serializable {

	/**
	 * A fixed ID stops Java serialization from deriving one from the class layout, so adding
	 * fields does not by itself break reading older serialized data.
	 */
	private static final long serialVersionUID = -5443388683841050280L;
	public byte[]       ticket;
	public String       vpn_host;
	/**
	 * Default only; startOrStopNC overwrites it with PortalSession.vpnPort().
	 */
	public int          vpn_port        = 443;
	/**
	 * startNC forces this to 0 for certain package prefixes or OEM builds.
	 */
	public int 		 	errorTimes      = 0;
    public String       username;
    public String       smxEncryptAlgorithm;
    /**
     * startNC returns without starting anything when this list is empty.
     */
    public List<SPServiceInfo> svcList  = new ArrayList<SPServiceInfo>();

    // 网络过滤策略
    public boolean inetBlockingEnable = false;
    public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();

    // 特定的APP相关策略
    public List<String> allowedPkgNames = new ArrayList<String>();
    public List<String> bypassPkgNames = new ArrayList<String>();
    public List<String> bypassIPs = new ArrayList<String>();

    // VPN登陆(重连,启动)相关策略
    public boolean autoLogin            = false;
    public boolean toastMsg             = true;

    /**
     * When true, startNC sets the static SPNCService.DNS_GATEWAY flag, and startNC only ever sets
     * that flag to true.
     */
    public boolean dnsGateway           = false; // 使内置DNS服务生效

    @Override
    public String toString() {
        // The ticket, bypassIPs and dnsGateway are left out of this text.
        StringBuilder builder = new StringBuilder();
        builder.append("SPNCDataInfo[");
        builder.append("vpn=").append(vpn_host).append(":").append(vpn_port);
        builder.append(",username=").append(username);
        builder.append(",smxEncryptAlgorithm=").append(smxEncryptAlgorithm);
        builder.append(",svcList=").append(svcList);
        builder.append(",inetBlockingEnable=").append(inetBlockingEnable);
        builder.append(",inetBlockingBlackList=").append(inetBlockingBlackList);
        builder.append(",allowedPkgNames=").append(allowedPkgNames);
        builder.append(",bypassPkgNames=").append(bypassPkgNames);
        builder.append(",errorTimes=").append(errorTimes);
        builder.append(",autoLogin=").append(autoLogin);
        builder.append(",toastMsg=").append(toastMsg);
        builder.append("]");
        return builder.toString();
    }
}
