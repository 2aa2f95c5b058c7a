/*
 * Holds the process's single VPN session: the gateway address in static fields, and the
 * credentials, the logged-in user and the user data in the instance. A login sets the address,
 * then calls setLogin with the user, then setUserdata, which builds the engine's user properties
 * and service list. setLogin(null, null) or cleanup clears the session and passes the engine an
 * empty user. The static rule lists are copy-on-write, so readers may iterate while another thread
 * changes them.
 */
package com.garvira.sportal.service;

import android.content.Context;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The VPN login session of the process: the gateway address, the logged-in user and the user data
 * the gateway gave (services, hosts, policy), plus the process-wide access rules. Logging in and
 * out, and new user data, are handed to the engine (SPLibBridge).
 */
public class PortalSession {
    /** Set by every login: the session is not written to storage and ends with the process. */
    public static boolean disablePersist = false;
    /**
     * Read when setUserdata runs: while set, net_hook_enable is sent as "0". A later change
     * reaches the engine only on the next setUserdata.
     */
    public static final AtomicBoolean hookDisabled = new AtomicBoolean(false);
    /**
     * One option object shared by all logins and passed to the engine with each user data.
     */
    public static final SPProxyServerOption proxyServerOption = new SPProxyServerOption().initialize();
    public static final List<String> allowedPkgNames = new CopyOnWriteArrayList<String>();
    public static final List<String> bypassPkgNames = new CopyOnWriteArrayList<String>();
    public static final List<SPInetAddress> bypassAddresses = new CopyOnWriteArrayList<SPInetAddress>();

    /**
     * The gateway address is static, so cleanup and logout leave it in place.
     */
    private static String sVpnHost = "";
    private static int sVpnPort = 0;
    private static String sVpnSNI = "";
    private static String sHaFloatHost = "";
    private static int sHaFloatPort = 0;
    private static PortalSession sInstance;

    public String username = "";
    public String password = "";
    public SPAuthServerInfo authsvr = new SPAuthServerInfo();
    public SPPortalInfo portalInfo = new SPPortalInfo();
    public GatewayReq loginBrokerReq = null;

    private SPUserInfo mUser = null;
    private SPUserDataInfo mUserdata = new SPUserDataInfo();
    private SPLiteBundle mExtras = null;
    private long mLoginTime = 0;

    private PortalSession() {
    }

    /** The one session; a null context is fine once the application context is known. */
    public static synchronized PortalSession instance(Context context) {
        SPApplication.setAppContext(context);
        if (sInstance == null) {
            sInstance = new PortalSession();
        }
        return sInstance;
    }

    public static String vpnHost() {
        return sVpnHost;
    }

    public static int vpnPort() {
        return sVpnPort;
    }

    public static String vpnSNI() {
        return sVpnSNI;
    }

    public static String vpnHAFloatHost() {
        return sHaFloatHost;
    }

    public static int vpnHAFloatPort() {
        return sHaFloatPort;
    }

    /** The gateway this session talks to; the engine is told too. */
    public static void setVpnAddress(String host, int port, String sni) {
        sVpnHost = host != null ? host : "";
        sVpnPort = port;
        // A null SNI falls back to the host.
        sVpnSNI = sni != null ? sni : sVpnHost;
        // The static form always notifies the engine, with fixdns false.
        SPLibBridge.setVpnAddress(sVpnHost, sVpnPort, sVpnSNI, false);
    }

    /** As the static form; fixdns keeps the engine on the address it resolved first. */
    public void setVpnAddress(String host, int port, String sni, boolean notify, boolean fixdns) {
        sVpnHost = host != null ? host : "";
        sVpnPort = port;
        sVpnSNI = sni != null ? sni : sVpnHost;
        // With notify false, only the session's copy changes; the engine keeps the address it was
        // last given.
        if (notify) {
            SPLibBridge.setVpnAddress(sVpnHost, sVpnPort, sVpnSNI, fixdns);
        }
    }

    /** A load-balanced (HA) line replaces the gateway address, keeping the SNI name. */
    public static void setHaVpnAddress(String host, int port) {
        // Neither the SNI nor the engine is touched, so sVpnSNI still holds the name set by
        // setVpnAddress.
        sVpnHost = host != null ? host : "";
        sVpnPort = port;
    }

    /** The address the session had before moving to an HA line. */
    public static void setHaFloatPort(String host, int port) {
        sHaFloatHost = host != null ? host : "";
        sHaFloatPort = port;
    }

    public boolean isLogin() {
        return mUser != null;
    }

    /** The logged-in user, null when logged out. */
    public SPUserInfo me() {
        return mUser;
    }

    /** The user data of the login; empty (no services) when logged out. */
    public SPUserDataInfo userdata() {
        return mUserdata;
    }

    /** Logs the user in (with the login's extras), or out with null. */
    public void setLogin(SPUserInfo user, SPLiteBundle extras) {
        mUser = user;
        mExtras = extras;
        if (user != null) {
            // The login time is taken here and reported by onlineInfo.
            mLoginTime = System.currentTimeMillis();
        } else {
            mLoginTime = 0;
            // Logging out drops the user data and passes the engine a uid of 0 with every other
            // argument null.
            mUserdata = new SPUserDataInfo();
            SPLibBridge.setUserData(0, null, null, null, null, null, null);
        }
    }

    /** Keeps the user data of this login and hands user, services and policy to the engine. */
    public void setUserdata(SPUserDataInfo userdata) {
        mUserdata = userdata != null ? userdata : new SPUserDataInfo();
        // Without a user, the data is kept but not passed on. setLogin must therefore come before
        // setUserdata for the engine to receive it.
        if (mUser == null) return;
        Properties usrinfo = new Properties();
        usrinfo.setProperty("eid", String.valueOf(mUser.eid));
        usrinfo.setProperty("auth_type", String.valueOf(mUser.authType));
        usrinfo.setProperty("username", mUser.username);
        usrinfo.setProperty("ticket", mUser.ticketstr);
        usrinfo.setProperty("proto_version", mUserdata.proto_version);
        usrinfo.setProperty("login_json", mUser.authJStr != null ? mUser.authJStr : "");
        // Both flags are sent inverted: an enabled noBlockHeaderEnabled gives "0", and so does a
        // set hookDisabled.
        usrinfo.setProperty("tunnel_block_tlv", mUserdata.noBlockHeaderEnabled ? "0" : "1");
        usrinfo.setProperty("sslsmx_cipher", mUserdata.smxAlgCipher);
        usrinfo.setProperty("net_hook_enable", hookDisabled.get() ? "0" : "1");
        // The engine gets one list, proxy services first and then NC services. It is built in a
        // new list, so the user data's own lists are not changed.
        List<SPServiceInfo> services = new ArrayList<SPServiceInfo>(mUserdata.proxySvcList);
        services.addAll(mUserdata.ncSvcList);
        SPLibBridge.setUserData(mUser.uid, usrinfo, services, mUserdata.iphosts, mUserdata.policy,
                mUserdata.loads, proxyServerOption);
    }

    /** Who is logged in where, or null when logged out. */
    public SPOnlineInfo onlineInfo() {
        // Built fresh on each call from the static address and this login's user, VPN IP and login
        // time.
        if (mUser == null) return null;
        SPOnlineInfo info = new SPOnlineInfo();
        info.vpnHost = sVpnHost;
        info.vpnPort = sVpnPort;
        info.uid = mUser.uid;
        info.username = mUser.username;
        info.vpnIP = mUserdata.vpn_ip;
        info.loginTime = mLoginTime;
        return info;
    }

    /** Forgets the login and what came with it. */
    public void cleanup() {
        // setLogin(null, null) runs first, so the engine receives the empty user too. The static
        // gateway address and access rules stay.
        setLogin(null, null);
        username = "";
        password = "";
        authsvr = new SPAuthServerInfo();
        portalInfo = new SPPortalInfo();
        loginBrokerReq = null;
    }
}
