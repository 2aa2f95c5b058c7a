/*
 * Extends Setting with app configuration values and an in-memory organisation contact tree built
 * from a server result. setOrgContacts indexes organisations into orgMap and collects parentless
 * ones into orgRoot. It links children under each parent's "next" array, groups people into perMap
 * and perList, marks managed subtrees and counts children and members, with fixOrgRoot and
 * setOrgMgr as helpers. Contact lookups read those structures, clearOrgContacts drops them, and
 * the tab getters index tagInfo, whose slot 3 serves the pager. The JsonModal walks step into a
 * child with asModal, ofModal or push and back out with pop.
 */
package com.elleno.onetalk.data;

import com.elleno.onetalk.util.CaptchaTask;
import com.elleno.onetalk.util.LogoutTask;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.Setting;
import com.elleno.util.JsonModal;

/**
 * 配置数据，包含系统数据和用户设置的数据
 */
public class CoreInfo extends Setting {
    private int theme;
    private int titleBackground;
    private int titleForeground;
    private String loginUrl;
    private String rtcUrl;
    private boolean console;
    private boolean experiment;
    /**
     * Tabs resolved by getTagInfo by position or tag id; slot 3 holds the pager, so the array
     * needs at least four entries before any pager method runs.
     */
    private TagInfo[] tagInfo;
    private JsonModal tagData;
    private long tagRefresh;
    private String updateChannel;
    // 组织
    private JsonModal orgMap, orgRoot, perMap, perList;

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getRtcUrl() {
        return rtcUrl;
    }

    public void setRtcUrl(String rtcUrl) {
        this.rtcUrl = rtcUrl;
    }

    public TagInfo[] getTagInfo() {
        return tagInfo;
    }

    public void setTagInfo(TagInfo[] tagInfo) {
        this.tagInfo = tagInfo;
    }

    public JsonModal getTagData() {
        return tagData;
    }

    public void setTagData(JsonModal tagData) {
        this.tagData = tagData;
    }

    public long getTagRefresh() {
        return tagRefresh;
    }

    public void setTagRefresh(long tagRefresh) {
        this.tagRefresh = tagRefresh;
    }

    /**
     * Sets mgr=1 on the current organisation and recurses into each "next" child lacking mgr; the
     * check skips subtrees already marked, so marking A with children B and C reaches each of the
     * three once.
     */
    private void setOrgMgr(JsonModal orgData) {
        orgData.put("mgr", 1);
        JsonModal orgNext = orgData.asModal("next");
        if (orgNext != null) {
            int count = orgNext.length();
            for (int i = 0; i < count; i++) {
                orgNext.ofModal(i);
                if (!orgNext.exist("mgr")) {
                    setOrgMgr(orgNext);
                }
                orgNext.pop();
            }
            orgNext.pop();
        }
    }
    /**
     * Moves the user's organisation to the front of orgRoot's show_order. The id comes from
     * getUserOrg, or else from the first entry of a non-empty getUserOrgs. Nothing changes when
     * there are fewer than two roots or no id is known, and orgRoot must already be set.
     */
    public void fixOrgRoot() {
        String me = getUserOrg();
        if (me == null && getUserOrgs() != null) {
            JsonModal orgs = getUserOrgs();
            boolean emptyCheck = orgs.length() > 0;
            do {
                if (!emptyCheck) break;
                orgs.ofModal(0);
                me = orgs.optString("orgId");
                orgs.pop();
            } while (false);
        }
        if (orgRoot.length() > 1 && me != null) {
            int len = orgRoot.length();
            for (int i = 0; i < len; i++) {
                orgRoot.ofModal(i);
                // Example: roots with show_order 1, 3 and none, the third being the user's, end as
                // 2, 4 and 1; a root with show_order 0 or below loses the key.
                if (me.equals(orgRoot.opt("org_id"))) {
                    orgRoot.put("show_order", 1);
                } else if (orgRoot.exist("show_order")) {
                    if (orgRoot.optInt("show_order") > 0) {
                        orgRoot.put("show_order", orgRoot.optInt("show_order") + 1);
                    } else {
                        orgRoot.remove("show_order");
                    }
                }
                orgRoot.pop();
            }
        }
    }
    /**
     * Rebuilds orgMap, orgRoot, perMap and perList from res, which may hold an "org" array and a
     * "per" array; a missing section leaves empty structures, and joinNextV2 gets res last.
     */
    public void setOrgContacts(JsonModal res) {
        this.orgMap = new JsonModal(false);
        this.orgRoot = new JsonModal(true);
        String[] orgIds = null;
        boolean isExist = res.asModal("org") != null;
        do {
            if (!isExist) break;
            int len = res.length();
            orgIds = new String[len];
            // First pass: index every organisation by org_id, add those without parent_org_id to
            // orgRoot, and remember the ids in order for the later passes.
            for (int i = 0; i < len; i++) {
                res.ofModal(i);
                if (!res.exist("parent_org_id")) {
                    orgRoot.putNotCast(res.toGeneric());
                }
                String orgId = res.optString("org_id");
                orgMap.putNotCast(orgId, res.toGeneric());
                res.pop();
                orgIds[i] = orgId;
            }
            len = orgIds.length;
            // Second pass: append each organisation that has a parent_org_id into that parent's
            // "next" array, creating the array on first use; a parent id absent from orgMap links
            // nothing.
            for (int i = 0; i < len; i++) {
                orgMap.ofModal(orgIds[i]);
                String pid = orgMap.optString("parent_org_id");
                do {
                    if (pid == null) {
                        break;
                    }
                    // The child's data is taken and the child left before stepping into the
                    // parent, since both steps walk the same orgMap.
                    Object ordinary = orgMap.toGeneric();
                    orgMap.pop();
                    isExist = orgMap.asModal(pid) != null;
                    boolean joinNext = isExist;
                    do {
                        if (!joinNext) break;
                        if (orgMap.asModal("next") == null) {
                            orgMap.push("next", true);
                        }
                        orgMap.putNotCast(ordinary);
                        orgMap.pop();
                    } while (false);
                } while (false);
                orgMap.pop();
            }
            // Organisations present but none parentless means no root: the stored data for this
            // uid is deleted and res replaced by an empty modal, so the "per" section, the counts
            // and joinNextV2 all see nothing.
            boolean scanRoot = len > 0 && orgRoot.length() == 0;
            if (scanRoot) {
                OrgUtil.deleteAll(getUid());
                this.orgMap = new JsonModal(false);
                res = new JsonModal(false);
                orgIds = null;
            } else {
                // Leave the "org" array so res is back at its top level for the "per" lookup.
                res.pop();
            }
            fixOrgRoot();
        } while (false);
        this.perMap = new JsonModal(false);
        isExist = res.asModal("per") != null;
        boolean isPerExist = isExist;
        do {
            if (!isPerExist) break;
            this.perList = res.clone();
            int len = res.length();
            String me = getUid();
            // Each person is appended to the array under its org_id in perMap, pushed on first
            // sight, so perMap groups members by organisation while perList keeps the flat copy.
            for (int i = 0; i < len; i++) {
                res.ofModal(i);
                String orgId = res.optString("org_id");
                isExist = perMap.asModal(orgId) != null;
                do {
                    if (isExist) break;
                    perMap.push(orgId, true);
                } while (false);
                perMap.putNotCast(res.toGeneric());
                // When getUid is an admin (non-zero admin_flag) of an organisation in orgMap,
                // setOrgMgr marks it and its subtree; this runs after the second pass, so the
                // "next" links it follows exist.
                boolean fixMgr = res.optInt("admin_flag") != 0;
                do {
                    if (!fixMgr) break;
                    Object uid = res.opt("rel_uid");
                    boolean fixMgrMap = me.equals(uid);
                    do {
                        if (!fixMgrMap) break;
                        boolean partExist = orgMap.asModal(orgId) != null;
                        do {
                            if (!partExist) break;
                            if (!orgMap.exist("mgr")) {
                                setOrgMgr(orgMap);
                            }
                            orgMap.pop();
                        } while (false);
                    } while (false);
                } while (false);
                perMap.pop();
                res.pop();
            }
            res.pop();
        } while (false);
        if (!isPerExist) {
            this.perList = new JsonModal(true);
        }
        do {
            isExist = orgIds != null && orgIds.length > 0;
            if (!isExist) break;
            // Third pass: each organisation gets org_count, the length of its "next" array, and
            // per_count, the length of its perMap array; two child organisations and three members
            // give 2 and 3, and missing arrays add no key.
            for (int i = 0; i < orgIds.length; i++) {
                orgMap.ofModal(orgIds[i]);
                // org next
                {
                    JsonModal orgNext = orgMap.asModal("next");
                    if (orgNext != null) {
                        int orgCount = orgMap.length();
                        // Step back from "next" to the organisation before writing org_count onto
                        // it.
                        orgMap.pop();
                        orgMap.put("org_count", orgCount);
                    }
                }
                // per next
                {
                    JsonModal orgNext = perMap.asModal(orgIds[i]);
                    if (orgNext != null) {
                        int perCount = perMap.length();
                        orgMap.put("per_count", perCount);
                        perMap.pop();
                    }
                }
                orgMap.pop();
            }
        } while (false);
        OrgUtil.joinNextV2(this, res);
    }
    public JsonModal getOrgMap() {
        return orgMap;
    }
    public void setOrgMap(JsonModal orgMap) {
        this.orgMap = orgMap;
    }
    public JsonModal getOrgRoot() {
        return orgRoot;
    }
    public void setOrgRoot(JsonModal orgRoot) {
        this.orgRoot = orgRoot;
    }
    public JsonModal getPerMap() {
        return perMap;
    }
    public void setPerMap(JsonModal perMap) {
        this.perMap = perMap;
    }
    public JsonModal getPerList() {
        return perList;
    }
    public void setPerList(JsonModal perList) {
        this.perList = perList;
    }

    /**
     * Returns a clone of the first entry in the current array whose rel_uid equals uid, or null;
     * popping before break leaves per at the level it started.
     */
    private JsonModal getContactAtOrg(JsonModal per, String uid) {
        JsonModal modal = null;
        {
            int len = per.length();
            for (int i = 0; i < len; i++) {
                per.ofModal(i);
                if (per.get("rel_uid").equals(uid)) {
                    modal = per.clone();
                    per.pop();
                    break;
                } else {
                    per.pop();
                }
            }
        }
        return modal;
    }

    /**
     * Searches only the members grouped under orgId; null when perMap has no such organisation.
     */
    public JsonModal getContactAtOrg(String orgId, String uid) {
        JsonModal modal;
        boolean exists = perMap.asModal(orgId) != null;
        do {
            if (exists) {
                modal = getContactAtOrg(perMap, uid);
                perMap.pop();
                break;
            }
            modal = null;
        } while (false);
        return modal;
    }
    /**
     * Searches the flat perList first, then falls back to OrgUtil.getPublic(uid) when no member
     * matches.
     */
    public JsonModal getContactAtOrg(String uid) {
        JsonModal perData;
        {
            JsonModal modal = getContactAtOrg(perList, uid);
            perData = modal != null ?
                    modal : OrgUtil.getPublic(uid);
        }
        return perData;
    }
    /**
     * Prefers Setting's getContact and only then tries the organisation lookups.
     */
    public JsonModal getContactAtAll(String uid) {
        JsonModal modal = getContact(uid);
        return modal != null ?
                modal : getContactAtOrg(uid);
    }
    public void clearOrgContacts() {
        this.orgMap = null;
        this.orgRoot = null;
        this.perMap = null;
        this.perList = null;
    }

    @Override
    public void clearUserData() {
        // Setting's user data is cleared first, then the four organisation structures are nulled,
        // so lookups through them need setOrgContacts again.
        super.clearUserData();
        clearOrgContacts();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // logout

    @Override
    public void logout(int reason, String message) {
        LogoutTask.logout(reason, message);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // forbid

    @Override
    public String forbid(byte[] captcha) {
        return CaptchaTask.forbid(captcha);
    }

    public String getUpdateChannel() {
        return updateChannel;
    }

    public void setUpdateChannel(String updateChannel) {
        this.updateChannel = updateChannel;
    }

    public boolean isExperiment() {
        return experiment;
    }

    public void setExperiment(boolean experiment) {
        this.experiment = experiment;
    }

    public boolean isConsole() {
        return console;
    }

    public void setConsole(boolean console) {
        this.console = console;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // tabs getter

    public JsonModal getPager() {
        // The pager lives in tagInfo slot 3, so tagInfo must hold at least four entries.
        return tagInfo[3].getPager();
    }
    public JsonModal getDefaultPager() {
        // Builds a one-entry array: push(false) opens a new object in it, the three puts fill it
        // as the fixed "RE" tab, and pop closes it.
        JsonModal arr = new JsonModal(true);
        arr.push(false);
        arr.put("id", "RE");
        arr.put("title", "推荐");
        arr.put("fixed", true);
        arr.pop();
        return arr;
    }
    public void initPager(Object value) {
        // value must be a JsonModal; anything else fails the cast with ClassCastException.
        this.setPager((JsonModal) value);
    }
    public void setPager(JsonModal value) {
        tagInfo[3].setPager(value);
    }
    public void setActivePager(int idx) {
        tagInfo[3].setPager(idx);
    }
    public TagInfo getPagerTag() {
        return tagInfo[3];
    }

    /**
     * Null or empty gives slot 0; a one-character id is parsed as an index ("3" gives tagInfo[3],
     * a non-digit throws NumberFormatException); a longer id is matched against each getTag,
     * giving null if none matches.
     */
    private TagInfo getTagInfo(String id) {
        TagInfo result = null;
        if (id == null || id.length() == 0) {
            result = tagInfo[0];
        } else if (id.length() == 1) {
            int i = Integer.parseInt(id);
            result = tagInfo[i];
        } else {
            for (TagInfo p : tagInfo) {
                if (id.equals(p.getTag())) {
                    result = p;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only the tab's first widget is used: a "webview" needs a url and a "slides" needs widgets of
     * its own, while any other tag is taken as is; otherwise the result is null.
     */
    public JsonModal getWidget(String tag) {
        JsonModal result = null;
        TagInfo pt = getTagInfo(tag);
        do {
            if (pt == null || pt.getWidgets() == null) break;
            if (pt.getWidgets().size() > 0) {
                TagInfo ti = pt.getWidgets().get(0);
                if ("webview".equals(ti.getTag())) {
                    if (ti.getUrl() != null) {
                        result = new JsonModal(ti);
                    }
                } else if ("slides".equals(ti.getTag())) {
                    if (ti.getWidgets() != null && ti.getWidgets().size() > 0) {
                        result = new JsonModal(ti);
                    }
                } else {
                    result = new JsonModal(ti);
                }
            }
        } while (false);
        return result;
    }

    /**
     * Wraps the tab's whole widget list, or null when the tab is unknown or its list is missing or
     * empty.
     */
    public JsonModal getWidgets(String tag) {
        TagInfo pt = getTagInfo(tag);
        JsonModal result = null;
        do {
            if (pt == null || pt.getWidgets() == null) break;
            if (pt.getWidgets().size() > 0) {
                result = new JsonModal(pt.getWidgets());
            }
        } while (false);
        return result;
    }

    /**
     * Appends each widget's tag and a dot, so tags a and b give "a.b."; an empty list gives an
     * empty string, a missing tab or list gives null.
     */
    public String getWidgetList(String tag) {
        String result = null;
        TagInfo pt = getTagInfo(tag);
        do {
            if (pt == null || pt.getWidgets() == null) break;
            StringBuilder buff = new StringBuilder();
            for (TagInfo t : pt.getWidgets()) {
                buff.append(t.getTag()).append(".");
            }
            result = buff.toString();
        } while (false);
        return result;
    }
    public int getTagType(String tag) {
        TagInfo pt = getTagInfo(tag);
        return pt == null ? 0 : pt.getType();
    }
    public Object getTagStyle(String tag, String name) {
        TagInfo pt = getTagInfo(tag);
        return pt == null || pt.getStyle() == null ? null : pt.getStyle().opt(name);
    }

    /**
     * Reads chatsAssit from tab "0", which getTagInfo parses as index 0, mapping 1 to 0, 2 to 1
     * and any other or missing value to 2; a non-numeric value fails the Number cast.
     */
    public int getChatsAssit() {
        Object cfg = getTagStyle("0", "chatsAssit");
        switch (cfg != null ? ((Number) cfg).intValue() : 0) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 0:
            default:
                return 2;
        }
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public int getTitleBackground() {
        return titleBackground;
    }

    public void setTitleBackground(int titleBackground) {
        this.titleBackground = titleBackground;
    }

    public int getTitleForeground() {
        return titleForeground;
    }

    public void setTitleForeground(int titleForeground) {
        this.titleForeground = titleForeground;
    }
}
