/*
 * Forwards notice, event, app, device and badge requests from a web page (WebCoreView) or an
 * activity (CoreActivity) to named routes on the main HTTP client. Each method takes a JsonModal
 * of arguments and an AjwxTask, and returns a parsed modal, a numeric code, or a raw array string
 * such as "[1]". Many methods first remove ids from the caller's data to use them as path
 * arguments. They then turn what is left into query parameters or a request body, so the removal
 * has to come before that conversion. Badge counts go through NoticeUtil and BadgeUtil, and some
 * results are kept on CoreInfo.
 */
package com.elleno.onetalk.ajwx;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AppPending;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.pack2.VpnUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.BadgeUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreView;

@SuppressWarnings("unused")
public class NoticeAjwx {
    /**
     * Picks a mode from "type". With no data or no type, it syncs the badge and returns the count
     * as an array string, so a count of 3 gives "[3]". With "*", it runs a full server sync and
     * returns the list, or "[]" when the sync gives nothing. With a numeric type, "from" picks the
     * page: no value syncs with the server first and then lists the first page, "0" lists first
     * and then resyncs the badge, and any other id returns that page with no badge update.
     */
    public Object list(WebCoreView core, JsonModal data, AjwxTask task){
        String type = data != null ? data.optString("type") : null;
        if (type == null){
            int count = NoticeUtil.syncBadge(core.main);
            BadgeUtil.setBadge(core.main, count);
            return "[" + count + "]"; //read all count
        }else if(type.equals("*")){
            JsonModal json = NoticeUtil.syncServer(core.main);
            BadgeUtil.setBadge(core.main, NoticeUtil.getBadge());
            return json != null ? json : "[]"; //all notice list
        }else {
            // Any type other than "*" must be numeric, because parseInt throws
            // NumberFormatException on other text.
            int nType = Integer.parseInt(type);
            String picId = data.optString("from");
            String count = data.optString("count");
            if (picId == null){
                NoticeUtil.syncServer(core.main);
                Object json = NoticeUtil.listAll(nType, null, count);
                BadgeUtil.setBadge(core.main, NoticeUtil.getBadge());
                return json;
            }else if(picId.equals("0")){
                Object json = NoticeUtil.listAll(nType, null, count);
                int num = NoticeUtil.syncBadge(core.main);
                BadgeUtil.setBadge(core.main, num);
                return json;
            }else {
                return NoticeUtil.listAll(nType, picId, count); //page list
            }
        }
    }

    /**
     * Uses the caller's "badge" when data is given, and NoticeUtil's current badge otherwise. It
     * sends that value with PUT to notice.badge. It returns the same number, or null when reqData
     * returns -1; for example, {badge:5} with a successful request returns 5.
     */
    public Object syncBadge(CoreActivity main, JsonModal data, AjwxTask task){
        int badge;
        if (data != null) {
            badge = data.optInt("badge");
        } else {
            badge = NoticeUtil.getBadge();
        }
        JsonModal json = new JsonModal(false);
        int code = main.getMainHttp().reqData("notice.badge",
                new String[]{"badge", String.valueOf(badge)},
                new NetReqParam("PUT", null), json);
        return (code == -1) ? null : badge; //badge number(or null)
    }

    /**
     * With no data, it fetches the server configs. A String "mtype" is treated as a local switch
     * and never reaches the server. Any other shape of data is sent with PUT to notice.config, and
     * only the result code comes back.
     */
    public Object config(WebCoreView core, JsonModal data, AjwxTask task){
        if (data == null) { //get notice configs
            return core.main.getMainHttp().reqObject("notice.configs", null, null);
        } else {
            Object prop = data.opt("mtype");
            if (prop instanceof String) {
                // A pushFlag of 2 turns the switch off ("0"); any other value, including a missing
                // one, gives "1".
                String isOpen = data.optInt("pushFlag") == 2 ? "0" : "1";
                CoreInfo cInfo = (CoreInfo) core.main.getSetting();
                // The mtype string itself becomes the key in the store of the current uid, so
                // every user keeps separate switches.
                core.main.getUserEdit(cInfo.getUid()).putString(prop.toString(), isOpen).commit(); //local configuration
                // These two keys also update ChatHandler in memory, so the change applies at once
                // and not only when the setting is next read.
                if (prop.equals("notice_chat")) {
                    ChatHandler.setNoticeChat(isOpen.equals("1"));
                } else if (prop.equals("chat_prime")) {
                    ChatHandler.SHOW_CHAT_PRIME = isOpen.equals("1");
                }
                return "[0]"; //only local
            } else {
                int code = core.main.getMainHttp().reqCode("notice.config",
                        LangUtil.toParams(data.toGeneric()),
                        new NetReqParam("PUT", null), NetClient.AUXI_TEXT); //code only
                return "[" + code + "]"; //code only
            }
        }
    }

    /**
     * Same route and parameter handling as listEvent; no data means no query parameters.
     */
    public Object recent(WebCoreView core, JsonModal data, AjwxTask task){ //Notice.listEvent
        String[] params = data != null ? LangUtil.toParams(data.toGeneric()) : null;
        return core.main.getMainHttp().reqObject("notice.listEvent", null, params);
    }
    public Object search(WebCoreView core, JsonModal data, AjwxTask task){
        return core.main.getMainHttp().reqModal("notice.search", null, LangUtil.toParams(data.toGeneric()));
    }
    /**
     * The id is removed before conversion, so it goes only into the path; query parameters are
     * sent only when other fields remain.
     */
    public Object entry(WebCoreView core, JsonModal data, AjwxTask task){
        String id = (String) data.remove("id");
        String[] params = data.length() > 0 ? LangUtil.toParams(data.toGeneric()) : null;
        return core.main.getMainHttp().reqModal("notice.entry", new Object[]{ id }, params);
    }
    /**
     * A null task marks an internal call. It fetches the first 5 topics, falls back to CoreInfo's
     * default pager when the request fails or gives no non-empty topic list, stores the result as
     * the pager and returns null. With a task, the caller's fields are passed straight through as
     * parameters.
     */
    public Object topics(WebCoreView core, JsonModal data, AjwxTask task){
        if (task == null) {
            CoreInfo cInfo = (CoreInfo) core.main.getSetting();
            String[] param = new String[]{"from", "0", "count", "5"};
            JsonModal result = core.main.getMainHttp().reqModal("notice.topics", null, param);
            if(result == null || result.asModal("topic") == null || result.length() == 0){
                result = cInfo.getDefaultPager();
            }
            cInfo.setPager(result); //replace the default modal
            return null;
        } else {
            return core.main.getMainHttp().reqModal("notice.topics", null, //from=1440827702397&count=5
                    LangUtil.toParams(data.toGeneric()));
        }
    }

    /**
     * "params" is taken out to become the POST body, and the remaining fields become query
     * parameters.
     */
    public Object createEvent(CoreActivity main, JsonModal data, AjwxTask task){
        Object body = data.remove("params");
        return main.getMainHttp().reqModal("notice.createEvent", LangUtil.toParams(data.toGeneric()),
                new NetReqBody("POST", body, body != null ? null : "application/json"));
    }

    /**
     * The meeting status is requested only when the event was found. It is attached under
     * "meetingStatus" even if that second request gives null.
     */
    public Object event(CoreActivity main, JsonModal data, AjwxTask task){
        String eid = (String) data.remove("eid");
        JsonModal info = main.getMainHttp().reqModal("notice.findEvent", new String[]{eid}, null);
        if (null != info) {//获取会议状态数据
            JsonModal statusInfo = main.getMainHttp().reqModal("rtc.meeting", new String[]{eid}, null);
            info.putNotCast("meetingStatus", statusInfo);
        }
        return info;
    }
    /**
     * The invitation list is removed first so it is not sent in the PUT body. The event is updated
     * only when other fields remain, and in that case eid is removed for the path. The invitations
     * are posted only when that PUT returned 0 or was not sent, so a failed update returns its own
     * code and sends no invitations.
     */
    public Object modifyEvent(CoreActivity main, JsonModal data, AjwxTask task){ //可以修订受邀列表
        Object invits = data.remove("invitation");
        int code = 0;
        if (data.length() > 0) {//非空才发送
            code = main.getMainHttp().reqCode("notice.findEvent", new Object[]{data.remove("eid")}, new NetReqBody("PUT", data), NetClient.AUXI_TEXT);
        }
        if (code == 0 && invits != null) {
            return main.getMainHttp().reqCode("notice.invitation",
                LangUtil.toParams(invits), new NetReqParam("POST"), NetClient.AUXI_TEXT);
        }
        return code;
    }

    /**
     * This web-view overload always sends the PUT, has no invitation step, and returns the code as
     * an array string instead of an int.
     */
    public Object modifyEvent(WebCoreView core, JsonModal data, AjwxTask task){
        int code = core.main.getMainHttp()
                .reqCode("notice.findEvent", new Object[]{data.remove("eid")},
                        new NetReqBody("PUT", data), NetClient.AUXI_TEXT);
        return "[" + code + "]"; //code only
    }

    public Object deleteEvent(CoreActivity main, JsonModal data, AjwxTask task){
        return main.getMainHttp().reqCode("notice.findEvent",
                new Object[]{data.remove("eid")}, new NetReqParam("DELETE"), NetClient.AUXI_TEXT); //code only
    }

    public Object listEvent(WebCoreView core, JsonModal data, AjwxTask task){
        String[] params = data != null ? LangUtil.toParams(data.toGeneric()) : null;
        return core.main.getMainHttp().reqObject("notice.listEvent", null, params);
    }

    /**
     * Builds a single path argument of the form eid + "/status?" followed by the remaining fields
     * as a query, then sends it with PUT on the findEvent route.
     */
    public Object setStatus(WebCoreView core, JsonModal data, AjwxTask task){
        String eid = (String) data.remove("eid"); //eid & [state=state]
        String sUrl = NetA2Mapper.formatUrl(eid + "/status?", LangUtil.toParams(data.toGeneric()));
        int code = core.main.getMainHttp()
                .reqCode("notice.findEvent", new Object[]{sUrl}, new NetReqParam("PUT"), NetClient.AUXI_TEXT);
        return "[" + code + "]"; //code only
    }

    public Object apps(WebCoreView core, JsonModal data, AjwxTask task){
        String[] params = data != null ? LangUtil.toParams(data.toGeneric()) : null;
        return core.main.getMainHttp().reqObject("notice.apps", null, params);
    }
    /**
     * Merges two requests into one reply. The event list is fetched only when data has "begin";
     * otherwise it starts as an empty modal. The apps list is always fetched and stored under
     * "apps".
     */
    public Object working(WebCoreView core, JsonModal data, AjwxTask task){ //合并接口调用
        String[] params = data != null && data.exist("begin") ? LangUtil.toParams(data.toGeneric()) : null;
        JsonModal eventList = params != null ? core.main.getMainHttp().reqModal("notice.listEvent", null, params) : null;
        if (eventList == null) {
            eventList = new JsonModal(false);
        }
        // "format" defaults to 0 when there is no data, and it is the only parameter sent to
        // notice.apps.
        int format = data != null ? data.optInt("format") : 0;
        JsonModal jparam = new JsonModal(false);
        jparam.put("format", format);
        jparam.pop();
        Object apps = core.main.getMainHttp().reqObject("notice.apps",
                LangUtil.toParams(jparam.toGeneric()), null);
        eventList.putNotCast("apps", apps);
        return eventList;
    }

    public Object show(WebCoreView core, JsonModal data, AjwxTask task){
        int type = data.optInt("type");
        ChatHandler.showNotice(data, type);
        return "[1]";
    }
    /**
     * While AppPending is locked, nothing is cancelled and null is returned. Otherwise it cancels
     * notices of the given type, which is 0 when there is no data.
     */
    public Object hide(WebCoreView core, JsonModal data, AjwxTask task){
        if (AppPending.isLock()) {
            core.log.d("pending has locked");
            return null;
        } else {
            int type = data != null ? data.optInt("type") : 0;
            ChatHandler.cancelNotice(type);
            return "[1]";
        }
    }

    /**
     * The "text" field is passed to XGEvent as a message with the flag false, and the reply is
     * always "[1]" whatever the handling does.
     */
    public Object push(WebCoreView core, JsonModal data, AjwxTask task){
        String body = data.optString("text");
        XGEvent.handleMessage(body, false); //handle event
        return "[1]";
    }

    // 以下两处是实现打开第三方app的功能的

    public Object miniapp(CoreActivity main, JsonModal data, AjwxTask task) {
        // Always looks up the app info by id. With "open" set, it opens the app's url in the web
        // parent when the info has one, and returns the task either way. Without "open", it
        // returns the info, or null when the lookup failed. The title passed to openExtUrl is
        // always null.
        String appId = data.optString("id");
        JsonModal app = main.getMainHttp().reqModal("app.info", new String[]{appId}, null);
        boolean openflag = data.optBoolean("open");
        if (openflag) {//需要打开的
            String appUrl = app != null ? app.optString("url") : null;
            if (appUrl != null) {
                String appTitle = null;
                AssistUtil.openExtUrl(main.baseLayout.getWebParent(), main, appUrl, appTitle, appId);
            }
            return task;
        }
        return app;
    }

    /**
     * Always requests a ticket for appId. With "open" set, every "{ticket}" in the caller's url is
     * replaced by the ticket value, or by an empty string when there is no ticket; for example,
     * "x?t={ticket}" with ticket "abc" becomes "x?t=abc". The url is then opened and the task
     * returned. Without "open", the ticket modal is returned.
     */
    public Object ticket(CoreActivity main, JsonModal data, AjwxTask task) {
        String appId = data.optString("id");
        JsonModal params = new JsonModal(false);
        params.put("appId", appId);
        JsonModal ticket = main.getMainHttp().reqModal("ticket", null, params);
        boolean openflag = data.optBoolean("open");
        if (openflag) {//需要打开的
            String appUrl = data.optString("url");
            String appTitle = data.optString("title");
            appUrl = appUrl.replace("{ticket}", ticket != null ? ticket.optString("ticket", "") : "");
            AssistUtil.openExtUrl(main.baseLayout.getWebParent(), main, appUrl, appTitle, appId);
            return task;
        }
        return ticket;
    }

    /**
     * Returns null when no url is given. When an "android" entry exists, its deepLink replaces the
     * url and gets a downloadUrl query, and pop returns to the outer level before "vpn" is read.
     */
    public Object open(WebCoreView core, JsonModal data, AjwxTask task){ //Invoke third mobile application
        String appUrl = data.optString("url"); //appUrl=http://xxx
        String appTitle = data.optString("title"); //appTitle=xxx
        String appId = data.optString("appid");
        if (appUrl == null) {
            return null;
        }
        if (data.asModal("android") != null) {//Android 独有参数
            appUrl = data.optString("deepLink");
            appUrl += appUrl.indexOf(':', 4) == -1 ? "/" : ""; //url at least has half slant "/".
            // After this step, "tel:123/" becomes "tel:123/?downloadUrl=..."; a link that already
            // has '?' gets '&' instead.
            appUrl += appUrl.indexOf('?') == -1 ? '?' : '&';
            appUrl += "downloadUrl=" + data.optString("downloadUrl");
            data.pop();
        }
        // 判断是否需要处理 vpn
        String sVpn = data.optString("vpn");//是否有强制参数前端指定
        // Only this vpn value triggers a login through VpnUtil, and a failed login stops the call
        // with null before anything is opened.
        if ("qianxin".equals(sVpn)) {//奇安信的 VPN 登录操作
            if (!VpnUtil.login(core.main, null)) {
                return null; //登录失败直接返回
            }
        }
        // A missing appid is passed as an empty string.
        AssistUtil.openExtUrl(core, core.main, appUrl, appTitle, appId != null ? appId : "");
        return "[1]"; //RAW String
    }

    public Object meeting(CoreActivity main, JsonModal data, AjwxTask task){
        // The sid is removed for the path, and the remaining fields become the PUT body of
        // rtc.meeting.
        String sid = (String) data.remove("sid");
        return main.getMainHttp().reqModal("rtc.meeting", new String[]{sid}, new NetReqBody("PUT", data));
    }


    public Object listDevAccounts(WebCoreView core, JsonModal data, AjwxTask task){
        return listDevAccounts(core.main, data, task);
    }
    public Object listDevAccounts(CoreActivity main, JsonModal data, AjwxTask task){ //cached unless reload is requested
        // The cached list is used when data is null or reload is not true. A fetch stores and
        // returns the new list only when reqData returns 0; on any other code it returns null and
        // leaves the old cache in place.
        CoreInfo cInfo = (CoreInfo) main.getSetting();
        if (data == null || !data.optBoolean("reload")) {
            JsonModal accList = cInfo.getUserInfo().optModal("devAccounts");
            if (accList != null) {
                return accList;
            }
        }
        JsonModal json = new JsonModal(true);
        int code = main.getMainHttp().reqData("notice.devAccounts", null, null, json);
        if (code == 0) {
            cInfo.getUserInfo().put("devAccounts", json);
            return json;
        }
        return null;
    }

    public Object listDevApps(CoreActivity main, JsonModal data, AjwxTask task){
        String[] params = data != null ? LangUtil.toParams(data.toGeneric()) : null;
        return main.getMainHttp().reqModal("notice.devApps", null, params);
    }

    public Object receipts(CoreActivity main, JsonModal data, AjwxTask task){ //获取已读未读人列表
        // The response is written into the caller's own data under "list", and that same object is
        // returned with the id and the other input fields.
        String uuid = data.optString("id");
        JsonModal receipts = main.getMainHttp().reqModal("notice.receipts", new String[]{uuid}, null);
        data.put("list", receipts);
        return data;
    }
    //device list
    public Object listDevice(CoreActivity main, JsonModal data, AjwxTask task){
        // Takes no parameters; the web-view overload below only forwards to this one.
        return main.getMainHttp().reqModal("notice.listDevice", null, null);
    }
    public Object listDevice(WebCoreView core, JsonModal data, AjwxTask task){
        return listDevice(core.main, data, task);
    }
    //device exit
    public Object exitDevice(CoreActivity main, JsonModal data, AjwxTask task){
        // The aid is read with opt and not removed, and is used as the path argument of the
        // DELETE.
        return main.getMainHttp().reqCode("notice.exitDevice",
                new Object[]{data.opt("aid")}, new NetReqParam("DELETE"), NetClient.AUXI_TEXT); //code only
    }
}
