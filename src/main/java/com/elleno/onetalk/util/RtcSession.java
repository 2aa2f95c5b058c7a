/*
 * Creates an RTC call or meeting through the main activity's HTTP client and keeps the server's
 * session in the shared call data. onBackground builds the request, using getInvite for calls, and
 * on success stores the response through setSession. onForeground hands the data to RtcUtil.open.
 * getInvite writes per-peer sub-session ids back into the data, and setSession turns the response
 * into appsid, isAudio, hd and talkView keys. The static open methods reuse setSession for a
 * session obtained elsewhere.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskSafeUi;

import java.util.UUID;

public class RtcSession extends TaskSafeUi
{
    /**
     * Call description, changed in place by getInvite and onBackground.
     */
    private JsonModal data;
    private AjwxPort port;

    public RtcSession(AjwxPort port, JsonModal data)
    {
        this.port = port;
        this.data = data;
    }

    /**
     * Gives the same sub-session id for a pair of users whatever the argument order, because the
     * larger id by String.compareTo goes first. Example: "10" and "9": "10" compares lower since
     * '1' < '9', so SHA-1 is taken of "9:10" either way.
     */
    private String genSub(String uid1, String uid2)
    {
        String mx = (uid1.compareTo(uid2) > 0)? (uid1+":"+uid2) : (uid2+":"+uid1);
        return LangUtil.toSHA1(mx.getBytes());
    }

    private JsonModal getInvite(CoreActivity main, boolean multi)
    {
        JsonModal data = this.data;
        JsonModal json = new JsonModal(false);
        CoreInfo setting = (CoreInfo)main.getSetting();

        // Title is the user's nickname, or the app name when there is none.
        String title = null;
        if (setting.getUserInfo() != null)
            title = setting.getUserInfo().optString("nickname");
        if (LangUtil.isEmpty(title)) title = main.getString(R.string.app_name);
        json.put("title", title);

        // Each users entry gets an invitation addressed as "uid:" plus its uid, with its pair
        // sub-session id, and that id is also written into the same user entry.
        if (data.asModal("users") != null) { // multi-invite
            String uid1 = setting.getUid();
            String subsid;

            int len = data.length();
            json.push("invitations", true);
            for (int i = 0; i < len; i++) {
                data.ofModal(i);
                json.push(false);

                String peer = data.optString("uid");
                subsid = this.genSub(uid1, peer);
                json.put("subsid", subsid);
                json.put("qn", "uid:" + data.opt("uid"));
                json.pop();

                data.put("subsid", subsid); // SAVE TO USERS
                data.pop();
            }
            data.pop();

            // Comma-separated invitees are added as invitations without a subsid; e.g. "7,8" adds
            // uid:7 and uid:8.
            String invitees = data.optString("invitees");
            if (invitees != null) {
                String[] array = invitees.split(",");
                len = array.length;
                for (int i = 0; i < len; i++) {
                    json.push(false);
                    json.put("qn", "uid:" + array[i]);
                    json.pop();
                }
            }
            json.pop();
        } else if (multi) { // group
            String payload = this.data.optString("payload");
            // Payload "2" addresses the peer as "appid:" instead of "uid:".
            boolean isAppId = ("2".equals(payload)); // APPID
            String prex = (isAppId? "appid:" : "uid:");

            String uid1 = setting.getUid();
            String uid2 = data.optString("uid");

            String name = data.optString("name");
            data.push("users", true);
            json.push("invitations", true);
            data.push(false);
            json.push(false);

            String subsid = this.genSub(uid1, uid2);
            json.put("subsid", subsid);
            json.put("qn", prex + uid2);
            json.pop();

            data.put("subsid", subsid);
            data.put("uid", uid2);
            data.put("name", name);
            data.pop();
            json.pop();
            data.pop();

            data.put("appsid", setting.getChatIdForUid(uid2));
            data.put("single", uid2);
            data.remove("uid");
            data.remove("name");
            data.remove("payload");
        } else {
            String payload = this.data.optString("payload");
            boolean isAppId = ("2".equals(payload)); // APPID
            String prex = (isAppId? "appid:" : "uid:");
            // One-to-one call: only the invitee address is sent, with no sub-session id.
            json.put("invitee", prex + data.opt("uid"));
        }

        json.push("extras", false);
        if (this.data.optBoolean("isAudio"))
            json.put("mode", 1);
        else
            json.put("mode", 0);

        // An appsid of the form app@id is split, e.g. "meet@42" gives app meet and appsid 42;
        // without '@' the app is chat.
        String appsid = this.data.optString("appsid");
        if (appsid != null) {
            int idx = appsid.indexOf('@');
            if (idx != -1) {
                json.put("app", appsid.substring(0, idx));
                appsid = appsid.substring(idx + 1);
            } else {
                json.put("app", "chat");
            }
            json.put("appsid", appsid);
        }
        json.pop();

        return json;
    }

    @Override
    public boolean onBackground()
    {
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) return false;

        // Request path as name/value pairs: sid with the call's sid or a fresh UUID, plus
        // preferModule when talkView has more than one character. The first character of talkView
        // is dropped, so "?trtc" gives trtc; "?*" is first replaced by the configured module.
        String[] path = new String[4];
        path[0] = "sid"; path[1] = this.data.optString(
                "sid", UUID.randomUUID().toString());
        path[2] = null; path[3] = null;
        String talkView = this.data.optString("talkView");
        if (talkView != null && talkView.length() > 1) {
            path[2] = "preferModule";
            if (talkView.equals("?*")) { // use configured module
                talkView = RtcUtil.getRtcModule();
            }
            path[3] = talkView.substring(1);
        }

        int code;
        boolean multi;
        JsonModal json = new JsonModal(false);
        // Payload 3 is a meeting: the conference id comes from uid, and a preferred module is sent
        // as a query on that id instead of as a path pair.
        if ("3".equals(this.data.opt("payload"))) { // MEETING
            String appsid = this.data.optString("uid");
            JsonModal data = new JsonModal(false);
            data.put("app", "conf");
            data.put("appsid", appsid);
            if (this.data.optBoolean("isAudio"))
                data.put("mode", 1);
            else
                data.put("mode", 0);

            if (path[3] == null) {
                path[0] = appsid;
            } else {
                path[0] = appsid + "?preferModule=" + path[3];
            }
            NetReqBody entity = new NetReqBody("PUT", data);
            code = main.getMainHttp().reqData("rtc.meeting", path, entity, json);
            multi = true;

            // The data is marked as meeting 2 with an empty users list.
            this.data.put("meeting", 2);
            this.data.push("users", true);
            this.data.pop();
        } else {
            // A single key means a one-to-one call; any other data goes through the multi-party
            // invitation.
            multi = !this.data.exist("single");
            NetReqBody entity = new NetReqBody("PUT", this.getInvite(main, multi));
            code = main.getMainHttp().reqData("rtc.call", path, entity, json);
        }
        // Code 0 means success: the response is stored into the data and true is returned.
        if (code == 0) {
            this.setSession(main, multi, this.data, json);
            return true;
        }

        main.log.d("rtc create fail: " + code, Logger.LEVEL_WARN);
        String info;
        // Known failure codes get their own toast; code 1 also asks RtcUtil to reconnect when it
        // is offline.
        switch (code) {
            case 1: {
                info = "您已离线，请稍后再试";
                if (!RtcUtil.isConnected()) RtcUtil.check();
            }   break;
            case 3: {
                info = "对方用户忙";
            }   break;
            case 4: {
                info = "需要实名认证开启功能";
            }   break;
            case 6: {
                info = "超出会议用户数限制";
            }   break;
            default: {
                info = "通话失败";
            }
        }
        CommonUtil.toast(info);
        return false; // ERROR
    }

    @Override
    public boolean onForeground()
    {
        // Opens the talk view from the port with the current call data.
        RtcUtil.open(this.port, this.data);
        return false;
    }

    /**
     * Stores the server session under session and derives the call keys from the response's extras
     * and module.
     */
    private static void setSession(CoreActivity main, boolean multi, JsonModal data, JsonModal json)
    {
        main.log.d(json, Logger.LEVEL_INFO);
        StateReport.countTalkCall(json);
        RtcUtil.initGainMB();

        data.putNotCast("session", json.toGeneric());
        if (json.asModal("extras") != null) {
            boolean audio = (json.optInt("mode") == 1);
            String appName = json.optString("app");
            String appsid = json.optString("appsid");
            if (appName != null) {
                // For app bc the appsid becomes bc@appsid@pushCtrl@interMode, with -1 for missing
                // values, e.g. bc@5@0@-1. A bc video session with pushCtrl 0 or absent is switched
                // to audio.
                if ("bc".equals(appName)) {
                    appsid = "bc@" + appsid + "@" + json.optInt("pushCtrl", -1)
                            + "@" + json.optInt("interMode", -1);
                    if (!audio && json.optInt("pushCtrl", 0) == 0) audio = true;
                } else {
                    appsid = appName + "@" + appsid;
                }
                data.put("appsid", appsid);
            }
            // An audio object in the extras sets the global RTC gain from its gain value.
            if (json.asModal("audio") != null) {
                RtcUtil.RTC_GAIN = json.optDouble("gain");
                main.log.d("audio gain: " + RtcUtil.RTC_GAIN, Logger.LEVEL_INFO);
                json.pop();
            }
            if (json.exist("hd")) {
                data.putNotCast("hd", json.opt("hd")); // NOT_CAST
            }
            json.pop();
            data.put("isAudio", audio);
        }
        // The module picks the talk page, with the plural page for multi-party; an unknown or
        // missing module removes talkView.
        String mod = json.optString("module");
        if ("xylink".equals(mod))
            data.put("talkView", (multi ? "AuxiTalksXYPage": "AuxiTalkXYPage"));
        else if ("trtc".equals(mod))
            data.put("talkView", (multi ? "AuxiTalksTXPage": "AuxiTalkTXPage"));
        else if ("huaweivc".equals(mod))
            data.put("talkView", (multi ? "AuxiTalksECPage": "AuxiTalkECPage"));
        else if ("onertc".equals(mod))
            data.put("talkView", (multi ? "AuxiTalksORPage": "AuxiTalkORPage"));
        else data.remove("talkView");
    }

    /**
     * Opens a session obtained elsewhere: meeting 2 when joining and 1 otherwise, an empty users
     * list and any cast fields merged in. The session is then applied as multi-party and the view
     * opened on the web parent.
     */
    public static void open(CoreActivity main, JsonModal json, boolean join, JsonModal cast)
    {
        JsonModal data = new JsonModal(false);
        data.put("meeting", join? 2 : 1);
        data.push("users", true);
        data.pop();
        if (cast != null) LangUtil.join(data.toGeneric(), cast.toGeneric());

        RtcSession.setSession(main, true, data, json);
        RtcUtil.open(main.baseLayout.getWebParent(), data);
    }

    /**
     * Same as the four-argument open, with no cast fields.
     */
    public static void open(CoreActivity main, JsonModal json, boolean join)
    {
        RtcSession.open(main, json, join, null);
    }
}
