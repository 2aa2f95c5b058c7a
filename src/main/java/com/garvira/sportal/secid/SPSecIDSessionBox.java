/*
 * Process-wide registry of SPSecIDSession objects keyed by SPSecIDUID.key(), plus the active uid,
 * persisted to the file secid_uinfo.bin. load() fills the map once, only while it is empty. It
 * merges a single legacy "userinfo" entry with the newer "userinfos" array; both are passed
 * through SPLibBridge.encryptString with false. store() writes only online sessions that have a
 * username, together with the active uid, passing the array through encryptString with true under
 * the same label.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPSecIDSessionBox {
	
	/** 单用户模式 **/
	public static String mSingleUsername;
	
	private static SPSecIDSessionBox _instance;
	
	private SPSecIDUID activedUID = null;
	
	private Map<String, SPSecIDSession> sessions = new HashMap<String, SPSecIDSession>();
	
	private SPSecIDSessionBox() {
	}
	
	public static synchronized SPSecIDSessionBox instance() {
		if (_instance != null) {
			return _instance;
		}
		_instance = new SPSecIDSessionBox();
		return _instance;
	}
	
	public void setActive(SPSecIDUID userid) {
		this.activedUID = userid;
	}
	
	public SPSecIDUID getActive() {
		return this.activedUID;
	}

    /**
     * With onlineOnly, returns null unless the session exists and is online. Otherwise a missing
     * session is created and registered for any non-empty key. For example, username u, host h,
     * port 443 and auth id a give key u@h:443_a. An empty key with no session returns null.
     */
    public SPSecIDSession get(SPSecIDUID userid, boolean onlineOnly) {
        String skey = userid.key();
        SPSecIDSession sesion = sessions.get(skey);
        if (onlineOnly) {
            return sesion == null || !sesion.isOnline() ? null : sesion;
        }
        if (sesion == null && !TextUtils.isEmpty(skey)) {
            sesion = new SPSecIDSession(userid);
			// The auth id and name are copied into userinfo so that store() saves them and load()
			// rebuilds the same key.
			if (!TextUtils.isEmpty(sesion.userid.authId) && TextUtils.isEmpty(sesion.userinfo.secAuthId)) {
				sesion.userinfo.secAuthId = sesion.userid.authId;
				sesion.userinfo.secAuthName = sesion.userid.authName;
			}
            sessions.put(skey.toString(), sesion);
        }
        return sesion;
    }
    
    /**
     * Falls back to whichever session the HashMap yields first, which is an unspecified order;
     * returns null only when the map is empty, and ignores online state.
     */
    public SPSecIDSession getOneEx() {
        SPSecIDSession session = this.activedUID != null ? sessions.get(this.activedUID.key()) : null;
        if (session == null) {
            Iterator<SPSecIDSession> itor = sessions.values().iterator();
            if (itor.hasNext()) {
                session = itor.next();
            }
        }
        return session;
    }
	
	public void remove(Context context, String deviceId, SPSecIDUID userid) {
		SPSecIDSession session = sessions.remove(userid.key());
		// The file is rewritten only if something was actually removed.
		if (session != null) {
			store(context, deviceId);
		}
	}
	
	public void load(Context context, String deviceId) {
		if (sessions.isEmpty()) {
			JSONObject storedJSON = SPJSONUtil.parseObject((String) SPFileUtil.readObject(
					context, "secid_uinfo.bin"));
			sessions.clear();

			String uinfo_enc = storedJSON.optString("userinfo");
			uinfo_enc = SPLibBridge.encryptString(false, uinfo_enc, "SecuerPortal-SECID", "");
			try {
				// The legacy entry is kept only if it parses and is online; a parse failure skips
				// it silently, and an empty username falls back to mSingleUsername.
				SPSecIDUserInfo user = SPSecIDUserInfo.parse(SPJSONUtil.parseObject(uinfo_enc), deviceId); // 兼容旧版
				if (TextUtils.isEmpty(user.username)) {
					user.username = mSingleUsername;
				}
				
				SPSecIDSession tmp;
				if (TextUtils.isEmpty(user.secAuthId) && TextUtils.isEmpty(user.secAuthName)) {
					tmp = new SPSecIDSession(user);
				} else {
					tmp = new SPSecIDSession(user, user.secAuthId, user.secAuthName);	
				}
				if (tmp.isOnline()) {
					sessions.put(tmp.key(), tmp);
				}
			} catch (Exception e) {
			}
			
			// The active uid is null when the file has no actived_uid object.
			this.activedUID = SPSecIDUID.fromJSON(storedJSON.optJSONObject("actived_uid"));
			
			SPSecIDSession tmp;
			JSONArray arUsers = SPJSONUtil.parseArray(SPLibBridge.encryptString(false,
					storedJSON.optString("userinfos"), "SecuerPortal-SECID", "sm4")); //新版
			// Entries from the array are kept even when offline, and replace a legacy entry with
			// the same key.
			for (int i = 0; i < arUsers.length(); i++) {
				SPSecIDUserInfo user = SPSecIDUserInfo.parse(
						arUsers.optJSONObject(i), deviceId);
				if (TextUtils.isEmpty(user.secAuthId)) {
					tmp = new SPSecIDSession(user);
				} else {
					tmp = new SPSecIDSession(user, user.secAuthId, user.secAuthName);
				}
				sessions.put(tmp.key(), tmp);
			}
		}
	}
	
	public void store(Context context, String deviceId) {
		JSONArray arStoredSessions = new JSONArray();
		for (SPSecIDSession session : sessions.values()) {
			if (session.isOnline()) {
				if (!TextUtils.isEmpty(session.userinfo.username)) {
					// The same auth copy as in get(), so a reloaded session gets the same key.
					if (!TextUtils.isEmpty(session.userid.authId) && TextUtils.isEmpty(session.userinfo.secAuthId)) {
						session.userinfo.secAuthId = session.userid.authId;
						session.userinfo.secAuthName = session.userid.authName;
					}
					arStoredSessions.put(session.userinfo.toJSON(deviceId));
				}
			}
		}
		String userinfos_encoded = SPJSONUtil.toString(arStoredSessions);
		userinfos_encoded = SPLibBridge.encryptString(true, userinfos_encoded, "SecuerPortal-SECID", "sm4");
		
		JSONObject oStored = new JSONObject();
		SPJSONUtil.put(oStored, "userinfos", userinfos_encoded);
		if (this.activedUID != null) {
			SPJSONUtil.put(oStored, "actived_uid", this.activedUID.toJSON());
		}

		// Only the userinfos array and actived_uid are written, so the legacy field disappears
		// after the first store.
		SPFileUtil.writeObject(context, "secid_uinfo.bin", SPJSONUtil.toString(oStored));
	}
	
	public void removeCurSession(){
	    String skey=this.getActive().key();    
	    if(sessions!=null){
	        // Removes the entry from memory only; the file keeps it until the next store().
	        sessions.remove(skey);
	    }
	}
}
