/*
 * Holds the app's configuration (flags, version numbers, ids, cache directories, base URLs), the
 * signed-in user's JSON data and a map of named requests, and turns short URL forms into absolute
 * or local ones. parseUrl, parseA2Url, getA2Req and getAbsUrlWithHome all read the URL fields, so
 * those setters must run before any resolving. parseA2Map fills a2Map, which getA2Req uses for
 * plain names. The contact and chat lookups walk clones made by safeTraversal, which locks the
 * shared list while cloning, so moving the JsonModal cursor never shifts the stored userContacts
 * or userChats.
 */
package com.elleno.social;

import com.elleno.social.net.NetA2Req;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 应用配置信息
 */
public class Setting extends JsonClass {
    private boolean release;
    private int appVersion;
    private int oldVersion;
    private String did;
    private String aid;
    private String uid;
    private int regStatus;
    /**
     * Root directory for per-user cache paths; getUserCache appends "/type" and "/name" to it.
     */
    private String userCache;
    private String webCache;
    private String serverUrl;
    /**
     * baseUrl prefixes rooted "/" paths, ajaxUrl prefixes relative request paths, sslUrl prefixes
     * "~/" paths, and cdnUrl prefixes relative resource paths when parseUrl gets any root above 1.
     * The helpers add the joining "/" themselves, so a trailing "/" here would give "//".
     */
    private String baseUrl;
    private String ajaxUrl;
    private String sslUrl;
    private String cdnUrl;
    private String homeUrl;
    private String mqttUrl;
    private String logUrl;
    private boolean autoUpdate;
    private boolean noCache;
    private int fixedScrn;
    private String webDomain;
    private String webRoot;

    public String parseUrl(String url, int root) {
        if(url == null) return null;
        //root>0: 远程地址（1-ajaxUrl，其他-cdnUrl）；root<=0: 本地缓存文件
        if(root > 0) {
            if(url.startsWith("/")) {
                url = baseUrl + url;
            }else if(!url.matches(".+://.+")) {
                url = ((root == 1) ? ajaxUrl : cdnUrl) + "/" + url;
            }
        }else{
            if(url.startsWith("/")) {
                String file = webCache + url;
                if(new File(file).isFile()) {
                    url = "file://" + webCache + url;
                }else{
                    url = null;//本地文件不存在
                }
            }else if(url.matches(".+://.+")) {
                if(url.startsWith("file://") && !new File(url.substring(7)).isFile()) {
                    url = null;//本地文件不存在
                }
            }else{
                // In local mode a bare relative name is not looked up in the cache; it is resolved
                // against baseUrl.
                url = baseUrl + "/" + url;
            }
        }
        return url;
    }

    /**
     * Moves an optional "#scope#" prefix into the request scope, then resolves the rest: "/"
     * against baseUrl, "~/" against sslUrl keeping its slash, and scheme-less text against
     * ajaxUrl. Example: "#admin#~/login" gives scope "admin" and url sslUrl + "/login".
     */
    public NetA2Req parseA2Url(String url) {
        NetA2Req res = new NetA2Req();
        // The url must be non-empty and, if it starts with '#', must contain a second '#';
        // otherwise charAt or substring (with indexOf returning -1) throws
        // StringIndexOutOfBoundsException.
        if(url.charAt(0) == '#') {
            int p2 = url.indexOf('#', 1);
            res.setScope(new String(url.substring(1, p2)));
            url = new String(url.substring(p2 + 1));
        }
        if(url.startsWith("/")) {
            url = baseUrl + url;
        }else if(url.startsWith("~/")) {
            url = sslUrl + url.substring(1);
        }else if(!url.matches(".+://.+")) {
            url = ajaxUrl + "/" + url;
        }
        res.setUrl(url);
        return res;
    }

    private HashMap<String, NetA2Req> a2Map;

    /**
     * Rebuilds the map from scratch on each call, so earlier entries are dropped. A null argument
     * leaves an empty map rather than null, which getA2Req's name lookup needs.
     */
    public void parseA2Map(JsonModal map) {
        a2Map = new HashMap<>();
        if(map != null) {
            Iterator<?> si = map.keys();
            while (si.hasNext()) {
                String k = si.next().toString();
                a2Map.put(k, parseA2Url(map.getString(k)));
            }
        }
    }

    /**
     * Each prefix form builds a fresh request on every call, and only text without a known prefix
     * is treated as a configuration name. Unlike parseA2Url, a plain relative path is not joined
     * to ajaxUrl here, and an unknown name returns null.
     */
    public NetA2Req getA2Req(String url) {
        if(url.startsWith("/")) return new NetA2Req(baseUrl + url);//相对于baseUrl
        if(url.startsWith("~/")) return new NetA2Req(sslUrl + url.substring(1));//相对于sslUrl
        if(url.startsWith("-/")) return new NetA2Req(ajaxUrl + url.substring(1));//相对于ajaxUrl
        if(url.startsWith("#")) return parseA2Url(url);//自定义认证范围: #scope#url
        // a2Map must already be set by parseA2Map or setA2Map; if it is null, this lookup throws
        // NullPointerException.
        return a2Map.get(url);//按配置名查找
    }

    /**
     * Uses the same rooted, relative and absolute split as parseUrl, but against homeUrl:
     * LangUtil.getBaseUrl for "/" paths and LangUtil.getRelativeUrl plus "/" for scheme-less ones.
     * Absolute URLs are returned unchanged.
     */
    public String getAbsUrlWithHome(String url) {
        if(url.startsWith("/")) {
            url = LangUtil.getBaseUrl(homeUrl) + url;
        }else if(!url.matches(".+://.+")) {
            url = LangUtil.getRelativeUrl(homeUrl) + "/" + url;
        }
        return url;
    }

    /**
     * Null parts are left out instead of producing "/null": ("img", null) gives userCache +
     * "/img", and (null, null) gives userCache itself.
     */
    public String getUserCache(String type, String name) {
        type = (type == null) ? "" : "/" + type;
        name = (name == null) ? "" : "/" + name;
        return userCache + type + name;
    }
    /**
     * Passes the single argument as the name part, which yields the same string as
     * getUserCache(type, null).
     */
    public String getUserCache(String type) {
        return getUserCache(null, type);
    }
    public File getUserCacheDir(String type, String name) {
        return new File(this.getUserCache(type, name));
    }
    public File getUserCacheDir(String type) {  //缓存subDir
        return new File(this.getUserCache(null, type));
    }
    public File getUserCacheDir() {
        return new File(userCache);
    }

    /**
     * A null subDir returns webCache unchanged.
     */
    public String getWebCache(String subDir) {
        subDir = (subDir == null) ? "" : "/" + subDir;
        return webCache + subDir;
    }
    public File getWebCacheDir(String subDir) {
        return new File(this.getWebCache(subDir));
    }
    public File getWebCacheDir() {
        return new File(webCache);
    }

    public String forbid(byte[] imgCode) {
        return null;
    }

    public boolean isRelease() {
        return release;
    }
    public void setRelease(boolean release) {
        this.release = release;
    }
    public int getAppVersion() {
        return appVersion;
    }
    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }
    public int getOldVersion() {
        return oldVersion;
    }
    public void setOldVersion(int oldVersion) {
        this.oldVersion = oldVersion;
    }
    public String getDid() {
        return did;
    }
    public void setDid(String did) {
        this.did = did;
    }
    public String getAid() {
        return aid;
    }
    public void setAid(String aid) {
        this.aid = aid;
    }
    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public int getRegStatus() {
        return regStatus;
    }
    public void setRegStatus(int regStatus) {
        this.regStatus = regStatus;
    }
    public String getUserCache() {
        return userCache;
    }
    public void setUserCache(String userCache) {
        this.userCache = userCache;
    }
    public String getWebCache() {
        return webCache;
    }
    public void setWebCache(String webCache) {
        this.webCache = webCache;
    }
    public String getServerUrl() {
        return serverUrl;
    }
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    public String getBaseUrl() {
        return baseUrl;
    }
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    public String getAjaxUrl() {
        return ajaxUrl;
    }
    public void setAjaxUrl(String ajaxUrl) {
        this.ajaxUrl = ajaxUrl;
    }
    public String getSslUrl() {
        return sslUrl;
    }
    public void setSslUrl(String sslUrl) {
        this.sslUrl = sslUrl;
    }
    public String getCdnUrl() {
        return cdnUrl;
    }
    public void setCdnUrl(String cdnUrl) {
        this.cdnUrl = cdnUrl;
    }
    public String getHomeUrl() {
        return homeUrl;
    }
    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }
    public String getMqttUrl() {
        return mqttUrl;
    }
    public void setMqttUrl(String mqttUrl) {
        this.mqttUrl = mqttUrl;
    }
    public String getLogUrl() {
        return logUrl;
    }
    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }
    public boolean isAutoUpdate() {
        return autoUpdate;
    }
    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isNoCache() {
        return noCache;
    }

    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }

    public int getFixedScrn() {
        return fixedScrn;
    }

    public void setFixedScrn(int fixedScrn) {
        this.fixedScrn = fixedScrn;
    }

    public String getWebDomain() {
        return webDomain;
    }

    public void setWebDomain(String webDomain) {
        this.webDomain = webDomain;
    }

    public String getWebRoot() {
        return webRoot;
    }

    public void setWebRoot(String webRoot) {
        this.webRoot = webRoot;
    }

    /**
     * Alternating key/value pairs, with both appConfig and myOrgs set to "true".
     */
    public String[] getUserParams() {
        return new String[]{"appConfig", "true", "myOrgs", "true"};
    }

    private JsonModal userInfo;
    private JsonModal userApps;
    private JsonModal userOrgs;
    /**
     * Contact list whose elements are read for relation and rel_uid.
     */
    private JsonModal userContacts;
    /**
     * Chat list whose elements carry chat_id, type and, for non-group chats, a member object with
     * uid.
     */
    private JsonModal userChats;

    public JsonModal getUserInfo() {
        return userInfo;
    }

    /**
     * Returns -1 when no user info is loaded, so callers can tell that case apart from a stored
     * job value.
     */
    public int getUserJob() {
        return (userInfo != null) ? userInfo.optInt("job") : -1;
    }

    public String getUserOrg() {
        return (userInfo != null) ? userInfo.optString("orgId") : null;
    }

    public void setUserInfo(JsonModal userInfo) {
        this.userInfo = userInfo;
    }

    public JsonModal getUserApps() {
        return userApps;
    }

    public void setUserApps(JsonModal userApps) {
        this.userApps = userApps;
    }

    public JsonModal getUserOrgs() {
        return userOrgs;
    }

    public void setUserOrgs(JsonModal userOrgs) {
        this.userOrgs = userOrgs;
    }

    public JsonModal getUserContacts() {
        return userContacts;
    }

    public void setUserContacts(JsonModal userContacts) {
        this.userContacts = userContacts;
    }

    /**
     * Holds the lock on the shared list only while cloning, so the caller gets a private copy
     * whose cursor it can move freely. clone(0) is tried first, and a full clone() is used when it
     * returns null. A null argument throws NullPointerException at synchronized, so the lookups
     * below need the lists set and not cleared by clearUserData.
     */
    private static JsonModal safeTraversal(JsonModal data) {
        synchronized (data) {
            JsonModal obj = data.clone(0);
            if (obj == null) obj = data.clone(); //克隆失败时退回完整克隆
            return obj;
        }
    }

    /**
     * Collects every contact whose relation is non-zero into a new list and skips those with
     * relation 0. Each ofModal(i) is matched by pop() so that the next index is read at list
     * level.
     */
    public JsonModal getContacts() {
        JsonModal list = new JsonModal(true);
        JsonModal obj = safeTraversal(this.userContacts); //不影响userContacts
        int len = obj.length();
        for (int i = 0; i < len; i++) {
            obj.ofModal(i);
            if (obj.getInt("relation") != 0) list.putNotCast(obj.toGeneric());
            obj.pop();
        }
        list.pop();
        return list;
    }

    /**
     * Returns a clone of the first contact whose rel_uid equals userId, or null when none matches.
     * pop() runs before break, so the cursor leaves the entry on both exits.
     */
    public JsonModal getContact(String userId) {
        JsonModal res = null;
        JsonModal obj = safeTraversal(this.userContacts); //不影响userContacts
        int len = obj.length();
        for (int i = 0; i < len; i++) {
            obj.ofModal(i);
            if (obj.get("rel_uid").equals(userId)) {
                res = obj.clone();
                obj.pop();
                break;
            }
            obj.pop();
        }
        return res;
    }

    public void addContact(JsonModal obj) {
        JsonModal list = safeTraversal(this.userContacts);
        list.putNotCast(obj.toGeneric());
    }

    public JsonModal getUserChats() {
        return userChats;
    }

    /**
     * Linear search on chat_id using the same clone-and-pop pattern as getContact; returns null
     * when no chat matches.
     */
    public JsonModal getChat(String chatId) {
        JsonModal res = null;
        JsonModal obj = safeTraversal(this.userChats);//不影响userChats
        int len = obj.length();
        for(int i=0; i<len; i++) {
            obj.ofModal(i);
            if(obj.get("chat_id").equals(chatId)) {
                res = obj.clone();
                obj.pop();
                break;
            }
            obj.pop();
        }
        return res;
    }

    /**
     * Finds the one-to-one chat with userId: group chats are skipped and the others are matched on
     * member.uid. After popping out of member the cursor is on the chat entry, so the clone is the
     * whole chat and not only the member.
     */
    public JsonModal getChatForUid(String userId) {
        JsonModal res = null;
        JsonModal userChats = safeTraversal(this.userChats);//不影响userChats
        int len = userChats.length();
        for(int i=0; i<len; i++) {
            userChats.ofModal(i);
            int type = userChats.getInt("type");
            // Group entries are never entered into member, so only the list-level pop follows for
            // them.
            if(type != ChatListUtil.TYPE_GROUP) {
                userChats.ofModal("member");
                String uid = userChats.getString("uid");
                if (uid.equals(userId)) {
                    userChats.pop(); //-member
                    res = userChats.clone();
                    userChats.pop(); //-list<values>
                    break;
                }
                userChats.pop(); //-member
            }
            userChats.pop(); //-list<values>
        }
        return res;
    }

    /**
     * Same walk as getChatForUid, but it returns only chat_id, read after popping back out of
     * member.
     */
    public String getChatIdForUid(String userId) {
        String chatId = null;
        JsonModal obj = safeTraversal(this.userChats);//不影响userChats
        int len = obj.length();
        for(int i=0; i<len; i++) {
            obj.ofModal(i);
            int type = obj.getInt("type");
            if(type != ChatListUtil.TYPE_GROUP) {
                obj.ofModal("member");
                String uid = obj.getString("uid");
                if (uid.equals(userId)) {
                    obj.pop(); //-member
                    chatId = obj.getString("chat_id");
                    obj.pop(); //-list<values>
                    break;
                }
                obj.pop(); //-member
            }
            obj.pop(); //-list<values>
        }
        return chatId;
    }

    public void setUserChats(JsonModal userChats) {
        this.userChats = userChats;
    }

    /**
     * Drops only the user JSON; configuration fields, a2Map and a2Token stay. After this call the
     * contact and chat lookups throw until new lists are set.
     */
    public void clearUserData() {
        this.userInfo = null;
        this.userApps = null;
        this.userOrgs = null;
        this.userContacts = null;
        this.userChats = null;
    }

    public HashMap<String, NetA2Req> getA2Map() {
        return a2Map;
    }

    public void setA2Map(HashMap<String, NetA2Req> a2Map) {
        this.a2Map = a2Map;
    }

    /**
     * Null-safe, unlike the name lookup in getA2Req.
     */
    public boolean existA2Req(String key) {
        return a2Map!=null && a2Map.containsKey(key);
    }

    private NetA2Token a2Token;

    public NetA2Token getA2Token() {
        return a2Token;
    }

    public void setA2Token(NetA2Token a2Token) {
        this.a2Token = a2Token;
    }

    public void logout(int mode) {
        logout(mode, null);
    }
    public void logout(int mode, String reason) {
    }
}
