/*
 * Normalises an OEM name, stores it through SPApplication, and pushes OEM-specific settings to the
 * native library with the sys_set_oem command. setOEMName maps aliases to canonical names and
 * returns early if the name is unchanged. It then builds a JSON parameter object chosen by the
 * isOEM_ checks and runs the native call on the caller's thread or on a new one. All the isOEM_
 * predicates read the stored name, so their answers change as soon as a new one is stored.
 */
package com.garvira.comm.app;

import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPOEM {
    private static final String OEM_NONE = "";
    public static final String OEM_BANK_JYGX = "jygx";
     

    private static final String OEM_SINA = "sina";
    private static final String OEM_BANKCOMM = "bankcomm";
    private static final String OEM_SINOPEC = "sinopec";
    private static final String OEM_PROCURATORATE_GX = "procuratorate.guangxi";
    public static final String OEM_FINAL_GXCZ = "gxcz";
    public static final String OEM_DONGAO = "dongao";
    public static final String OEM_LX_TAIZHOU = "lx_taizhou";
    public static final String OEM_QZMOBILE = "qzmobile";
    private static final String OEM_MPOLICY_ZJ = "mpolicy.zj"; 
    public static final String OEM_ZSSZ = "zssz";
    
    private static final String OEM_GOV_XIANGYANG = "gov.xiangyang";
    public static final String OEM_MAIN_CNTLS = "main_cntls";
     
    
    
    public static String oemName(){
        return SPApplication.oemName();
    }
    
    public static synchronized void setOEMName(String tmp) {
        setOEMName(tmp,false);
    }
    /**
     * 
     * @param tmp oem name
     * @param syncLaunch 是否同步启动插件
     */
    public static synchronized void setOEMName(String tmp,boolean syncLaunch) {
        // The input is lowercased, and an empty name is ignored, so the previous OEM stays in
        // effect.
        tmp = SPStringUtil.opt(tmp).toLowerCase(Locale.ENGLISH);
        if (tmp.length() < 1) return;
        
        // Aliases map to canonical names. For example, "JTYH" becomes "jtyh" and then "bankcomm",
        // and "jtyh_sz" keeps its suffix as "bankcomm_sz". Names with no alias pass through
        // unchanged.
        if ("zsh_otp".equals(tmp)) tmp = OEM_SINOPEC;
        else if ("zjga".equalsIgnoreCase(tmp))
        {
        	tmp = OEM_MPOLICY_ZJ;
        }
        else if ("jtyh".equalsIgnoreCase(tmp))
        {
        	tmp = OEM_BANKCOMM;
        }
        else if (tmp.startsWith("jtyh"))
        {
        	tmp = "bankcomm" + tmp.substring(4);
        }
        else if ("xyzf".equalsIgnoreCase(tmp))
        {
        	tmp = OEM_GOV_XIANGYANG;
        }
        else if ("gxgj".equalsIgnoreCase(tmp))
        {
        	tmp = OEM_PROCURATORATE_GX;
        }else if ("zssz".equalsIgnoreCase(tmp))
        {
        	
        	tmp = OEM_ZSSZ;
        }
        
        
        // Setting the same name again does nothing, so the native command is sent only when the
        // name changes.
        if (tmp.equals(oemName())) return;
        // The name must be stored before the parameters are built, because the isOEM_ checks below
        // read it back.
        SPApplication.setOEMName(tmp);
        final JSONObject jParams = new JSONObject();
        SPJSONUtil.put(jParams, "name", oemName());
        
        if (isOEM_Sinopec()) {
            SPJSONUtil.put(jParams, "vpn_host_ttl", "-1");
            
        } else if (isOEM_MPolicyZJ())
        {
            SPJSONUtil.put(jParams, "no_tun_filter", "1");
            SPJSONUtil.put(jParams, "ssl_smx_global", "1");
            SPJSONUtil.put(jParams, "ssl_smx_cipher", "ECC-SM4-SM3");
            
            JSONArray arr = new JSONArray();
            JSONObject obj = new JSONObject();
            String errcode = "0x02000404";
            String errMsg = null;
            errMsg="证书信息错误，请联系网管人员";
            
            SPJSONUtil.put(obj, "errcode", errcode);
            SPJSONUtil.put(obj, "cn", errMsg);
            
            // 33555460 is the decimal form of 0x02000404. So the local error table and the message
            // list sent to the native side carry the same code.
            GatewayErrorText.putErrMsg(33555460, errMsg);
            arr.put(obj);
            SPJSONUtil.put(jParams, "messages", arr);
            
        } else if (isOEM_Bankcomm() || isOEM_jygx()) {
            SPJSONUtil.put(jParams, "vpn_host_ttl", "-1");
            SPJSONUtil.put(jParams, "dns_gateway", "1");
            SPJSONUtil.put(jParams, "match_domains", new JSONArray());
        } else if (OEM_MAIN_CNTLS.equalsIgnoreCase(tmp)) {
            SPJSONUtil.put(jParams, "ssl_smx_global", "1");
            SPJSONUtil.put(jParams, "ssl_smx_cipher", "ECC-SM4-SM3");
        }
        
        
        Runnable r= new Runnable() {
            @Override
            public void run() {
                // For mpolicy.zj, the extra native libraries are loaded and the thread waits 500
                // ms before sys_set_oem is issued.
                if (SPOEM.isOEM_MPolicyZJ()) {
                    LibSecurePortal.systemLoadLibrary("swskf");
                    LibSecurePortal.systemLoadLibrary("safekey");
                    LibSecurePortal.systemLoadLibrary("zdtoken_service_jni");
                    LibSecurePortal.systemLoadLibrary("ZD_sdcard_api");
                    LibSecurePortal.systemLoadLibrary("stdkeyapi");
                    SPSystemUtil.sleepEx(500);
                }
                SPLibBridge.loopbackExeCmdEx("sys_set_oem", jParams);            
            }
        };
        // With syncLaunch true, the caller blocks until the library loads, the sleep and the
        // command are done. Otherwise the call returns at once and the work runs on a new thread.
        if (syncLaunch) {
            r.run();
        } else {
            new Thread(r).start();
        }
        
    }
    
    public static boolean isOEM_None(){
        // Both an empty name and "main" count as no OEM.
        return (TextUtils.isEmpty(oemName()) || "main".equalsIgnoreCase(oemName()));
    }
    public static boolean isOEM_MPolicyZJ() {
        return (OEM_MPOLICY_ZJ.equalsIgnoreCase(oemName()));
    }
    
    public static boolean isOEM_Sina() {
        return OEM_SINA.equalsIgnoreCase(oemName());
    }
    
    public static boolean isOEM_Bankcomm() {
        // The prefix test widens the match to any name starting with "bankcomm". Unlike the
        // equality test, it is case-sensitive.
        return OEM_BANKCOMM.equalsIgnoreCase(oemName()) || oemName().startsWith(OEM_BANKCOMM);
    }
    
    public static boolean isOEM_Sinopec() {
        return OEM_SINOPEC.equalsIgnoreCase(oemName());
    }
    public static boolean isOEM_ProcGuangxi() {
        return OEM_PROCURATORATE_GX.equalsIgnoreCase(oemName());
    }
    public static boolean isOEM_jygx(){
        return OEM_BANK_JYGX.equalsIgnoreCase(oemName());
    }

    public static boolean isHostResolveOnce() {
        // These are the same OEMs whose parameters set vpn_host_ttl to -1 in setOEMName.
        return (isOEM_Bankcomm() 
                || isOEM_Sinopec()
                );
        
    }
    public static boolean isOEM_gxcz(){
        return OEM_FINAL_GXCZ.equalsIgnoreCase(oemName());
    }
    
    public static boolean isOEM_dongao(){
        return OEM_DONGAO.equalsIgnoreCase(oemName());
    }

    public static boolean isOEM_lx_taizhou(){
        return OEM_LX_TAIZHOU.equalsIgnoreCase(oemName());
    }
}
