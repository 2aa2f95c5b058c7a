/*
 * Carries out settings, location, media, diagnostics and storage actions for a script layer hosted
 * in web views. Each public method takes the calling view or its activity, a JsonModal of
 * arguments that may be null, and an AjwxTask. A method replies in one of three ways: it returns a
 * bracketed string or JsonModal at once, it returns the task so the reply comes later through that
 * task, or it returns null when nothing was started or the action failed. The WebCoreView and
 * WebX5View overloads only unwrap core.main and delegate to the CoreActivity version. JsonModal is
 * read like a cursor: asModal, ofModal and push step into a node and pop steps back out, so every
 * entry needs a matching pop before the outer fields are read.
 */
package com.elleno.onetalk.ajwx;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.tencent.smtt.sdk.QbSdk;
import com.elleno.app.CoreActivity;
import com.elleno.map.LocatePort;
import com.elleno.map.LocateSlot;
import com.elleno.map.MapClient;
import com.elleno.map.MapView;
import com.elleno.map.WebLocate;
import com.elleno.onetalk.app.ydyj.AudioRecordingActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.task.GrantCheckTask;
import com.elleno.onetalk.task.MainLoadTask;
import com.elleno.onetalk.task.MainUpdateTask;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AuxiThird;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ContactReset;
import com.elleno.onetalk.util.CropTaskPort;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.H264Checker;
import com.elleno.onetalk.util.LocationReport;
import com.elleno.onetalk.util.LocationWatch;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.onetalk.util.PhoneReceiver;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.WebNavigation;
import com.elleno.onetalk.view.AuxiAudioRecordPage;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.onetalk.view.AuxiWebInnerView;
import com.elleno.onetalk.view.AuxiZoomPage;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.onetalk.view.x5.AuxiOfficePage;
import com.elleno.social.AccountUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.UpdateUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.stat.UMUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5Render;
import com.elleno.webview.WebX5View;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

public class SettingAjwx {
    
    /**
     * Starts a MainLoadTask for the file list in data and returns the task so the load can report
     * through it; returns null when no "files" list was given, so the caller gets no pending
     * reply.
     */
    public Object download(WebCoreView core, JsonModal data, AjwxTask task) {
        String[] files = null;
        // asModal steps into the "files" node, so length and toArray read the list itself; pop
        // steps back out so the later flags come from the outer object. An empty list leaves files
        // null.
        if (data.asModal("files") != null) {
            if (data.length() > 0) files = (String[]) data.toArray(String.class);
            data.pop();
        }
        if (files == null) task = null;
        else {
            MainLoadTask load = new MainLoadTask(core.main, files, data.optBoolean("overlay"), task);
            // With waitFor the files are not resolved here; onAfter runs right away and leaves the
            // finishing work to the task.
            if (data.optBoolean("waitFor")) load.onAfter();
            else {
                // resolveFiles runs first so that length reports only the files still to fetch;
                // when none remain, onAfter finishes at once instead of queuing an empty load.
                load.resolveFiles();
                if (load.length() > 0) {
                    // delay is read in the unit the load expects and defaults to 0. speedup
                    // defaults to true and starts the load at once; false pushes it to the
                    // dispatcher queue instead.
                    load.delay(data.optLong("delay"));
                    if (data.optBoolean("speedup", true)) TaskDispatcher.start(load);
                    else TaskDispatcher.push(load);
                }
                else load.onAfter();
            }
        }
        return task;
    }
 
    /**
     * Counts the keys whose name starts with an underscore and, when isEdit is set, removes them
     * in one editor. Each match adds 10 to the result, so three such keys give 30 whether or not
     * they were removed.
     */
    private int clearPref(SharedPreferences pref, boolean isEdit) {
        // The editor is only created when removal is asked for, so a measure-only call never
        // touches stored data.
        SharedPreferences.Editor edit = isEdit ? pref.edit() : null;
        int size = 0;
        for (String key : pref.getAll().keySet()) {
            if (key.charAt(0) != '_') continue;
            size += 10;
            if (edit != null) edit.remove(key);
        }
        // The commit happens only when at least one key matched and editing was asked for, which
        // avoids a disk write on an empty or read-only pass.
        if (size > 0 && edit != null) edit.commit();
        return size;
    }
    
    /**
     * clear is a bit mask and each set bit wipes one kind of data: 1 chats, 2 notices, 4 cached
     * and camera files, 8 web view storage, 0x10 contacts, 0x20 underscore preferences. For
     * example, clear = 5 wipes chats and the file caches only. The reply is always "[1]" because
     * the method does not check whether each step succeeded.
     */
    public Object clearData(WebCoreView core, JsonModal data, AjwxTask task) {
        int clear = data.getInt("clear");
        CoreInfo info = (CoreInfo) core.main.getSetting();
        if ((clear & 1) != 0) ChatHandler.clearAllChats(info);
        if ((clear & 2) != 0) NoticeUtil.clearAll();
        // Deletes the web cache directory and then each app file path named by a string resource;
        // the false argument is passed to DataUtil.deleteFile for every one of them.
        if ((clear & 4) != 0) {
            DataUtil.deleteFile(info.getWebCacheDir(), false);
            String path = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_caches));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_take));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_crop));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_record));
            DataUtil.deleteFile(new File(path), false);
            path = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_record));
            DataUtil.deleteFile(new File(path), false);
        }
        if ((clear & 8) != 0) {
            final WebCoreView v = core;
            // The web storage wipe is posted rather than run inline. The WebView calls inside run
            // on the dispatcher's thread, and any exception only gets logged so that the X5 cache
            // clear below still runs.
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        v.clearCache(true);
                        WebStorage.getInstance().deleteAllData();
                        CookieManager.getInstance().removeAllCookie();
                        WebViewDatabase.getInstance(v.main).clearUsernamePassword();
                        WebViewDatabase.getInstance(v.main).clearHttpAuthUsernamePassword();
                        WebViewDatabase.getInstance(v.main).clearFormData();
                        WebIconDatabase.getInstance().removeAllIcons();
                    } catch (Exception ex) {
                        v.log.d("clear data error", ex);
                    }
                    X5WebView.clearCache(v.main);
                }
            });
        }
        if ((clear & 0x10) != 0) ContactReset.reset(core.main, info, false);
        // Removes underscore keys from the main preferences and from this user's preferences; the
        // returned counts are not used here.
        if ((clear & 0x20) != 0) {
            clearPref(core.main.getMainPref(), true);
            clearPref(core.main.getUserPref(info.getUid()), true);
        }
        return "[1]";
    }
    
    /**
     * Adds up the size of each cache area and returns it as "[size]". Each bit in clear also
     * deletes that area: 1 main preferences, 2 user preferences, 4 user cache directory, 8 web
     * cache, 0x10 database. Bits 0x20, 0x40 and 0x80 clear account, database and chat entries from
     * the user's preferences. With clear = 0, or with no data, nothing is removed and the call
     * only measures.
     */
    public Object clearCache(WebCoreView core, JsonModal data, AjwxTask task) {
        int clear = data == null ? 0 : data.optInt("clear");
        long size = 0;
        // clearPref counts 10 per underscore key, so the preference part of the total is a
        // weighted count, not a byte size.
        size += clearPref(core.main.getMainPref(), (clear & 1) != 0);
        CoreInfo info = (CoreInfo) core.main.getSetting();
        size += CoreActivity.listUserPref(core.main, (clear & 2) != 0, info.getUid());
        // When bit 0x20 is set, listFile gets null in place of the uid, so the user cache pass is
        // not limited to the current user's entries.
        size += AssistUtil.listFile(info.getUserCacheDir(), (clear & 4) != 0,
            (clear & 0x20) != 0 ? null : info.getUid());
        size += AssistUtil.listFile(info.getWebCacheDir(),  (clear & 8) != 0, null);
        // Without bit 0x10 the database is kept, and its current file length is still added so the
        // total covers it.
        if ((clear & 0x10) != 0) size += SQLite.delete(core.main, info.getUid());
        else {
            String dbName = core.main.getString(R.string.file_main_database);
            File db = core.main.getDatabasePath(dbName);
            size += db.length();
        }
        // Each of these user-preference wipes gets its editor from the helper and commits it right
        // away, so the three bits stay independent of each other.
        if ((clear & 0x20) != 0)
            AccountUtil.clearUser(core.main.getUserEdit(info.getUid())).commit();
        if ((clear & 0x40) != 0)
            SQLite.clear(core.main.getUserEdit(info.getUid())).commit();
        if ((clear & 0x80) != 0)
            ChatUtil.clear(core.main.getUserEdit(info.getUid())).commit();
        return "[" + size + "]";
    }
    
    /**
     * With no data, starts an update check through MainUpdateTask and returns the task, but only
     * when auto update is on; otherwise it replies "[0]". With data, returns whatever
     * UpdateUtil.update gives for it straight away.
     */
    public Object appUpdate(WebCoreView core, JsonModal data, AjwxTask task) {
        Object result = task;
        if (data == null) {
            CoreInfo info = (CoreInfo) core.main.getSetting();
            if (info.isAutoUpdate()) TaskDispatcher.push(new MainUpdateTask(core.main, task));
            else result = "[0]";
        }
        else result = UpdateUtil.update(core.main, data);
        return result;
    }
    
    /**
     * Sends the "app.reviseAS" request with this app's id as the positional argument and the data
     * fields turned into name/value params, and returns the response object as the reply.
     */
    public Object appRevise(WebCoreView core, JsonModal data, AjwxTask task) {
        String appId = core.main.getString(R.string.app_id);
        return core.main.getMainHttp().reqObject("app.reviseAS",
            new Object[] { appId }, LangUtil.toParams(data.toGeneric()));
    }
    
    // 地图类
    
    public Object locate(final CoreActivity main, JsonModal data, AjwxTask task) {
        // Without location permission it returns null; checkLocation is passed true, which is also
        // passed in every other permission check in this class. "pick" opens a picker page, and
        // otherwise the method reads a cached fix or starts a new one.
        if (!GrantPermission.checkLocation(main, true)) task = null;
            else if (data != null && data.optBoolean("pick")) {
            View web = main.baseLayout.getFrontPort();
            // When the front view is an AuxiThird the picker goes through its task slot 1; a false
            // return means the page was not opened, so the reply becomes null. Otherwise the
            // picker opens as an AuxiTaskPage under the web parent.
            if (web instanceof AuxiThird) {
                // The caller's data is passed on as a starting point only when it holds a
                // latitude; if not, the picker gets null.
                Object extra = data.exist("latitude") ? data.toGeneric() : null;
                boolean ok = ((AuxiThird)web).openTask(1, extra, task);
                if (!ok) task = null;
            }
            else {
                Object extraData = data.exist("latitude") ? data.toGeneric() : null;
                AuxiTaskPage.open(main.baseLayout.getWebParent(), 1, extraData, task);
            }
        } else {
            // Unless force is set, a cached fix younger than expires is returned as the reply at
            // once. expires is given in seconds, so 30 becomes 30000 ms; no data gives 0.
            if (data == null || !data.optBoolean("force")) {
                long expires = (data != null ? data.optLong("expires") : 0l) * 1000;
                String str = LocatePort.getCache(main, expires);
                if (str != null) return str;
            }
            // needAddress defaults to true even when data is missing, while timeout (seconds to
            // ms, as with expires) and gps default to 0 and false.
            boolean needAddress = (data == null || data.optBoolean("needAddress", true));
            long timeout = (data != null ? data.optLong("timeout") : 0) * 1000;
            boolean gps = data != null && data.optBoolean("gps");
            new LocatePort(main, task, true, needAddress, timeout, gps).start();
        }
        return task;
    }
    public Object locate(WebCoreView core, final JsonModal data, AjwxTask task) {
        return locate(core.main, data, task);
    }
    public Object locate(WebX5View core, final JsonModal data, AjwxTask task) {
        return locate(core.main, data, task);
    }
    
    /**
     * Starts or stops location watching and replies "[id]" with the callback id, which is "[0]"
     * when no callback was asked for; returns null without location permission. A missing data
     * argument is not allowed here.
     */
    public Object watchLoc(CoreActivity main, JsonModal data, AjwxTask task) {
        String result = null;
        if (!GrantPermission.checkLocation(main, true)) task = null;
            else {
            // interval is given in seconds and defaults to 60, so the watchers get 60000 ms.
            int interval = data.optInt("interval", 60) * 1000;
            long id = data.optLong("callback");
            // A positive callback id registers a LocationWatch under that id; the same id is later
            // passed as "clear" to stop it.
            if (id > 0) LocateSlot.start(main, new LocationWatch(main, id),interval, id);
            if (data.optBoolean("report")) LocationReport.startBg(interval, false);
            long clear = data.optLong("clear");
            // clear = 1 is kept for stopping the background report; any other positive value is
            // treated as a watch id to stop.
            if (clear > 0) {
                if (clear == 1) LocationReport.closeBg(false);
                else LocateSlot.stop(main, clear);
            }
            result = "[" + id + "]";
        }
        return result;
    }
    public Object watchLoc(WebCoreView core, final JsonModal data, AjwxTask task) {
        return watchLoc(core.main, data, task);
    }
    public Object watchLoc(WebX5View core, final JsonModal data, AjwxTask task) {
        return watchLoc(core.main, data, task);
    }
    
    /**
     * Reads its arguments by position, not by name: 0 timeout, 1 gps, 2 needAddress, 3 convert.
     * The timeout is passed to WebLocate as given, without the seconds-to-ms step used in locate.
     * convert defaults to true, also when data is null.
     */
    public Object locateAt(CoreActivity main, JsonModal data, AjwxTask task) {
        if (!GrantPermission.checkLocation(main, true)) task = null;
            else {
            long timeout = (data != null ? data.optLong(0) : 0);
            boolean gps = (data != null ? data.optBoolean(1) : false);
            boolean needAddress = (data != null ? data.optBoolean(2) : false);
            boolean convert = data == null || data.optBoolean(3, true);
            new WebLocate(main, task, timeout, gps, needAddress, convert).start();
        }
        return task;
    }
    public Object locateAt(WebCoreView core, JsonModal data, AjwxTask task) {
        return locateAt(core.main, data, task);
    }
    public Object locateAt(WebX5View core, JsonModal data, AjwxTask task) {
        return locateAt(core.main, data, task);
    }
    
    /**
     * Hands data to WebNavigation.openApp and always replies "[1]", whatever happens there.
     */
    public Object navigate(WebCoreView core, JsonModal data, AjwxTask task) {
        WebNavigation.openApp(core.main, data);
        return "[1]";
    }
    
    /**
     * Picks a task code and extra options for the front AuxiThird page. The default code is 2.
     * With take it is 3, or 103 when video is false. With multi it is 6, or 106 when video is
     * false. For example, take with video false gives 103. Returns the task when the page accepted
     * it, and null otherwise.
     */
    public Object uploadImage(CoreActivity main, JsonModal data, AjwxTask task) {
        View web = main.baseLayout.getFrontPort();
        if (!(web instanceof AuxiThird)) return null;
        
        // extra starts from the optional "cdn" object and is created only when an option needs it,
        // so openTask gets null when no options were set.
        JsonModal extra = data != null ? data.optModal("cdn") : null;
        boolean take = false; int msg = 2;
        if (data != null) {
            if (data.optBoolean("raw")) {
                if (extra == null) extra = new JsonModal(false);
                extra.put("raw", true);
            }
            if (data.optBoolean("take")) {
                take = true;
                msg = data.optBoolean("video", true) ? 3 : 103;
                if (data.optBoolean("front")) {
                    if (extra == null) extra = new JsonModal(false);
                    extra.put("front", true);
                }
                if (data.exist("watermark")) {
                    if (extra == null) extra = new JsonModal(false);
                    // putNotCast stores the watermark value as it was read, with no type change.
                    extra.putNotCast("watermark", data.opt("watermark"));
                }
            } else if (data.optBoolean("multi")) {
                msg = data.optBoolean("video", true) ? 6 : 106;
            }
        }
        
        // Taking a picture needs camera permission and picking from storage needs storage
        // permission; a denied check ends the call with null before any page opens.
        boolean ok = take ? GrantPermission.checkCamera(main, true) :
            GrantPermission.checkStorage(main, true);
        if (!ok) return null;
        ok = ((AuxiThird) web).openTask(msg, extra != null ? extra.toGeneric() : null, task);
        if (ok) return task; else return null;
    }
    public Object uploadImage(WebCoreView core, JsonModal data, AjwxTask task) {
        return uploadImage(core.main, data, task);
    }
    public Object uploadImage(WebX5View core, JsonModal data, AjwxTask task) {
        return uploadImage(core.main, data, task);
    }
    
    /**
     * Opens a file picker on the front AuxiThird page through task code 4. Storage permission is
     * checked first, and "raw" and "cdn" go into extra the same way as in uploadImage.
     */
    public Object uploadFile(CoreActivity main, JsonModal data, AjwxTask task) {
        if (!GrantPermission.checkStorage(main, true)) return null;
        View web = main.baseLayout.getFrontPort();
        if (!(web instanceof AuxiThird)) return null;
        
        JsonModal extra = data != null ? data.optModal("cdn") : null;
        if (data != null && data.optBoolean("raw")) {
            if (extra == null) extra = new JsonModal(false);
            extra.put("raw", true);
        }
        boolean ok = ((AuxiThird) web).openTask(4, extra != null ? extra.toGeneric() : null, task);
        if (ok) return task; else return null;
    }
    public Object uploadFile(WebCoreView core, JsonModal data, AjwxTask task) {
        return uploadFile(core.main, data, task);
    }
    public Object uploadFile(WebX5View core, JsonModal data, AjwxTask task) {
        return uploadFile(core.main, data, task);
    }
    
    /**
     * Opens the audio recording page and returns the task; returns null without audio permission.
     */
    public Object uploadVoice(CoreActivity main, JsonModal data, AjwxTask task) {
        if (!GrantPermission.checkAudio(main, true)) task = null;
        else {
            // The task is stored in shared state under the entry name, and the same name is
            // written into data. The page is given data, so it can look the task up under that
            // name.
            String entry = "audio_record";
            if (data == null) data = new JsonModal(false);
            data.put("entry", entry);
            main.setShared(entry, task);
            FixUtil.openFadePage(main.baseLayout.getWebParent(),
                AuxiAudioRecordPage.class, AudioRecordingActivity.class, null, data);
        }
        return task;
    }
    public Object uploadVoice(WebCoreView core, JsonModal data, AjwxTask task) {
        return uploadVoice(core.main, data, task);
    }
    public Object uploadVoice(WebX5View core, JsonModal data, AjwxTask task) {
        return uploadVoice(core.main, data, task);
    }
    
    /**
     * Passes selection to the front AuxiThird page and returns the task when it accepted; returns
     * null when the front view is something else.
     */
    public Object selectUser(CoreActivity main, JsonModal data, AjwxTask task) {
        View web = main.baseLayout.getFrontPort();
        boolean ok = false;
        if (web instanceof AuxiThird) {
            // A missing data argument is replaced with an empty object, because the page's
            // selectUser is called with data directly.
            if (data == null) data = new JsonModal(Boolean.valueOf(false));
            ok = ((AuxiThird) web).selectUser(data, task);
        }
        if (ok) return task; else return null;
    }
    public Object selectUser(WebCoreView core, JsonModal data, AjwxTask task) {
        return selectUser(core.main, data, task);
    }
    public Object selectUser(WebX5View core, JsonModal data, AjwxTask task) {
        return selectUser(core.main, data, task);
    }
    
    /**
     * Starts task code 9 on the front AuxiThird page after the audio permission check; data goes
     * to openTask as it is, including null.
     */
    public Object dictateVoice(CoreActivity main, JsonModal data, AjwxTask task) {
        if (!GrantPermission.checkAudio(main, true)) return null;
        View web = main.baseLayout.getFrontPort();
        boolean ok = false;
        if (web instanceof AuxiThird)
            ok = ((AuxiThird) web).openTask(9, data, task);
        if (ok) return task; else return null;
    }
    public Object dictateVoice(WebCoreView core, JsonModal data, AjwxTask task) {
        return dictateVoice(core.main, data, task);
    }
    public Object dictateVoice(WebX5View core, JsonModal data, AjwxTask task) {
        return dictateVoice(core.main, data, task);
    }
    
    /**
     * Starts task code 10 on the front AuxiThird page once camera permission is granted; returns
     * null when permission is denied, when the front view is not an AuxiThird, or when openTask
     * refuses.
     */
    public Object scanQRCode(CoreActivity main, JsonModal data, AjwxTask task) {
        if (!GrantPermission.checkCamera(main, true)) task = null;
        else {
            View web = main.baseLayout.getFrontPort();
            boolean ok = false;
            if (web instanceof AuxiThird)
                ok = ((AuxiThird) web).openTask(10, data, task);
            if (ok) return task; else return null;
        }
        return task;
    }
    public Object scanQRCode(WebCoreView core, JsonModal data, AjwxTask task) {
        return scanQRCode(core.main, data, task);
    }
    public Object scanQRCode(WebX5View core, JsonModal data, AjwxTask task) {
        return scanQRCode(core.main, data, task);
    }
    
    /**
     * Registers a chat listener on the front AuxiThird page using the chatId, entry and unread
     * fields. It replies "[1]" at once, or null when the front view is something else.
     */
    public Object addChatListener(CoreActivity main, JsonModal data, AjwxTask task) {
        String result = null;
        View web = main.baseLayout.getFrontPort();
        if (web instanceof AuxiThird) {
            ((AuxiThird) web).addChatListener(data.getString("chatId"),
                data.getString("entry"), data.optBoolean("unread"));
            result = "[1]";
        }
        return result;
    }
    public Object addChatListener(WebCoreView core, JsonModal data, AjwxTask task) {
        return addChatListener(core.main, data, task);
    }
    public Object addChatListener(WebX5View core, JsonModal data, AjwxTask task) {
        return addChatListener(core.main, data, task);
    }
    
    /**
     * Removes the chat listener registered under chatId; replies "[1]" only when the front view is
     * an AuxiThird.
     */
    public Object removeChatListener(CoreActivity main, JsonModal data, AjwxTask task) {
        String result = null;
        View web = main.baseLayout.getFrontPort();
        if (web instanceof AuxiThird) {
            ((AuxiThird) web).removeChatListener(data.getString("chatId"));
            result = "[1]";
        }
        return result;
    }
    public Object removeChatListener(WebCoreView core, JsonModal data, AjwxTask task) {
        return removeChatListener(core.main, data, task);
    }
    public Object removeChatListener(WebX5View core, JsonModal data, AjwxTask task) {
        return removeChatListener(core.main, data, task);
    }
    
    /**
     * Registers an RTC listener on the front page under sid, with the entry name; replies "[1]"
     * only when the front view is an AuxiThird.
     */
    public Object addRtcListener(CoreActivity main, JsonModal data, AjwxTask task) {
        String result = null;
        View web = main.baseLayout.getFrontPort();
        if (web instanceof AuxiThird) {
            ((AuxiThird) web).addRtcListener(data.getString("sid"), data.getString("entry"));
            result = "[1]";
        }
        return result;
    }
    public Object addRtcListener(WebCoreView core, JsonModal data, AjwxTask task) {
        return addRtcListener(core.main, data, task);
    }
    public Object addRtcListener(WebX5View core, JsonModal data, AjwxTask task) {
        return addRtcListener(core.main, data, task);
    }
    
    /**
     * Removes the RTC listener under sid; the reply follows the same rule as the add call.
     */
    public Object removeRtcListener(CoreActivity main, JsonModal data, AjwxTask task) {
        String result = null;
        View web = main.baseLayout.getFrontPort();
        if (web instanceof AuxiThird) {
            ((AuxiThird) web).removeRtcListener(data.getString("sid"));
            result = "[1]";
        }
        return result;
    }
    public Object removeRtcListener(WebCoreView core, JsonModal data, AjwxTask task) {
        return removeRtcListener(core.main, data,task);
    }
    public Object removeRtcListener(WebX5View core, JsonModal data, AjwxTask task) {
        return removeRtcListener(core.main, data, task);
    }
    
    /**
     * Emits data as a "data" event through RtcUtil and always replies "[1]".
     */
    public Object sendRtcMessage(CoreActivity main, JsonModal data, AjwxTask task) {
        RtcUtil.emit("data", data);
        return "[1]";
    }
    public Object sendRtcMessage(WebCoreView core, JsonModal data, AjwxTask task) {
        return sendRtcMessage(core.main, data, task);
    }
    public Object sendRtcMessage(WebX5View core, JsonModal data, AjwxTask task) {
        return sendRtcMessage(core.main, data, task);
    }
    
    /**
     * Starts task code 11 on the front AuxiThird page. Unlike uploadImage, the openTask result is
     * ignored, so the task is returned whenever the front view is an AuxiThird.
     */
    public Object captureScreen(CoreActivity main, JsonModal data, AjwxTask task) {
        View web = main.baseLayout.getFrontPort();
        if (web instanceof AuxiThird) ((AuxiThird) web).openTask(11, data, task);
        else task = null;
        return task;
    }
    public Object captureScreen(WebCoreView core, JsonModal data, AjwxTask task) {
        return captureScreen(core.main, data, task);
    }
    public Object captureScreen(WebX5View core, JsonModal data, AjwxTask task) {
        return captureScreen(core.main, data, task);
    }
    
    /**
     * Starts task code 12 the same way as captureScreen, with the same rule for the reply.
     */
    public Object sampleSensor(CoreActivity main, JsonModal data, AjwxTask task) {
        View web = main.baseLayout.getFrontPort();
        if (web instanceof AuxiThird) ((AuxiThird) web).openTask(12, data, task);
        else task = null;
        return task;
    }
    public Object sampleSensor(WebCoreView core, JsonModal data, AjwxTask task) {
        return sampleSensor(core.main, data, task);
    }
    public Object sampleSensor(WebX5View core, JsonModal data, AjwxTask task) {
        return sampleSensor(core.main, data, task);
    }
    
    // 日志类
    
    public Object count(WebCoreView core, JsonModal data, AjwxTask task) {
        // Passes the "event" name and the whole data object to UMUtil.count; returns null, so
        // there is no reply.
        UMUtil.count(data.getString("event"), data);
        return null;
    }
    
    public Object report(WebCoreView core, JsonModal data, AjwxTask task) {
        // Passes data to StateReport.count; returns null, so there is no reply.
        StateReport.count(data);
        return null;
    }
    
    public Object countAndReport(WebCoreView core, JsonModal data, AjwxTask task) {
        UMUtil.count(data.getString("event"), data);
        // Counts the event, then passes only the nested "state" object to StateReport, which may
        // be null when data has no "state".
        StateReport.count(data.optModal("state"));
        return null;
    }
    
    // 环境类
    
    public Object setAppEngine(WebCoreView core, JsonModal data, AjwxTask task) {
        // Without data, reports the engine state: x5, x5Error and x5Office. With data, switches
        // the X5 engine and the office viewer for each key present, and replies "[1]".
        Object result;
        if (data == null) {
            data = new JsonModal(false);
            boolean can = X5WebView.canUseX5(core.main);
            data.put("x5", can);
            int code = 0;
            // x5Error is 0 while X5 is in use. Otherwise it is chosen from the core state. For
            // example, when the core was started but canUseX5 is false, the code is 3. When the
            // core was not started, the code is 1 if X5 is not installed and 2 if it is.
            if (!X5WebView.useX5) {
                if (QbSdk.isTbsCoreInited()) {
                    if (can) code = 4; else code = 3;
                } else if (!WebX5Render.isX5Installed(core.main)) code = 1; else code = 2;
            }
            data.put("x5Error", code);
            data.put("x5Office", AuxiOfficePage.canUseX5(core.main));
            result = data;
        }
        else {
            if (data.exist("x5")) X5WebView.useX5(core.main, data.optBoolean("x5"));
            if (data.exist("x5Office")) AuxiOfficePage.useX5(core.main, data.optBoolean("x5Office"));
            result = "[1]";
        }
        return result;
    }
    
    /**
     * Deletes the old capture file so that only a new shot can land there, then opens the camera
     * on the dispatcher. The outcome arrives later as "[true]" or "[false]" through task.post.
     * When permission is denied the reply is "[false]" at once.
     */
    public Object checkCam(final WebCoreView core, JsonModal data, final AjwxTask task) {
        Object result = task;
        if (!GrantPermission.checkCamera(core.main, true)) result = "[false]";
        else {
            final String src = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_take));
            DataUtil.deleteFile(new File(src), false);
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    try {
                        // ok becomes true only when openCamera returns without throwing. It does
                        // not wait for a picture to be taken.
                        AppUtil.openCamera(core.main, CropTaskPort.REQUEST_CAMERA, src);
                        ok = true;
                    } catch (Exception ex) {
                        core.log.d("check camera error", ex);
                    }
                    task.post("[" + ok + "]");
                }
            });
        }
        return result;
    }
    
    public Object feedback(WebCoreView core, JsonModal data, AjwxTask task) {
        return feedback(core.main, data, task);
    }
    
    /**
     * Builds a plain-text feedback report: header and ids, user info, the description, links to
     * uploaded log bundles, and the release and crash logs. It writes the report to a new fb_ file
     * and mails it. The reply is "[ok,'result']", and when mailing fails the second item is the
     * text null in quotes.
     */
    public Object feedback(CoreActivity main, JsonModal data, AjwxTask task) {
        StateReport.submit();
        File workDir = new File(AssistUtil.getWorkPath(main, ""));
        if (workDir.exists()) {
            // Removes fb_ and fm_ work files older than seven days, so old reports do not build
            // up. 1000*60*60*24*7 is 604800000 ms, which still fits in an int.
            long minMillis = System.currentTimeMillis() - 1000 * 60 * 60 * 24 *7;
            File[] fa = workDir.listFiles();
            if (fa != null && fa.length > 0) for (File f : fa) {
                String n = f.getName();
                if ((n.startsWith("fb_") || n.startsWith("fm_")) && f.lastModified() <= minMillis) {
                    main.log.d("delete " + f.getName() + ": " + f.delete());
                }
            }
        }
        CoreInfo info = (CoreInfo) main.getSetting();
        // The timestamp is a 14-digit year, month, day, hour, minute, second string. It stamps the
        // header and names the report file.
        String str = String.format("%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis());
        File dst = new File(AssistUtil.getWorkPath(main, String.format("fb_%s.txt", str)));
        StringBuilder buf = new StringBuilder();
        buf.append(str).append(" / ").append(main.getPackageInfo().versionName);
        buf.append("(").append(main.getPackageInfo().versionCode).append(")\r\n");
        buf.append(info.getDid()).append("\r\n");
        buf.append(info.getAid()).append("\r\n");
        buf.append(info.getUid()).append("\r\n\r\n");
        if (info.getUserInfo() != null) {
            buf.append("------ user ------\r\n");
            buf.append(info.getUserInfo()).append("\r\n\r\n");
        }
        // The log bundle sections below run only when a description was given. Keyword patterns in
        // its text decide which bundles are zipped and uploaded.
        if (data != null) str = data.optString("description"); else str = null;
        if (LangUtil.hasLength(str)) {
            buf.append("------ description ------\r\n"); buf.append(str).append("\r\n\r\n");
            // String.matches must match the whole text, which is why every pattern is wrapped in
            // ".*"; one description can match several patterns and add several sections.
            if (str.matches(".*(上报|登录).*")) {
                // Every bundle reuses the same zip path next to the report, so each zip is
                // uploaded and its link appended before the next zipFiles call writes over it.
                File zip = new File(dst.getAbsolutePath().replace(".txt", ".zip"));
                String[] files = new String[] {
                    String.format("sdk/log/%tY-%<tm-%<td.log", System.currentTimeMillis()),
                    "log/smf_api.log" };
                String fileRoot = main.getExternalFilesDir(null).getAbsolutePath() + File.separator;
                // A bundle is uploaded only when zipFiles reports a count above zero. The upload
                // result is appended after the CDN base URL and a slash, and a null result leaves
                // the section out.
                if (AssistUtil.zipFiles(zip, fileRoot, files, "") > 0) {
                    Object obj = CdnUploadTask.upload(main, zip, "application/zip", CdnUploadTask.RETURN_URL);
                    if (obj != null) {
                        buf.append("------ koal ------\r\n");
                        buf.append(info.getCdnUrl()).append("/");
                        buf.append(obj).append("\r\n\r\n");
                    }
                }
            }
            if (str.matches(".*(上报|网络|连接|vpn|VPN).*")) {
                File zip = new File(dst.getAbsolutePath().replace(".txt", ".zip"));
                String[] files = new String[] { "vpncore.log" };
                // This bundle is read from a "logs" folder beside the external files directory,
                // not inside it.
                String fileRoot = main.getExternalFilesDir(null).getParentFile().getAbsolutePath()
                    + File.separator + "logs" + File.separator;
                if (AssistUtil.zipFiles(zip, fileRoot, files, "") > 0) {
                    Object obj = CdnUploadTask.upload(main, zip, "application/zip", CdnUploadTask.RETURN_URL);
                    if (obj != null) {
                        buf.append("------ vpn ------\r\n");
                        buf.append(info.getCdnUrl()).append("/");
                        buf.append(obj).append("\r\n\r\n");
                    }
                }
            }
            if (str.contains("加固")) {
                File zip = new File(dst.getAbsolutePath().replace(".txt", ".zip"));
                // The three sandbox log names are built from the package name and the current day
                // in two date layouts, so only today's logs can be found.
                String[] files = new String[] {
                    String.format("sandbox_%s_%tY-%<tm-%<td_%<tY%<tm%<td.xlog",
                        main.getPackageName(), System.currentTimeMillis()),
                    String.format("sandbox_%s:shellencap_multi_%tY-%<tm-%<td_%<tY%<tm%<td.xlog",
                        main.getPackageName(), System.currentTimeMillis()),
                    String.format("sandbox_%s:ues_server.shellencap_multi_%tY-%<tm-%<td_%<tY%<tm%<td.xlog",
                        main.getPackageName(), System.currentTimeMillis())
                };
                String fileRoot = main.getExternalFilesDir(null).getAbsolutePath()
                    + File.separator + "MIAP/log/sandbox" + File.separator;
                if (AssistUtil.zipFiles(zip, fileRoot, files, "") > 0) {
                    Object obj = CdnUploadTask.upload(main, zip, "application/zip", CdnUploadTask.RETURN_URL);
                    if (obj != null) {
                        buf.append("------ sandbox ------\r\n");
                        buf.append(info.getCdnUrl()).append("/");
                        buf.append(obj).append("\r\n\r\n");
                    }
                }
            }
            if (str.matches(".*(视频|通话|连线|接通|接听|video|talk).*")) {
                File zip = new File(dst.getAbsolutePath().replace(".txt", ".zip"));
                String[] files = new String[] { ".valvirex.sdk." + main.getPackageName()
                    + "/com.valvirex.sdk.log" };
                String fileRoot = main.getExternalFilesDir(null).getAbsolutePath() + File.separator;
                if (AssistUtil.zipFiles(zip, fileRoot, files, "") > 0) {
                    Object obj = CdnUploadTask.upload(main, zip, "application/zip", CdnUploadTask.RETURN_URL);
                    if (obj != null) {
                        buf.append("------ others ------\r\n");
                        buf.append(info.getCdnUrl()).append("/");
                        buf.append(obj).append("\r\n\r\n");
                    }
                }
            }
        }
        // The webrtc.txt bundle is attached whenever RtcUtil reports a WebRTC log, whether or not
        // there is a description.
        if (RtcUtil.hasWebrtcLog(main)) {
            File zip = new File(dst.getAbsolutePath().replace(".txt", ".zip"));
            String[] files = new String[] { "webrtc.txt" };
            String fileRoot = workDir + File.separator;
            if (AssistUtil.zipFiles(zip, fileRoot, files, "") > 0) {
                Object obj = CdnUploadTask.upload(main, zip, "application/zip", CdnUploadTask.RETURN_URL);
                if (obj != null) {
                    buf.append("------ webrtc ------\r\n");
                    buf.append(info.getCdnUrl()).append("/");
                    buf.append(obj).append("\r\n\r\n");
                }
            }
        }
        String src = main.getString(R.string.file_log_release);
        File releaseLog = new File(AppUtil.getFilePath(main, src));
        str = DataUtil.readText(releaseLog);
        if (LangUtil.hasLength(str)) {
            buf.append("------ ").append(releaseLog.getName()).append(" ------\r\n");
            buf.append(str).append("\r\n\r\n");
        }
        // The crash log is deleted once it has been copied into the buffer, so the same crash is
        // not sent twice; the release log is kept.
        src = main.getString(R.string.file_log_crash);
        File crashLog = new File(AppUtil.getFilePath(main, src));
        str = DataUtil.readText(crashLog);
        if (LangUtil.hasLength(str)) {
            buf.append("------ ").append(crashLog.getName()).append(" ------\r\n");
            buf.append(str).append("\r\n\r\n");
            crashLog.delete();
        }
        boolean ok = DataUtil.copyTo(buf.toString(), dst, true);
        String obj = null;
        if (ok) {
            // Mailing is tried only when the report file was written. A null result from sendMail
            // turns ok to false; any other result is trimmed before it goes into the reply.
            obj = AssistUtil.sendMail(main, main.getString(R.string.app_name) + " - 意见反馈", dst);
            if (obj == null) ok = false; else obj = obj.trim();
            main.log.d(dst.getName() + " -> " + (ok ? obj : false));
        }
        return "[" + ok + ",'" + obj + "']";
    }
    
    /**
     * Finds a uid and fetches its CDN file. The reply is ['path',true] for a cached copy,
     * ['path',false] after a download, or [null] when no uid was found or the download failed. An
     * empty description falls back to the current user's uid.
     */
    public Object checkCdn(final WebCoreView core, JsonModal data, AjwxTask task) {
        String str;
        if (data != null) str = data.optString("description"); else str = null;
        if (LangUtil.isEmpty(str)) {
            CoreInfo info = (CoreInfo) core.main.getSetting();
            str = info.getUid();
        }
        String uid = null;
        // A value shaped 8-4-4-4-12 word characters is used as the uid directly; anything else is
        // looked up in the contacts.
        if (str.matches("\\w{8}(-\\w{4}){3}-\\w{12}")) uid = str;
        else {
            CoreInfo info = (CoreInfo) core.main.getSetting();
            JsonModal perList = OrgUtil.getContacts(core.main, info);
            if (perList != null) {
                String key;
                // An 11-character value starting with '1' is matched against the mobile field, and
                // anything else against nickname. The first contact that matches gives rel_uid.
                if (str.length() == 11 && str.charAt(0) == '1') key = "mobile";
                else key = "nickname";
                for (int i = 0, len = perList.length(); i < len; ++i) {
                    // ofModal steps into contact i. The loop pops on both paths, including just
                    // before break, so the cursor is back at the list after every step.
                    perList.ofModal(i);
                    if (str.equals(perList.opt(key))) {
                        uid = perList.optString("rel_uid");
                        perList.pop();
                        break;
                    }
                    perList.pop();
                }
            }
        }
        if (uid != null) {
            // The extension defaults to "txt" both when data is missing and when it has no
            // "extension" key.
            String url = AssistUtil.getPathByCid(uid,
                data != null ? data.optString("extension", "txt") : "txt");
            core.log.d(url);
            if (CdnUploadTask.hasCachePath(core.main, url))
                return "['" + CdnUploadTask.getCachePath(core.main, url) + "',true]";
            File f = CdnDownloadTask.download(core.main, url);
            if (f != null) return "['" + f.getAbsolutePath() + "',false]";
        }
        return "[null]";
    }
    
    /**
     * Reads the board entry under key, which defaults to "fb-" plus the current uid. The value is
     * trimmed and returned inside a one-item array, or "[null]" when there is none. The remove
     * flag is passed to AssistUtil.mapBoard together with the key.
     */
    public Object mapBoard(WebCoreView core, JsonModal data, AjwxTask task) {
        String key;
        if (data != null) key = data.optString("key"); else key = null;
        if (key == null) {
            CoreInfo info = (CoreInfo) core.main.getSetting();
            key = "fb-" + info.getUid();
        }
        boolean remove;
        if (data != null) remove = data.optBoolean("remove"); else remove = false;
        String val = AssistUtil.mapBoard(core.main, key, remove);
        return val != null ? new JsonModal(new String[] { val.trim() }) : "[null]";
    }
    
    /**
     * Deletes the board entry under the same default key as mapBoard, and replies "[true]" only
     * when the response text contains "done".
     */
    public Object delBoard(WebCoreView core, JsonModal data, AjwxTask task) {
        String key;
        if (data != null) key = data.optString("key"); else key = null;
        if (key == null) {
            CoreInfo info = (CoreInfo) core.main.getSetting();
            key = "fb-" + info.getUid();
        }
        String val = AssistUtil.delBoard(core.main, key);
        return "[" + (val != null && val.contains("done")) + "]";
    }
    
    /**
     * Without text, hides the keyed progress after delay and replies "[1]". With text, shows
     * progress and returns the task, which the ProgressBuilder is given before it is shown.
     */
    public Object progress(WebCoreView core, JsonModal data, AjwxTask task) {
        Object result = task;
        String key;
        if (data != null) key = data.optString("key"); else key = null;
        String text = (data != null) ? data.optString("text") : null;
        long delay = (data != null) ? data.optLong("delay") : 0;
        if (text == null) {
            if (key != null) {
                ProgressBuilder pb = (ProgressBuilder)
                    core.main.getShared(key, true);
                if (pb != null) pb.hide(delay);
            }
            result = "[1]";
        } else{
            ProgressBuilder pb;
            if (key != null) {
                // A keyed builder is reused across calls. When one already exists its previous
                // task is cancelled before the new task is set, so only one task is tied to a key.
                pb = (ProgressBuilder) core.main.getShared(key, false);
                if (pb == null) {
                    pb = new ProgressBuilder(core.main);
                    core.main.setShared(key, pb);
                } else pb.cancelTask();
            } else pb = new ProgressBuilder(core.main);
            pb.task(task).show(text, delay);
        }
        return result;
    }
    
    /**
     * Opens a CDN file from its cache copy, downloading it first when it is missing. The reply is
     * "[1]" when the opener started, "[0]" when it threw, or "[-1]" when the download failed.
     */
    public Object openCdn(WebCoreView core, JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        String type = data.optString("type");
        File file = new File(CdnUploadTask.getCachePath(core.main, url));
        if (!file.exists()) {
            core.corePort.toast("文件正在下载", 0, 0, 0, 0);
            file = CdnDownloadTask.download(core.main, url);
            // The download runs inline, so the activity may be finishing by the time it returns;
            // the call then stops with null before touching the toast again.
            if (core.main.isFinishing()) return null;
            core.corePort.toast(null, 0, 0, 0, 0);
            if (file == null) return "[-1]";
        }
        String result;
        try {
            AppUtil.openBrowser(core.main, "file://" + file.getAbsolutePath(), type);
            result = "[1]";
        } catch (Exception ex) {
            core.log.d("open file error", ex);
            result = "[0]";
        }
        return result;
    }
    
    /**
     * Without data, replies whether a network log is active by offering it a probe line. An empty
     * url closes the network log. A url containing '#' switches to a file log, and any other url
     * opens a network log unless one already accepts lines.
     */
    public Object setNetLog(WebCoreView core, JsonModal data, AjwxTask task) {
        String result;
        if (data == null) {
            boolean ok = Logger.NET_LOG != null && Logger.NET_LOG.offer("net log");
            result = "[" + ok + "]";
        }  else {
            String url = data.optString("url");
            if (LangUtil.isEmpty(url)) {
                Logger.closeNetLog();
                result = "[1]";
            } else {
                // The '#' position is passed on to AssistUtil.openFileLog together with the url.
                final int idx = url.indexOf('#');
                if (idx != -1) {
                    CoreInfo info = (CoreInfo) core.main.getSetting();
                    info.setLogUrl(url);
                    // Debug lines are turned on before the new log opens; the url is also saved
                    // through info.setLogUrl.
                    Logger.IGNORE_DEBUG_LOG = false;
                    Logger.closeFileLog();
                    AssistUtil.openFileLog(url, idx);
                    result = "[1]";
                }
                else if (Logger.NET_LOG != null && Logger.NET_LOG.offer("... net log ...")) result = "[1]";
                else {
                    CoreInfo info = (CoreInfo) core.main.getSetting();
                    info.setLogUrl(url);
                    Logger.IGNORE_DEBUG_LOG = false;
                    Logger.openNetLog(url, 10240, false);
                    result = "[1]";
                }
            }
        }
        return result;
    }

    public Object checkGrant(final WebCoreView core, JsonModal data, AjwxTask task) {
        Object result = task;
        // Runtime permissions only exist from API 23, so older systems reply "[1]" at once.
        // Otherwise a GrantCheckTask is posted and the reply comes later through the task.
        if (Build.VERSION.SDK_INT < 23 || GrantCheckTask.isGranted(core.main)) {
            result = "[1]";
        } else {
            TaskDispatcher.post(new GrantCheckTask(core.main, task));
        }
        return result;
    }

    /**
     * Opens the app's settings screen and always replies "[1]".
     */
    public Object appSetting(WebCoreView core, JsonModal data, AjwxTask task) {
        AssistUtil.showAppSettings(core.main);
        return "[1]";
    }

    /**
     * With open true, it sets the channel's importance when a channel is given and returns the
     * boolean result, or shows the notification settings when none is given. With open false or no
     * data, it returns the channel's importance or whether notifications are on at all. The value
     * is wrapped in brackets.
     */
    public Object enableNotifications(WebCoreView core, JsonModal data, AjwxTask task) {
        String channel;
        if (data != null) channel = data.optString("channel"); else channel = null;
        return "[" + (data != null && data.optBoolean("open") ?
            (channel != null ? Boolean.valueOf(AssistUtil.setNotificationImportance(core.main, channel))
            : AssistUtil.showNotificationsEnabled(core.main)): (channel != null ?
            AssistUtil.getNotificationImportance(core.main, channel)
            :AssistUtil.areNotificationsEnabled(core.main))) + "]";
    }

    /**
     * Replies "[enabled,importance]". importance is read only when brand is 0, equals the device's
     * brand code, or is 2 on a device with brand code 10; any other brand gives -1. data must not
     * be null here.
     */
    public Object enableNotifications2(WebCoreView core, JsonModal data, AjwxTask task) {
        String channel = data.optString("channel");
        int brand = data.optInt("brand");
        int importance;
        if (brand == 0) importance = AssistUtil.getNotificationImportance(core.main, channel);
        else if (brand == AppUtil.getBrandCode())
            importance = AssistUtil.getNotificationImportance(core.main, channel);
        else if (brand == 2 && 10 == AppUtil.getBrandCode())
            importance = AssistUtil.getNotificationImportance(core.main, channel);
        else importance = -1;
        return "[" + AssistUtil.areNotificationsEnabled(core.main) + "," + importance + "]";
    }

    // 系统类

    public Object theme(WebCoreView core, JsonModal data, AjwxTask task) {
        // Without data, replies "[theme]". With a new theme, stores it, resets both title colours
        // and persists it.
        String result = null;
        CoreInfo info = (CoreInfo) core.main.getSetting();
        if (data == null) result = "[" + info.getTheme() + "]";
        else {
            int theme = data.optInt("theme");
            if (theme != info.getTheme()) {
                // The old title background is read before the reset because the reply depends on
                // it.
                int titleBackground = info.getTitleBackground();
                info.setTheme(theme);
                info.setTitleBackground(0);
                info.setTitleForeground(0);

                core.main.getMainEdit().putInt("theme", theme).commit();
                // The reply is "[1]" except in two cases: the new theme is 1 and the old title
                // background was 0, or the new theme is 0, the old background was 0 and no user
                // theme exists. In those cases, and when the theme did not change, the reply is
                // null.
                if ((theme != 1 || titleBackground != 0)
                    && (theme != 0 || titleBackground != 0 || MainRootRender.hasUserTheme(info.getUserApps())))
                    result = "[1]";
            }
        }
        return result;
    }
    
    public Object manageOfflineMap(WebCoreView core, final JsonModal data, AjwxTask task) {
        // Replies "[1]" when MapClient.manageOffline returns true and null otherwise.
        return MapClient.manageOffline(core.main) ? "[1]" : null;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public Object viewDownloads(WebCoreView core, JsonModal data, AjwxTask task) {
        // Opens the system downloads list. If that intent fails, it tries the downloads provider's
        // DownloadActivity by explicit class name. It replies null only when both fail.
        String result;
        try {
            Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            core.main.startActivity(intent);
            result = "[1]";
        } catch (Exception ex) {
            core.log.d("open error", ex);
            try {
                String pkg = "com.android.providers.downloads";
                Intent intent = new Intent();
                intent.setClassName(pkg, pkg + ".ui.DownloadActivity");
                core.main.startActivity(intent);
                result = "[1]";
            } catch (Exception e) {
                core.log.d("open error", e);
                result = null;
            }
        }
        return result;
    }
    
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public Object saveBase64(WebCoreView core, JsonModal data, AjwxTask task) {
        // Decodes a base64 data URL and saves it as a public file. With storage permission denied,
        // or with no ";base64," marker, the reply is null.
        String result;
        if (!GrantPermission.checkStorage(core.main, true)) result = null;
        else {
            String text = data.optString("text");
            int idx = text.indexOf(";base64,");
            if (idx == -1) result = null;
            else {
                // Index 5 skips the "data:" prefix and idx + 8 skips ";base64,". For example,
                // "data:image/png;base64,AAAA" gives mime image/png and the payload AAAA.
                String mime = text.substring(5, idx); // image/jpeg
                byte[] ba = Base64.decode(text.substring(idx + 8), Base64.DEFAULT);
                String title = data.optString("title");
                String desc = data.optString("desc");
                String dirType = data.optString("dirType");
                String subPath = data.optString("subPath");
                if (subPath == null) {
                    // Without subPath the file is named by timestamp, plus an extension from the
                    // mime type when one is known, such as ".png"; an unknown type gives a name
                    // with no extension.
                    String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                    if (ext == null) ext = ""; else ext = "." + ext;
                    subPath = String.format("%tY%<tm%<td%<tH%<tM%<tS%s",
                        System.currentTimeMillis(), ext);
                }
                // On API 29 with the app's public-storage locations set, the bytes go through
                // ExternalFileHelper.createDocument, and dirType, title and desc are not used.
                if (AppUtil.externalPath != null && AppUtil.uriOfPublic != null
                    && Build.VERSION.SDK_INT == 29) {
                    result = ExternalFileHelper.createDocument(core.main, subPath, ba) != null ? "[1]" : null;
                } else {
                    if (dirType == null) dirType = Environment.DIRECTORY_DOWNLOADS;
                    if (title == null) title = subPath;
                    // Title defaults to the file name and desc to the size in readable units; both
                    // are passed to the download registration below.
                    if (desc == null) desc = AssistUtil.toByteUnit(ba.length);
                    // Set up the destination directory
                    File file = Environment.getExternalStoragePublicDirectory(dirType);
                    // These throws are not caught here, so a public directory that is missing, or
                    // is a file, or cannot be created makes the whole call fail with an exception.
                    if (file == null) throw new IllegalStateException(
                        "Failed to get external storage public directory");
                    if (file.exists()) {
                        if (!file.isDirectory()) {
                            throw new IllegalStateException(
                                file.getAbsolutePath() + " already exists and is not" + " a directory");
                        }
                    } else if (!file.mkdirs()) {
                        throw new IllegalStateException(
                            "Unable to create directory: " + file.getAbsolutePath());
                    }
                    String path = file.getAbsolutePath() + File.separatorChar + subPath;
                    // Both checks must pass before writing. The public directory must lie under
                    // external storage, and the target must lie under that directory, so a subPath
                    // such as "../x" is refused and the reply is null.
                    boolean ok = isInside(Environment.getExternalStorageDirectory(), file)
                        && isInside(file, new File(path))
                        && DataUtil.copyTo(ba, new File(path), false);
                    if (!ok) result = null; else {
                        DownloadManager downloadManager = (DownloadManager)
                            core.main.getSystemService(Context.DOWNLOAD_SERVICE);
                        // The written file is registered with DownloadManager as a completed
                        // download with its mime type and length.
                        downloadManager.addCompletedDownload(title, desc,
                            true, mime, path, ba.length, true);
                        result = "[1]";
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Tells whether target lies strictly below base, comparing canonical paths so that ".." parts
     * and symlinks are resolved first. A separator is added to base so that "/a/bc" does not count
     * as inside "/a/b", and base itself is not inside itself. A null argument or an IOException
     * gives false.
     */
    private static boolean isInside(File base, File target) {
        if (base == null || target == null) return false;
        try {
            String root = base.getCanonicalPath();
            if (!root.endsWith(File.separator)) root += File.separator;
            return target.getCanonicalPath().startsWith(root);
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Opens the video url through X5WebView in landscape or portrait. The method returns nothing,
     * so there is no reply value.
     */
    public void openVideo(WebCoreView core, JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        boolean landscape = data.optBoolean("landscape");
        X5WebView.openVideo(core.main, url, landscape);
    }
    
    /**
     * Sends a "regeo" request with lat and lon. It returns an address object whose title falls
     * back to "longitude,latitude" when the request fails, when status is not 0, or when there is
     * no "result" node.
     */
    public Object regeo(CoreActivity main, JsonModal data, AjwxTask task) {
        String token = "YOUR_ACCESS_TOKEN";
        String[] headers = token != null ? new String[] {
            "x-access-token", token
        } : null;
        JsonModal result = main.getMainHttp().reqModal("regeo", null, new String[] {
            "lat", data.optString("latitude"), "lon", data.optString("longitude")
        }, headers);
        JsonModal m = new JsonModal(false);
        if (result == null || result.optInt("status") != 0 || result.asModal("result") == null) {
            m.put("title", new StringBuilder().append(data.opt("longitude")).append(",").append(data.opt("latitude")));
        } else {
            // Once asModal has stepped into "result", formatted_address is read from that node.
            // When "addressComponent" is present, the fields inside it are read and a non-blank
            // poi replaces the title.
            m.put("title", result.opt("formatted_address"));
            if (result.asModal("addressComponent") != null) {
                String poi = result.optString("poi");
                if (LangUtil.hasText(poi)) m.put("title", poi);
                m.put("street", result.opt("road"));
                m.put("ad", result.opt("county"));
                m.put("adCode", result.opt("county_code"));
                m.put("city", result.opt("city"));
                m.put("cityCode", result.opt("city_code"));
                m.put("province", result.opt("province"));
                // The two pops match the two asModal calls; the inner pop runs only when
                // addressComponent was entered.
                result.pop();
            }
            result.pop();
        }
        return m.toGeneric();
    }
    
    /**
     * Searches places near "location" when that key is present, and by keyword otherwise, sending
     * every data field as a param. It returns an array of place objects, or null unless status is
     * 1 and a "pois" list exists. Note that this status check uses 1, while regeo uses 0.
     */
    public Object poi(CoreActivity main, JsonModal data, AjwxTask task) {
        String token = "YOUR_ACCESS_TOKEN";
        String[] headers = token != null ? new String[] {
            "x-access-token", token
        } : null;
        String[] params = LangUtil.toParams(data.toGeneric());
        JsonModal result = main.getMainHttp().reqModal(data.exist("location") ?
            "poi.around" : "poi.keyword", null, params, headers);
        JsonModal m = null;
        if (result != null && result.optInt("status") == 1 && result.asModal("pois") != null) {
            m = new JsonModal(true);
            for (int i = 0; i < result.length(); ++i) {
                result.ofModal(i);
                // location is "longitude,latitude", so the first part is the longitude. For
                // example, "116.3,39.9" gives lng 116.3 and lat 39.9.
                String[] location = result.optString("location").split(",");
                double lng = Double.parseDouble(location[0]);
                double lat = Double.parseDouble(location[1]);
                // push(false) appends a new object to the output array and steps into it; the pop
                // below steps back out before the next place.
                m.push(false);
                m.put("title", result.opt("name"));
                m.put("street", result.opt("address"));
                m.put("ad", result.opt("adname"));
                m.put("adCode", result.opt("adcode"));
                m.put("city", result.opt("cityname"));
                m.put("cityCode", result.opt("citycode"));
                m.put("province", result.opt("pname"));
                m.put("provinceCode", result.opt("pcode"));
                m.put("latitude", lat);
                m.put("longitude", lng);
                m.pop();
                result.pop();
            }
        }
        return m;
    }
    
    /**
     * Passes latitude, longitude and zoom to the view when it is a MapView and replies "[1]"; any
     * other view gets null.
     */
    public Object onMapMove(WebCoreView core, JsonModal data, AjwxTask task) {
        String result;
        if (core instanceof MapView) {
            ((MapView) core).onMove(data.optDouble("latitude"),
                data.optDouble("longitude"), data.optInt("zoom"));
            result = "[1]";
        } else result = null;
        return result;
    }
    
    public Object keepScreen(WebCoreView core, JsonModal data, AjwxTask task) {
        // No data, or a missing "on" flag, turns screen keep-on off.
        core.setKeepScreenOn(data != null && data.optBoolean("on"));
        return "[1]";
    }
    
    /**
     * Removes an inner web widget and its element in the parent page, and replies "[id]"; null
     * when the view is not an AuxiWebInnerView or no id can be found.
     */
    public Object removeWidget(WebCoreView core, JsonModal data, AjwxTask task) {
        if (core instanceof AuxiWebInnerView) {
            int id = -1;
            if (core.getTag() instanceof String) {
                // The id is the tag with its leading non-digits stripped, so a tag "wdg3" gives 3.
                // A view with no String tag that is the parent's inner body gets id 0.
                id = Integer.parseInt(core.getTag().toString().replaceAll("^\\D+", ""));
            } else if (core.parent.innerBody == core) {
                id = 0;
            }
            if (id != -1) {
                // The script runs in the parent view and removes the element whose id is "wdg"
                // plus the number; the view itself is then detached.
                core.parent.postJavascript("console.warn('remove widget: " + id + "');"
                    + "!function(){var e=document.getElementById('wdg" + id +"');"
                    + "if(e)e.remove();}();");
                ((AuxiWebInnerView) core).removeFromParent();
                return "[" + id + "]";
            }
        }
        return null;
    }
    
    /**
     * Reports every H.264 encoder and decoder the device lists, along with device info and the RTC
     * and mux settings, as one object.
     */
    public Object dumpH264(WebCoreView core, JsonModal data, AjwxTask task) {
        JsonModal result = new JsonModal(false);
        JsonModal encoderList = new JsonModal(true);
        JsonModal decoderList = new JsonModal(true);
        result.put("encoder", encoderList);
        result.put("decoder", decoderList);
        result.put("brand", Build.BRAND + "(" + Build.MANUFACTURER + ")");
        result.put("model", Build.MODEL);
        result.put("os", Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")");
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            for (String type : info.getSupportedTypes()) {
                if (!type.equals("video/avc")) continue;
                JsonModal out;
                // push(false) adds a codec object to the matching list and steps into it, so the
                // following puts go into that codec entry.
                if (info.isEncoder()) out = encoderList.push(false);
                else out = decoderList.push(false);
                out.put("name", info.getName());
                MediaCodecInfo.CodecCapabilities cc = info.getCapabilitiesForType(type);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    out.put("max", cc.getMaxSupportedInstances());
                }
                out.put("colorFormats", cc.colorFormats);
                // push opens the "profileLevels" array. Each entry is "profile+level" in hex, so
                // profile 8 with level 0x200 gives "8+200". The first pop closes the array and the
                // second closes the codec object.
                out.push("profileLevels", Boolean.valueOf(true));
                for (int j = 0; j < cc.profileLevels.length; ++j) {
                    MediaCodecInfo.CodecProfileLevel p = cc.profileLevels[j];
                    out.put(Integer.toHexString(p.profile) + "+"
                        + Integer.toHexString(p.level));
                }
                out.pop();
                out.pop();
            }
        }
        result.put("log", RtcUtil.hasWebrtcLog(core.main));
        result.put("eglEncoder", RtcUtil.isEglEncoder());
        result.put("h264Encoder", RtcUtil.getH264Encoder());
        result.put("h264Decoder", RtcUtil.getH264Decoder());
        result.put("sfu", RtcUtil.RTC_SFU);
        result.put("h264EncoderTest", core.main.getMainPref().getInt("h264_enc_abi", 0));
        result.put("h264DecoderTest", core.main.getMainPref().getInt("h264_dec_abi", 0));
        result.put("voip", RtcUtil.isVoipTrack());
        // mux defaults to -1, which has every bit set, so with no stored value all four mux flags
        // report true.
        int mux = core.main.getMainPref().getInt("mp4_mux", -1);
        result.put("muxToOne", (mux & 1) != 0);
        result.put("muxOfVideo", (mux & 2) != 0);
        result.put("muxOfRecord", (mux & 4) != 0);
        result.put("muxOfTrack", (mux & 8) != 0);
        return result;
    }
    
    /**
     * Applies only the first key found, in the order log, eglEncoder, h264Encoder, h264Decoder,
     * sfu, voip, then the four mux flags; the reply is always "[1]". data must not be null.
     */
    public Object fixH264(WebCoreView core, JsonModal data, AjwxTask task) {
        if (data.exist("log")) RtcUtil.setWebrtcLog(core.main, data.optBoolean("log"));
        else if (data.exist("eglEncoder")) RtcUtil.setEglEncoder(core.main, data.optBoolean("eglEncoder"));
        else if (data.exist("h264Encoder")) {
            String name = data.optString("h264Encoder");
            // An empty name is passed as null to the setter.
            RtcUtil.setH264Encoder(core.main, name.length() == 0 ? null : name);
        }
        else if (data.exist("h264Decoder")) {
            String name = data.optString("h264Decoder");
            RtcUtil.setH264Decoder(core.main, name.length() == 0 ? null : name);
        }
        else if (data.exist("sfu")) {
            RtcUtil.RTC_SFU = data.optBoolean("sfu");
            core.main.getMainEdit().putBoolean("rtc_sfu", RtcUtil.RTC_SFU).commit();
        }
        else if (data.exist("voip")) RtcUtil.setVoipTrack(core.main, data.optBoolean("voip"));
        else if (data.exist("muxToOne")) {
            // Each mux flag sets or clears its own bit in the stored mask and leaves the others.
            // For example, turning muxToOne off on the default -1 stores -2.
            int mux = core.main.getMainPref().getInt("mp4_mux", -1);
            if (data.optBoolean("muxToOne")) mux |= 1; else mux &= ~1;
            core.main.getMainEdit().putInt("mp4_mux", mux).commit();
        }
        else if (data.exist("muxOfVideo")) {
            int mux = core.main.getMainPref().getInt("mp4_mux", -1);
            if (data.optBoolean("muxOfVideo")) mux |= 2; else mux &= ~2;
            core.main.getMainEdit().putInt("mp4_mux", mux).commit();
        }
        else if (data.exist("muxOfRecord")) {
            int mux = core.main.getMainPref().getInt("mp4_mux", -1);
            if (data.optBoolean("muxOfRecord")) mux |= 4; else mux &= ~4;
            core.main.getMainEdit().putInt("mp4_mux", mux).commit();
        }
        else if (data.exist("muxOfTrack")) {
            int mux = core.main.getMainPref().getInt("mp4_mux", -1);
            if (data.optBoolean("muxOfTrack")) mux |= 8; else mux &= ~8;
            core.main.getMainEdit().putInt("mp4_mux", mux).commit();
        }
        return "[1]";
    }
    
    /**
     * Runs one H.264 check per requested stream and returns the task; H264Checker.Callbacks is
     * built with that count.
     */
    public Object testH264(WebCoreView core, JsonModal data, AjwxTask task) {
        int[] sizes = new int[] { 240, 320, 480, 640, 720, 1280 };
        // With data, a missing or non-positive count becomes 1. The default sizes give width and
        // height pairs 240x320, 480x640 and 720x1280 for checkers 0, 1 and 2.
        int count = data != null ? data.optInt("count") : 1;
        if (count <= 0) {
            count = 1;
        } else if (count > 3) {
            // Above 3 the size table is rebuilt with one pair per checker. The first three keep
            // their pairs, and every checker from index 3 on gets 480x640.
            int[] bigSizes = new int[count * 2];
            for (int i = 0; i < count; ++i) {
                bigSizes[i * 2] = sizes[i > 2 ? 2 : i * 2];
                bigSizes[i * 2 + 1] = sizes[i > 2 ? 3 : i * 2 + 1];
            }
            sizes = bigSizes;
        }
        int seconds = (data != null) ? data.optInt("seconds", 2) : 2;
        H264Checker.Callbacks callbacks = new H264Checker.Callbacks(task, count);
        H264Checker[] checkers = new H264Checker[count];
        // Checkers from index 3 on are made non-encoding and are handed to checker 1 as its
        // slaves. For example, count 5 gives two slaves, checkers 3 and 4.
        H264Checker[] slaves = (count > 3) ? new H264Checker[count - 3] : null;
        for (int i = 0; i < count; ++i) {
            checkers[i] = new H264Checker(core.main, callbacks, i,
                sizes[i * 2], sizes[i * 2 + 1], seconds, (i == 1) ? slaves : null);
            if (i > 2) {
                slaves[i - 3] = checkers[i];
                checkers[i].setNoEncode(true);
            }
        }
        // Start order is checker 0, then any slaves, then checkers 1 and 2. count is lowered to 3
        // so the last loop does not start the slaves again.
        TaskDispatcher.start(checkers[0]);
        if (count > 3) {
            for (int i = 3; i < count; ++i) TaskDispatcher.start(checkers[i]);
            count = 3;
        }
        for (int i = 1; i < count; ++i) TaskDispatcher.start(checkers[i]);
        return task;
    }
    
    /**
     * Without data, reports the alert flag and four permission or setting states. With data, it
     * acts on the first key found: alert and shrink fall through to "[1]". outgoing, incoming,
     * autoStart and battery reply with their own result. Data with none of these keys also gets
     * "[1]".
     */
    public Object phoneAlert(WebCoreView core, JsonModal data, AjwxTask task) {
        Object result;
        if (data == null) {
            data = new JsonModal(false);
            data.put("alert", PhoneReceiver.alert);
            data.put("shrink", AssistUtil.checkOverlay(core.main));
            data.put("outgoing", GrantPermission.isGrantedOutgoing(core.main));
            data.put("incoming", GrantPermission.isGrantedIncoming(core.main));
            data.put("battery", RtcUtil.isIgnoringBatteryOptimizations(core.main));
            result = data;
        } else {
            if (data.exist("alert")) PhoneReceiver.setAlert(core.main, data.optBoolean("alert"));
            else {
                if (data.exist("shrink")) AssistUtil.requestOverlay(core.main);
                else if (data.exist("outgoing"))
                    return "[" + GrantPermission.checkOutgoing(core.main) + "]";
                else if (data.exist("incoming"))
                    return "[" + GrantPermission.checkIncoming(core.main) + "]";
                else if (data.exist("autoStart")) return "[" + AssistUtil.showAutostart(core.main) + "]";
                else if (data.exist("battery"))
                    return "[" + RtcUtil.setIgnoringBatteryOptimizations(core.main) + "]";
            }
            result = "[1]";
        }
        return result;
    }
    
    /**
     * Calls a content provider method and copies the returned Bundle into a JsonModal; the result
     * is null when the provider returns null.
     */
    public Object callProvider(WebCoreView core, JsonModal data, AjwxTask task) {
        Uri uri = Uri.parse(data.optString("uri"));
        String method = data.optString("method");
        String arg = data.optString("arg");
        Bundle extras = null;
        // Every value under "extras" is cast to Serializable before it goes into the Bundle, so a
        // value that cannot be cast throws a ClassCastException.
        if (data.asModal("extras") != null) {
            extras = new Bundle();
            Iterator<?> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                extras.putSerializable(key, (Serializable) data.get(key));
            }
            data.pop();
        }
        Bundle result = core.main.getContentResolver().call(uri, method, arg, extras);
        JsonModal json = null;
        if (result != null) {
            json = new JsonModal(false);
            Iterator<?> iterator = result.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                json.put(key, result.get(key));
            }
        }
        return json;
    }
    
    /**
     * Replaces the four server URLs in the stored check file and in CoreInfo. The reply is "[2]"
     * when the ajax URL changed, "[1]" when it did not, and null when the file is missing or
     * cannot be written.
     */
    public Object changeServer(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String checkFile = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_main_check));
        String text = DataUtil.readText(checkFile);
        if (text != null) {
            JsonModal newData = new JsonModal(text);
            // Values are copied as read, so a key missing from data is written with whatever opt
            // returns for it.
            newData.putNotCast("ajaxUrl", data.opt("ajaxUrl"));
            newData.putNotCast("mqttUrl", data.opt("mqttUrl"));
            newData.putNotCast("rtcUrl", data.opt("rtcUrl"));
            newData.putNotCast("cdnUrl", data.opt("cdnUrl"));
            text = newData.toString();
            // CoreInfo is updated only after the file write succeeds, so memory and the file only
            // change together.
            if (DataUtil.copyTo(text, new File(checkFile), false)) {
                String oldAjax = info.getAjaxUrl();
                String newAjax = data.optString("ajaxUrl");
                info.setAjaxUrl(data.optString("ajaxUrl"));
                info.setMqttUrl(data.optString("mqttUrl"));
                info.setRtcUrl(data.optString("rtcUrl"));
                info.setCdnUrl(data.optString("cdnUrl"));
                // A new ajax URL also reloads the request map from the "reqMap" field of the saved
                // file. This compare needs getAjaxUrl to be non-null.
                if (!oldAjax.equals(newAjax)) {
                    info.parseA2Map(newData.optModal("reqMap"));
                    return "[2]";
                }
                return "[1]";
            }
        }
        return null;
    }
    
    // data:image/png;base64
    public Object saveImageToPhotosAlbum(WebCoreView core, JsonModal data, AjwxTask task) {
        // Saves a data URL or a remote file to a public folder, or passes it to AuxiZoomPage.copy
        // when dirType is absent. The reply is "[ok]" when saving to a folder and "[1]" otherwise;
        // null on denied storage or a failed fetch.
        String result;
        if (!GrantPermission.checkStorage(core.main, true)) result = null;
        else {
            boolean ok;
            int type = data.optInt("type"); // 0:image, 1:video
            String url = data.optString("url");
            File dst;
            if (url.startsWith("data:")) {
                String text = url;
                int idx = text.indexOf(";base64,");
                if (idx == -1) return null;
                String mime = text.substring(5, idx); // image/jpeg
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                // When the mime type has no known extension, the type field decides it: 1 gives
                // ".mp4" and anything else ".jpg".
                if (ext != null) ext = "." + ext; else {
                    if (type == 1) ext = ".mp4"; else ext = ".jpg";
                }
                byte[] ba = Base64.decode(text.substring(idx + 8), Base64.DEFAULT);
                // Decoded bytes always go to the same cache name "data" plus the extension, so
                // each call writes over the previous one.
                dst = new File(AssistUtil.getCachePath(core.main, "data" + ext));
                if (!DataUtil.copyTo(ba, dst, false)) return null;
            } else {
                // A remote url is fetched into its CDN cache path only when no copy is already
                // there.
                dst = new File(CdnUploadTask.getCachePathSafe(core.main, url));
                if (!dst.exists() && !core.main.getMainHttp().writeTo(url, null, null, null, dst))
                    return null;
            }
            String dirType = data.optString("dirType");
            // An absent dirType skips the public save, while an empty one means Downloads.
            if (dirType != null) {
                if (LangUtil.isEmpty(dirType)) dirType = Environment.DIRECTORY_DOWNLOADS;
                String subPath = data.optString("subPath");
                if (subPath == null) {
                    // The default name uses the cached file's extension, which MimeTypeMap gives
                    // without a dot; an empty extension leaves just the timestamp.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(dst.getName()); // with no dot
                    if (LangUtil.hasLength(ext)) ext = "." + ext;
                    subPath = String.format("%tY%<tm%<td%<tH%<tM%<tS%s",
                        System.currentTimeMillis(), ext);
                }
                if (AppUtil.externalPath != null && AppUtil.uriOfPublic != null
                    && Build.VERSION.SDK_INT == 29) {
                    // On API 29 with public locations set, Pictures and Movies use their own
                    // helpers and every other dirType is saved as a document.
                    if (Environment.DIRECTORY_PICTURES.equals(dirType)) ok =
                        ExternalFileHelper.createPicture(core.main, subPath, dst) != null;
                    else if (Environment.DIRECTORY_MOVIES.equals(dirType)) ok =
                        ExternalFileHelper.createMovie(core.main, subPath, dst) != null;
                    else ok = ExternalFileHelper.createDocument(core.main, subPath, dst) != null;

                } else {
                    File publicDir = Environment.getExternalStoragePublicDirectory(dirType);
                    File target = new File(publicDir, subPath);
                    // Uses the same two isInside checks as saveBase64 before copying, so a subPath
                    // that leaves the public directory gives "[false]".
                    ok = isInside(Environment.getExternalStorageDirectory(), publicDir)
                        && isInside(publicDir, target) && DataUtil.copyFile(dst, target);
                }
                result = "[" + ok + "]";
            } else {
                AuxiZoomPage.copy(core.main, dst, type);
                result = "[1]";
            }
        }
        return result;
    }
    
}
