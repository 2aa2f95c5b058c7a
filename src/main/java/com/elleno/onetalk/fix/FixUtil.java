/*
 * Builds JsonModal option sets and dispatches them through AjwxUtil.runAjwxTask to open pages, web
 * views, media viewers, menus and choice overlays, or to close the top layer. Most page openers
 * fill a top-level "key" or "url" and "intent", then use paired push/pop calls to write a nested
 * "extra" entry, and often a "head" title-bar entry inside it. They then send the options as an
 * "open" task through fixOpen, or straight to port.parent. fixOpen, fixMain and fixPort map a
 * FixCoreView or WebCoreView port to its parent or main activity, so callers can pass whichever
 * port they hold. A few methods also store shared data on an activity, or read the current
 * activity's settings, before opening.
 */
package com.elleno.onetalk.fix;

import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.view.AuxiAmapPage;
import com.elleno.onetalk.view.AuxiChoiceView;
import com.elleno.onetalk.view.AuxiLiteAppPage;
import com.elleno.onetalk.view.AuxiMenuView;
import com.elleno.onetalk.view.AuxiMultiZoomPage;
import com.elleno.onetalk.view.AuxiSearchMessage;
import com.elleno.onetalk.view.AuxiThirdView;
import com.elleno.onetalk.view.AuxiVideoPage;
import com.elleno.onetalk.view.AuxiZoomPage;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.WebCoreView;

public class FixUtil {
    /**
     * Sends a "fix.layout" task through the FixCoreView itself with type "$t". The CoreActivity
     * overload below sends plain "layout" with no type. Both pass the same remove value of -1.
     */
    public static void closeTop(FixCoreView core) {
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("remove", -1);
        AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
    }
    public static void closeTop(CoreActivity main) {
        JsonModal data = new JsonModal(false);
        data.put("remove", -1);
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }
    public static void openMenu(CoreActivity main, String entry, String[] buttons) {
        openMenu(main, entry, 0, buttons);
    }
    /**
     * A menuLayout of 0 means no "menuLayout" key is sent at all, which is how the three-argument
     * overload leaves it out.
     */
    public static void openMenu(CoreActivity main, String entry, int menuLayout, String[] buttons) {
        JsonModal data = new JsonModal(false);
        data.put("entry", entry);
        data.put("buttons", buttons);
        data.put("cancelWhenTap", true);
        data.put("smallMenu", true);
        if(menuLayout != 0) data.put("menuLayout", menuLayout);
        data.put("type", "$t");
        // The key is the view's simple class name, so renaming AuxiMenuView changes the string
        // sent. The same holds for every getSimpleName key in this class.
        data.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }
    public static void openChoice(FixCoreView port, String entry, String[] choices, int type, int checked) {
        JsonModal data = new JsonModal(false);
        data.put("choices", choices);
        data.put("choiceType", type);
        data.put("checked", checked);
        data.put("entry", entry);
        data.put("type", "$t");
        data.put("key", AuxiChoiceView.class.getSimpleName());
        AjwxUtil.runAjwxTask(port, "fix.layout", data, null);
    }
    /**
     * Unlike openMenu and openChoice, this puts no "type" entry into the layout task.
     */
    public static void openSearch(CoreActivity main, int mode, String entry, String text) {
        JsonModal data = new JsonModal(false);
        data.put("text", text);
        data.put("entry", entry);
        data.put("mode", mode);
        data.put("key", AuxiSearchMessage.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }
    public static void fixOpen(AjwxPort port, JsonModal data) {
        // A FixCoreView is swapped for its parent before dispatch, so the "open" task always runs
        // on the enclosing port and never on the fix view. Any other port is used as given.
        if(port instanceof FixCoreView) port = ((FixCoreView)port).parent;
        AjwxUtil.runAjwxTask(port, "open", data, null);
    }
    /**
     * Resolves the owning activity: a FixCoreView or WebCoreView yields its main field. Any other
     * port is cast directly, so it must already be a CoreActivity, or the cast throws
     * ClassCastException.
     */
    public static CoreActivity fixMain(AjwxPort port) {
        if(port instanceof FixCoreView) port = ((FixCoreView)port).main;
        else if(port instanceof WebCoreView) port = ((WebCoreView)port).main;
        return (CoreActivity) port;
    }
    public static AjwxPort fixPort(AjwxPort port) {
        if(port instanceof FixCoreView) port = ((FixCoreView)port).parent;
        return port;
    }

    public static void openPage(AjwxPort port, Class<?> clsName, Class<?> intent, JsonModal title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        // A null intent falls back to "AuxiActivity". A given class sends only its simple name.
        options.put("intent", intent == null? "AuxiActivity": intent.getSimpleName());
        // A null extra is pushed as false. The head set below is written inside this nested extra,
        // and the pop closes it before dispatch.
        options.push("extra", extra==null? false: extra);
        if(title!=null) {
            // The caller's title model is copied in whole as the head, through toGeneric, rather
            // than being built from a title-bar key.
            options.putNotCast("head", title.toGeneric());
        }
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, JsonModal title, JsonModal extra) {
        openPage(port, clsName, null, title, extra);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, JsonModal extra) {
        openPage(port, clsName, null, (JsonModal) null, extra);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, Class<?> intent, JsonModal extra) {
        openPage(port, clsName, intent, (JsonModal) null, extra);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, Class<?> intent, String title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        options.put("intent", intent == null? "AuxiActivity": intent.getSimpleName());
        options.push("extra", extra==null? false: extra);
        // A string title becomes an AuxiTitleBarT1 head whose text is the title. The inner pop
        // closes head and the outer pop closes extra. With a null title the extra carries no head.
        if(title != null) {
            options.push("head", false);
            options.put("key", "AuxiTitleBarT1");
            options.put("text", title);
            options.pop();
        }
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, String title, JsonModal extra) {
        openPage(port, clsName, null, title, extra);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, Class<?> intent, String title, String entry, String button, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        options.put("intent", intent == null? "AuxiActivity": intent.getSimpleName());
        options.push("extra", extra==null? false: extra);
        options.push("head", false);
        // A non-null entry picks AuxiTitleBarT2 and sends the entry and button with it. Otherwise
        // AuxiTitleBarT1 is used and button is ignored. The text is written in both cases, even
        // when title is null.
        if(entry != null) {
            options.put("key", "AuxiTitleBarT2");
            options.put("entry", entry);
            options.put("button", button);
        }else options.put("key", "AuxiTitleBarT1");
        options.put("text", title);
        // The two chained pops close head and then extra, so the options are back at top level
        // before they are sent.
        options.pop().pop();
        FixUtil.fixOpen(port, options);
    }
    public static void openPage(AjwxPort port, Class<?> clsName, String title, String entry, String button, JsonModal extra) {
        openPage(port, clsName, null, title, entry, button, extra);
    }

    /**
     * The intent is fixed to "AuxiActivity". The head is an AuxiTitleBarT4 that carries the tab
     * titles under the entry "tabs_changed".
     */
    public static void openTabsPage(FixCoreView port, Class<?> clsName, String[] titles, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        options.put("intent", "AuxiActivity");
        options.push("extra", extra==null? false: extra);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT4");
        options.put("entry", "tabs_changed");
        options.put("tabs", titles);
        options.pop().pop();
        // Dispatches to port.parent directly. This has the same effect as fixOpen for a
        // FixCoreView, but it needs a non-null port.
        AjwxUtil.runAjwxTask(port.parent, "open", options, null);
    }
    /**
     * Same as the string-titled openPage, but it adds fadeIn and fadeOut flags at top level.
     */
    public static void openFadePage(AjwxPort port, Class<?> clsName, Class<?> intent, String title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        options.put("intent", intent == null? "AuxiActivity": intent.getSimpleName());
        options.push("extra", extra==null? false: extra);
        if(title != null) {
            options.push("head", false);
            options.put("key", "AuxiTitleBarT1");
            options.put("text", title);
            options.pop();
        }
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    /**
     * Takes the intent as a raw name and uses it as given. Only null falls back to "AuxiActivity".
     */
    public static void openFadePage(AjwxPort port, Class<?> clsName, String intent, String title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        options.put("intent", intent == null? "AuxiActivity": intent);
        options.push("extra", extra==null? false: extra);
        if(title != null) {
            options.push("head", false);
            options.put("key", "AuxiTitleBarT1");
            options.put("text", title);
            options.pop();
        }
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    /**
     * Fading counterpart of the JsonModal-titled openPage: the whole title model becomes the head.
     */
    public static void openCustomFadePage(AjwxPort port, Class<?> clsName, Class<?> intent, JsonModal title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", clsName.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        options.put("intent", intent == null? "AuxiActivity": intent.getSimpleName());
        options.push("extra", extra==null? false: extra);
        if(title != null) {
            options.putNotCast("head", title.toGeneric());
        }
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    /**
     * Always adds an AuxiTitleBarT2 head with entry "onClickHead" and button "home_edit3", even
     * when title is null.
     */
    public static void openAmap(AjwxPort port, String title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("key", AuxiAmapPage.class.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        options.put("intent", "AuxiActivity");
        options.push("extra", extra==null? false: extra);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT2");
        options.put("entry", "onClickHead");
        options.put("text", title);
        options.put("button", "home_edit3");
        options.pop().pop();
        FixUtil.fixOpen(port, options);
    }

    /**
     * Builds the detail model first. joinOptions is sent only when it is positive, and joinObject
     * only when it is non-null, so 0 and null both leave those keys out.
     */
    static public void openPerson(AjwxPort port, String uid, boolean addIfNecessary, boolean hideIfFriend, int joinOptions, Object joinObject) {
        JsonModal detailView = new JsonModal(false);
        detailView.put("uid", uid);
        detailView.put("addIfNecessary", addIfNecessary);
        detailView.put("hideIfFriend", hideIfFriend);
        if(joinOptions > 0) detailView.put("joinOptions", joinOptions);
        if(joinObject != null) detailView.put("joinObject", joinObject);
        CoreActivity main = CoreActivity.getActivity(0);
        // The detail model is stored as shared "user_detail" on getActivity(0) before the open
        // task for user-info.html is run.
        main.setShared("user_detail", detailView);

        JsonModal options = new JsonModal(false);
        options.put("url", "user-info.html");
        options.put("intent", "AuxiActivity");
        options.push("extra", false);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT2");
        options.put("entry", "onClickHead");
        options.put("button", "navi_more");
        options.put("text", "个人信息");
        // Two separate pops close head and then extra, which matches the chained pop().pop() used
        // elsewhere.
        options.pop();options.pop();
        FixUtil.fixOpen(port, options);
    }
    static public void openPerson(AjwxPort port, String uid, boolean addIfNecessary, boolean hideIfFriend) {
        openPerson(port, uid, addIfNecessary, hideIfFriend, 0, null);
    }
    /**
     * orgId is sent as both "id" and "sub", and orgName serves as both "subName" and the title
     * text. The model is stored as shared "org_detail" before the open task runs.
     */
    static public void openContact(AjwxPort port, String orgId, String orgName) {
        JsonModal detailView = new JsonModal(false);
        detailView.put("id", orgId);
        detailView.push("uri", true);
        detailView.pop();
        detailView.put("sub", orgId);
        detailView.put("subName", orgName);
        detailView.put("spec", true);
        CoreActivity main = CoreActivity.getActivity(0);
        main.setShared("org_detail", detailView);

        JsonModal options = new JsonModal(false);
        options.put("url", "tab-contact-c.html");
        options.put("intent", "AuxiActivity");
        options.push("extra", false);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT1");
        options.put("text", orgName);
        options.pop().pop();
        FixUtil.fixOpen(port, options);
    }
    static public void openChatting(AjwxPort port, String uid, String cid, int spec) {
        JsonModal options = new JsonModal(false);
        options.put("key", "AuxiChattingPage");
        options.put("intent", "ChatActivity");
        options.push("extra", false);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT2");
        options.put("entry", "onClickMembers");
        // The button depends on both values. For example, cid "c1" with spec 2 gives
        // "navi_friends", while a null cid, or spec 0, gives "navi_friend".
        options.put("button", (cid != null && spec != 0)
                ? "navi_friends": "navi_friend");
        options.put("text", "聊天");
        options.pop();
        // uid and chat_id are written after the head pop, so they sit inside extra next to head
        // and not at top level.
        options.put("uid", uid);
        options.put("chat_id", cid);
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    /**打开自定义网页*/
    public static void openWebPage(AjwxPort port, String url, String title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("url", url);
        options.put("intent", "AuxiActivity");
        options.push("extra", extra==null? false: extra);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT1");
        options.put("text", title);
        options.pop().pop();
        FixUtil.fixOpen(port, options);
    }
    /**
     * A null title sends no head. Otherwise the given title model is copied in as the head.
     */
    public static void openWebPage(AjwxPort port, String url, JsonModal title, JsonModal extra) {
        JsonModal options = new JsonModal(false);
        options.put("url", url);
        options.put("intent", "AuxiActivity");
        options.push("extra", extra==null? false: extra);
        if(title != null) {
            options.putNotCast("head", title.toGeneric());
        }
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    /**
     * Opens the link in an X5WebView under "TaskActivity". The head has a close flag, and
     * useTitle, quickClass and the link under "x5" go into extra after head is closed.
     */
    public static void openWebApp(AjwxPort port, String link, String title, boolean useTitle) {
        JsonModal options = new JsonModal(false);
        options.put("key", X5WebView.class.getSimpleName());
        options.put("intent", "TaskActivity");
        options.push("extra", false);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT1");
        // A null title falls back to the app_name string resource from the resolved activity, so
        // the port must resolve through fixMain.
        if(title == null) title = fixMain(port).getString(R.string.app_name);
        options.put("text", title);
        options.put("close", true);
        options.pop();
        options.put("useTitle", useTitle);
        options.put("quickClass", AuxiThirdView.class.getSimpleName());
        options.put("x5", link);
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    public static void openNewsPage(FixCoreView port, String newsId, String title) {
        JsonModal options = new JsonModal(false);
        if(newsId.startsWith("http")) {
            options.put("url", newsId);
            options.put("intent", "AuxiActivity");
            options.push("extra", false);
            options.put("strictMode", true);
            options.put("progress", true);
            options.put("blockImage", 1);
            options.put("longClickFlag", 0);
            options.push("head", false);
            options.put("key", "AuxiTitleBarT1");
            if(title == null) title = "正文";
            options.put("text", title);
            options.pop().pop();
        }else {
            options.put("url", "news-detail.html?id="+newsId);
            options.put("intent", "TaskActivity");
            options.push("extra", false);
            options.put("longClickFlag", 0);
            options.put("quickClass", "AuxiNewsView");
            options.push("head", false);
            options.put("key", "AuxiTitleBarT1");
            if(title == null) title = "正文";
            options.put("text", title);
            options.pop();
            options.push("foot", false);
            options.put("key", "AuxiFootBarT1");
            options.put("entry", "onClickFoot");
            options.put("height", 40);
            options.pop().pop();
        }
        AjwxUtil.runAjwxTask(port.parent, "open", options, null);
    }
    public static void openImage(FixCoreView port, String image, String original, long size, String rotate) {
        JsonModal options = new JsonModal(false);
        options.put("key", AuxiZoomPage.class.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        options.put("intent", "FullScreenActivity");
        options.push("extra", false);
        options.put("path", image);
        options.put("entry", rotate);
        // The size goes with an original only when it is positive. Without an original, a negative
        // size marks the image as not saved, and a zero size adds nothing. For example, original
        // null with size -1 gives notSaved, and original "o.jpg" with size 5000 gives original and
        // size.
        if(original != null) {
            options.put("original", original);
            if(size > 0) options.put("size", size);
        }else if(size < 0) {
            options.put("notSaved", true);
        }
        options.pop();
        AjwxUtil.runAjwxTask(port.parent, "open", options, null);
    }
    public static void openImage(FixCoreView port, String[] image, long size, String rotate) {
        JsonModal options = new JsonModal(false);
        options.put("key", AuxiMultiZoomPage.class.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        options.put("intent", "FullScreenActivity");
        options.push("extra", false);
        options.put("entry", rotate);
        // Opens a nested "urls" collection that receives each non-null path in order. Null entries
        // are skipped, and a null array throws. The pop closes urls before size is written into
        // extra.
        options.push("urls", true);
        for(String one: image) {
            if(one != null) options.put(one);
        }
        options.pop();
        // Without an original, size is either sent when positive or turned into notSaved when
        // negative.
        if(size > 0) options.put("size", size);
        else if(size < 0) options.put("notSaved", true);
        options.pop();
        AjwxUtil.runAjwxTask(port.parent, "open", options, null);
    }
    public static void openImage(FixCoreView port, String image, String original, long size) {
        openImage(port, image, original, size, null);
    }
    /**打开视频播放页面(视频播放界面)*/
    public static void openVideo(AjwxPort port, String url, boolean rotate, String rotateE) {
        JsonModal options = new JsonModal(false);
        options.put("key", AuxiVideoPage.class.getSimpleName());
        options.put("fadeIn", true);
        options.put("fadeOut", true);
        // rotate picks the activity that hosts the video page. rotateE is passed through unchanged
        // as the entry.
        options.put("intent", rotate? "FullRotateActivity": "FullScreenActivity");  //FullScreenActivity或FullRotateActivity
        options.push("extra", false);
        options.put("path", url);
        options.put("entry", rotateE);
        options.pop();
        FixUtil.fixOpen(port, options);
    }
    public static void openVideo(AjwxPort port, String url, String rotateE) {
        openVideo(port, url, false, rotateE);
    }
    public static void openVideo(AjwxPort port, String url) {
        openVideo(port, url, false, null);
    }
    public static void openVideo(AjwxPort port, String url, boolean rotate) {
        openVideo(port, url, rotate, null);
    }
    public static String getDrawPadWithQuery(String query) {
        // The server environment comes from the current activity's CoreInfo setting. This is read
        // on every call.
        CoreActivity main = CoreActivity.getActivity(-1);
        CoreInfo coreInfo = (CoreInfo) main.getSetting();
        String drawPad =
                "https://app.example/zwwlisa/websdk/draw/latest/app/?";
        // An ajax URL that contains "//lab." adds serverEnv=test. For example, query "roomId=7"
        // gives the base address followed by "serverEnv=test&roomId=7" there, and the base
        // followed by "roomId=7" elsewhere.
        if(coreInfo.getAjaxUrl().indexOf("//lab.") != -1) {
            drawPad += "serverEnv=test";
            if(query != null) drawPad += "&";
        }
        // A null query returns the prefix alone. That is either the bare base ending in "?", or
        // the base plus "serverEnv=test" with no trailing "&".
        return query != null ? drawPad + query : drawPad;
    }
    public static void openDrawPadWithQuery(AjwxPort port, String query) {
        openWebApp(port, getDrawPadWithQuery(query), "电子白板", false);
    }
    public static String getDrawPad(String roomId) {
        return getDrawPadWithQuery("roomId=" + roomId);
    }

    /**
     * 获取电子白板URL
     * @param roomId 房间号
     * @param fromLiveApp From the live app or stand alone
     * @return 电子白板URL
     */
    public static String getDrawPad(String roomId, boolean fromLiveApp) {
        // For example, roomId "r1" with fromLiveApp true produces "roomId=r1&fromLiveApp=1". With
        // fromLiveApp false it produces only "roomId=r1". The base and test environment are then
        // added by getDrawPadWithQuery.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(String.format("roomId=%s", roomId));
        if (fromLiveApp) {
            stringBuilder.append(String.format("&fromLiveApp=%d", 1));
        }
        return FixUtil.getDrawPadWithQuery(stringBuilder.toString());
    }

    public static void openDrawPad(AjwxPort port, String roomId) {
        openWebApp(port, getDrawPad(roomId), "电子白板", false);
    }
    public static void openDrawpad(AjwxPort port, String sid) {
        CoreActivity main = CoreActivity.getActivity(-1);
        // Nothing opens when the activity has no baseLayout.
        if(main.baseLayout != null) {
            View view = main.baseLayout.getBehindPort();
            // String.valueOf turns a null tag into "null", so an untagged view still passes. The
            // lite page is opened with entry "close_drawpad", the same string closeDrawpad
            // compares against the tag.
            if(!TextUtils.equals(String.valueOf(view.getTag()), "close_drawpad")) {
                FixUtil.openLitePage(port, getDrawPad(sid, true), "白板", true, "close_drawpad");
            }
        }
    }
    /**
     * Finishes the current activity only when the view behind its base layout is tagged
     * "close_drawpad". It does nothing when there is no activity or no baseLayout.
     */
    public static void closeDrawpad() {
        CoreActivity main = CoreActivity.getActivity(-1);
        if(main != null && main.baseLayout != null) {
            View view = main.baseLayout.getBehindPort();
            if(TextUtils.equals(String.valueOf(view.getTag()), "close_drawpad")) {
                main.finish();
            }
        }
    }

    public static void openLitePage(AjwxPort port, String link, String title, boolean useTitle) {
        openLitePage(port, link, title, useTitle, null);
    }
    public static void openLitePage(AjwxPort port, String link, String title, boolean useTitle, String entry) {
        openLitePage(port, link, title, useTitle, entry, null);
    }
    /**
     * Nothing is opened when no current activity is available.
     */
    public static void openLitePage(AjwxPort port, String link, String title, boolean useTitle, String entry, JsonModal extras) {
        CoreActivity main = CoreActivity.getActivity(-1);
        if(main != null) {
            CoreInfo coreInfo = (CoreInfo) main.getSetting();
            JsonModal userInfo = coreInfo.getUserInfo();
            // Missing user info is replaced by an empty model, so the mobile and email
            // placeholders become empty strings.
            if(userInfo == null) userInfo = new JsonModal(false);
            // The link is trimmed, and {uid}, {mobile} and {email} are substituted. For example, "
            // a?u={uid} " with uid "42" becomes "a?u=42". A null link throws here.
            link = link.trim().replace("{uid}", coreInfo.getUid())
                    .replace("{mobile}", userInfo.optString("mobile", ""))
                    .replace("{email}", userInfo.optString("email", ""));

            JsonModal options = new JsonModal(false);
            options.put("key", AuxiLiteAppPage.class.getSimpleName());
            options.put("intent", "TaskActivity");
            options.put("fadeIn", true);
            options.put("fadeOut", true);
            options.push("extra", false);

            // Unlike openWebApp, this page has no head: useTitle, the title text, link, entry and
            // extras all sit directly inside extra.
            options.put("useTitle", useTitle);
            if(title == null) title = fixMain(port).getString(R.string.app_name);
            options.put("text", title);
            options.put("link", link);
            options.put("entry", entry);
            options.put("extras", extras);
            options.pop();
            FixUtil.fixOpen(port, options);
        }
    }
    /**
     * The page key is the literal "x5.AuxiOfficePage". The document path is written into extra
     * after the title-bar head is closed.
     */
    public static void openDocument(AjwxPort port, String url, String text) {
        JsonModal options = new JsonModal(false);
        options.put("key", "x5.AuxiOfficePage");
        options.put("intent", "AuxiActivity");
        options.push("extra", false);
        options.push("head", false);
        options.put("key", "AuxiTitleBarT1");
        options.put("text", text);
        options.pop();
        options.put("path", url);
        options.pop();
        FixUtil.fixOpen(port, options);
    }
}
