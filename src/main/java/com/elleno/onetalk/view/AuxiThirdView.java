/*
 * A web view that serves page requests for native features: picking images or files, camera
 * capture, user selection, the amap page, voice input, QR scanning, screen capture, sensor
 * sampling and fullscreen custom views. A request goes through openTask or selectUser, which store
 * a numeric msg, an extra payload and a pending AjwxTask in fields, then post this Runnable to
 * TaskDispatcher so run() can launch the feature for that msg. Results come back as onMessage
 * targets such as "gallery", "file_chooser" or "cdn", or through cancel() reading values the
 * activity shares under the MSG_ keys, and postTask hands them to the pending task and clears it.
 * Page lifecycle callbacks drive an optional title progress bar and inject start and end scripts,
 * and destroy() releases sensors, chat and RTC listeners and the counter taken in onLoad.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elleno.app.CoreActivity;
import com.elleno.map.LocateSlot;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.app.ydyj.TransparentActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AuxiThird;
import com.elleno.onetalk.util.CaptureTask;
import com.elleno.onetalk.util.CdnUploadMulti;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ChatListener;
import com.elleno.onetalk.util.RtcHolder;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.SensorSample;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.pack2.VpnUtil;
import com.elleno.social.AccountUtil;
import com.elleno.social.ContactUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPost;
import com.elleno.view.EasyCustomView;
import com.elleno.view.EasyFileChooser;
import com.elleno.view.EasyGeoPermissions;
import com.elleno.view.EasyPermissionRequest;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCorePort;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebQuickView;
import com.elleno.view.WebRootWrap;

import java.io.File;

/**
 * The msg, extra and task fields form one request slot shared by run(), cancel(), onMessage and
 * the helpers; extra changes type with msg: an EasyFileChooser for 7 and 8, an EasyCustomView for
 * 201 and 202, a CaptureTask after 11, and otherwise a source for JsonModal options.
 */
public class AuxiThirdView extends WebQuickView implements AuxiThird, Runnable, TaskPort,
        CdnUploadMulti.Callback {
    public final static String MSG_AMAP = "amap";
    public final static String MSG_QR_SCANNER = "qr_scanner";
    public final static String MSG_SELECT_USER = "select_user";
    public final static String MSG_SELECT_PIC = "select_pic";
    public final static String MSG_VOICE_DICE = "voice_dict";
    public final static String MSG_LONG_CLICK = "long_click";
    public final static String MSG_ROTATE_WINDOW = "rotate_window";
    public final static String MSG_STARTED_SCRIPT = "started_script";

    /**
     * edScript is evaluated after every page finish and opScript at every page start; both are set
     * only through the MSG_STARTED_SCRIPT message.
     */
    private String edScript;
    private String opScript;
    private ProgressBar progBar;
    /**
     * When true, page titles are not pushed to the title bar; read from the "useTitle" option in
     * onLoad.
     */
    private boolean useTitle;
    /**
     * True while a fullscreen custom view is shown; it blocks a second one and makes the back key
     * hide the current one.
     */
    private boolean hasCover;
    /**
     * Request code that picks the branch in run(), cancel() and onMessage; the code uses 1 to 12,
     * 103, 106, 201 and 202.
     */
    private int msg;
    private Object extra;
    /**
     * Non-null means a request is pending, and openTask and selectUser refuse new ones until
     * postTask clears it.
     */
    private AjwxTask task;
    /**
     * Created on the first addRtcListener call and removed from RtcUtil in destroy.
     */
    private RtcHolder rtcHolder;
    /**
     * Created on the first sampleSensor call that names sensors; stopped on reset or in destroy.
     */
    private SensorSample sensors;

    public AuxiThirdView(Context context) {
        super(context);
    }
    public AuxiThirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AuxiThirdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Three layers: a background, a secondary progress layer and a progress layer, with the last
     * two being the same ClipDrawable object that clips horizontally from the left.
     */
    private static void setColors(ProgressBar progressBar, int backgroundColor, int progressColor) {
        ClipDrawable bgClipDrawable = new ClipDrawable(new ColorDrawable(backgroundColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // Level 10000 is the ClipDrawable maximum, so the background layer always shows at full
        // width whatever the progress is.
        bgClipDrawable.setLevel(10000);
        ClipDrawable progressClip = new ClipDrawable(new ColorDrawable(progressColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable progressDrawables[] = { bgClipDrawable, progressClip, progressClip };
        LayerDrawable progressLayerDrawable = new LayerDrawable(progressDrawables);
        progressLayerDrawable.setId(0, android.R.id.background);
        progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
        progressLayerDrawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(progressLayerDrawable);
    }

    //add progress bar on title
    public static ProgressBar addProgressBar(CoreActivity main) {
        // The first child of the base layout is taken as the title bar container that receives the
        // horizontal bar.
        ViewGroup tw = (ViewGroup) main.baseLayout.getChildAt(0);
        ProgressBar pb = null;
        // The bar is added only when that child exists, is not itself an AuxiThird view and the
        // activity is not MainActivity; otherwise only the title color is set and null is
        // returned, so callers must null-check the result.
        if ((tw != null) && !(tw instanceof AuxiThird) && !(main instanceof MainActivity)) {
            AppUtil.loadTrimLayout(main, R.layout.prog_horizontal, tw);
            pb = tw.findViewById(R.id.progress_horizontal);
            int bgColor = 0xff145b93;
            int pgColor = 0xffffffff;
            // A result of 0 gives a white bar on the dark blue background; any other result gives
            // a dark blue bar on light gray.
            if (MainRootRender.isTitleLight(main) == 0) {
                setColors(pb, bgColor, pgColor);
            }
            else {
                setColors(pb, 0xffeeeeee, bgColor);
            }
            // With a maximum of 100, the value passed to setProgress in onProgress is read on a 0
            // to 100 scale.
            pb.setMax(100);
        } else MainRootRender.setTitleColor(main);
        return pb;
    }

    /**
     * True only for a separate view that is neither this view, a web view nor its wrapper, and
     * only outside MainActivity; callers cast the view to AuxiPost after this check.
     */
    private boolean isTitleBar(View view) {
        return view != this && !(view instanceof WebCoreView) && !(view instanceof WebRootWrap) && !(main instanceof MainActivity);
    }
    /**
     * Only targets starting with "$b" are forwarded, and only when the parent is an AuxiPost; true
     * tells onMessage to stop. The target must be non-null because startsWith is called on it.
     */
    public static boolean onHome(View view, String data, String target) {
        if (target.startsWith("$b")) {
            View v = (View) view.getParent();
            if (v != null && (v instanceof AuxiPost)) {
                ((AuxiPost) v).onMessage(v, data, target);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onLoad(String url, boolean clear, boolean hasScroll, boolean hasQuick,
                       WebCoreView parent, WebCorePort corePort, WebCoreData coreData,
                       JsonModal extra)
    {
        // With no options, useTitle keeps its value and no progress bar is made; "prog_bar"
        // defaults to true, so a bar is added unless it is turned off.
        if (extra != null) {
            useTitle = extra.optBoolean("useTitle");
            if (extra.optBoolean("prog_bar", true)) {
                progBar = addProgressBar(main);
            }
        }
        super.onLoad(url, clear, hasScroll, hasQuick, parent, corePort, coreData, extra);
        // Paired with VpnUtil.recycleCounter in destroy, so each loaded view adds one to the
        // counter and releases it once.
        VpnUtil.increaseCounter(main);
    }
    private void customize() {
        // Writes the engine SDK number to the page console through a javascript: URL; it logs 0
        // when there is no corePort.
        String script = String.format("javascript:console.warn('[onetalk] - webview engine: %d')",
                corePort != null ? corePort.getSdk() : 0);
        loadUrl(script);
    }
    @Override
    public void onStarted() {
        super.onStarted();
        // Shows the bar again at each page start because onFinished hides it.
        if (progBar != null && progBar.getVisibility() != View.VISIBLE) {
            progBar.setVisibility(View.VISIBLE);
        }
        if (opScript != null) {
            evalJavascript(opScript);
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        if (progBar != null && progBar.getVisibility() == View.VISIBLE) {
            progBar.setVisibility(View.GONE);
        }
        // The end script runs after every finished page, not just the first one.
        if (edScript != null) {
            evalJavascript(edScript);
        }
    }

    @Override
    public void onProgress(int progress) {
        super.onProgress(progress);
        if (progBar != null) {
            progBar.setProgress(progress);
        }
    }

    private boolean isIgnoredTitle(String title) {
        // ignored title: the same as the home url
        if ("APP".equals(title) || title.equals(homeUrl)) return true;

        // ignored title: the home url without its scheme starts with it
        boolean ignored = false;
        int idx = homeUrl.indexOf("://");
        if (idx != -1) {
            ignored = homeUrl.startsWith(title, idx + 3);
        }
        return ignored;
    }
    @Override
    public void onLoaded() {
        if (main instanceof TaskActivity) {
            new AdjustResize(main).fitClipboard(true);
        }

        // Clears the size-change and long-click state kept by the parent class so each new page
        // starts fresh.
        sizeChangedFlag = false;
        longClickFlag = 0;
        if (main.baseLayout != null) {
            // The view behind the web port is treated as the title bar when isTitleBar accepts it.
            View view = main.baseLayout.getBehindPort();
            if (!useTitle) {
                String title = getTitle();
                // The page title is sent as data with a null target; empty titles, "APP" and
                // titles matching the home URL are skipped.
                if (isTitleBar(view) && LangUtil.hasLength(title) && !isIgnoredTitle(title)) {
                    ((AuxiPost) view).onMessage(view, title, null);
                }
            }
            // Tells the title bar to register a long click, which comes back as the MSG_LONG_CLICK
            // target and opens showPageInfo.
            if (isTitleBar(view)) {
                ((AuxiPost) view).onMessage(view, MSG_LONG_CLICK, "long");
            }
        }
        // The engine log is written before super.onLoaded runs.
        customize();
        super.onLoaded();
    }

    @Override
    public boolean onQuickGesture(int swipe) {
        // Swipe gestures are turned off inside MainActivity.
        if (main instanceof MainActivity) return false;
        return super.onQuickGesture(swipe);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // A null target skips all local handling and goes straight to the parent class.
        if (target != null)
        {
            // Inside MainActivity, "$b" targets are handed to the parent AuxiPost and go no
            // further.
            if (main instanceof MainActivity && onHome(this, data, target)) return;

            // Gallery and camera results: with a pending task, empty data posts null, msg 6 data
            // is split on tabs into several paths, and any other data is uploaded as one path.
            // With no task, msg 8 fills the file chooser and msg 11 feeds the CaptureTask. Each
            // branch returns, so the parent class never sees these targets.
            if ("gallery".equals(target) || "camera".equals(target)) {
                if (this.task != null) {
                    if (LangUtil.isEmpty(data)) postTask(null);
                    else if (msg == 6) upload(data.split("\t"));
                    else upload(data);
                    // Clears extra on every branch, including postTask(null), where upload did not
                    // consume it.
                    extra = null;
                    return;
                } else if (msg == 8 && extra != null) {
                    setFileResult(data);
                    return;
                } else if (msg == 11 && extra != null) {
                    if (extra instanceof CaptureTask) ((CaptureTask) extra).post(data);
                    extra = null;
                    return;
                } else {
                    return;
                }
            } else if ("file_chooser".equals(target)) {
                if (this.task != null) {
                    if (LangUtil.isEmpty(data)) postTask(null);
                    else upload(data);
                    extra = null;
                    return;
                } else if (msg == 7 && extra != null) {
                    setFileResult(data);
                    return;
                } else {
                    return;
                }
            } else if ("cdn".equals(target)) {
                if (this.task != null) {
                    if (LangUtil.isEmpty(data)) data = "{}";
                    postTask(data);
                }
                return;
            } else if (MSG_AMAP.equals(target) || MSG_QR_SCANNER.equals(target)) {
                cancel();
                return;
            } else if (MSG_SELECT_PIC.equals(target)) {
                // data is the index of the chosen menu button; text that is not a number makes
                // parseInt throw NumberFormatException.
                selectPic(Integer.parseInt(data));
                return;
            } else if (MSG_LONG_CLICK.equals(target)) {
                showPageInfo(data);
                return;
            } else if (MSG_ROTATE_WINDOW.equals(target)) {
                // Runs the static rotateWindow later on the dispatcher, through reflection, with
                // the activity and the raw JSON text.
                TaskDispatcher.post(new TaskReflex(this.getClass(), "rotateWindow", new Class[] {CoreActivity.class, String.class}, new Object[] {main, data}));
                return;
            } else if (MSG_STARTED_SCRIPT.equals(target)) {
                // Non-null data replaces only the end script and keeps the start script; null
                // loads both from AssistUtil. This branch does not return, so the parent class
                // sees the message too.
                if (data != null) edScript = data;
                else {
                    opScript = AssistUtil.getConsoleOpScript(main);
                    edScript = AssistUtil.getConsoleEdScript(main);
                }
            }
        }
        super.onMessage(view, data, target);
    }
    @Override
    public boolean justCountHit() {
        return false;
    }
    @Override
    public boolean checkAllLink() {
        return true;
    }

    @Override
    public boolean onChooseFile(EasyFileChooser fileChooser) {
        // An accept type starting with "image" uses msg 8, the album or camera menu; anything
        // else, including an empty accept, uses msg 7, the plain file chooser. No task is passed,
        // so the result returns through extra.
        if (LangUtil.hasLength(fileChooser.accept) && fileChooser.accept.startsWith("image")) {
            openTask(8, fileChooser, null);
        }
        else {
            openTask(7, fileChooser, null);
        }
        return true;
    }

    @Override
    public boolean onShowCustomView(EasyCustomView customView) {
        // Only one cover at a time; a second request, or a missing base layout, dismisses the new
        // view right away through its callback.
        if (!hasCover && main.baseLayout != null) {
            customView.view.setBackgroundColor(Color.BLACK);
            hasCover = true;
            // The custom view is stored in extra and added to the layout in run() under msg 201.
            openTask(201, customView, null);
        }
        else {
            customView.callback.onCustomViewHidden();
        }
        return true;
    }
    @Override
    public boolean onHideCustomView() {
        if (hasCover) {
            hasCover = false;
            // Hiding needs extra to still hold the EasyCustomView from msg 201; run() under msg
            // 202 removes it and fires the callback.
            if (main.baseLayout != null && extra != null) {
                openTask(202, extra, null);
            }
        }
        return true;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While a custom view covers the page, Back hides it instead of going to the parent class.
        if (keyCode == KeyEvent.KEYCODE_BACK && hasCover) {
            return onHideCustomView();
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        // Titles arriving before the first load finishes are left to onLoaded; later ones are
        // posted toward the title bar with the "$b" target.
        if (isLoaded && !useTitle && title != null && !isIgnoredTitle(title) && main.baseLayout != null) {
            View view = main.baseLayout.getBehindPort();
            if (isTitleBar(view)) this.postRecursive(title, "$b");
        }
    }

    @Override
    public boolean onShowGeoPermission(final EasyGeoPermissions geoPermissions) {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Location is allowed only for the positive button, and the choice is not kept for
                // later requests (retain is false).
                geoPermissions.callback.invoke(geoPermissions.origin, which == DialogInterface.BUTTON_POSITIVE, false);
            }
        };
        AssistUtil.buildDialog(main)
                .setTitle(geoPermissions.origin).setMessage("请求获取您的位置")
                .setNegativeButton("取消", l)
                .setPositiveButton("允许", l).show();
        return true;
    }

    @Override
    public boolean onPermissionRequest(final EasyPermissionRequest request) {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than the positive one denies the camera or microphone request.
                if (which == DialogInterface.BUTTON_POSITIVE) request.grant();
                else request.deny();
            }
        };
        AssistUtil.buildDialog(main)
                .setTitle(request.request.getOrigin().toString()).setMessage("请求使用摄像头或麦克风")
                .setNegativeButton("取消", l)
                .setPositiveButton("允许", l).show();
        return true;
    }

    private void setFileResult(String data) {
        EasyFileChooser fileChooser = (EasyFileChooser) extra;
        if (LangUtil.isEmpty(data)) {
            fileChooser.onReceiveValue(null);
        } else {
            Uri uri = Uri.parse("file://" + data);
            fileChooser.onReceiveValue(uri);
        }
        extra = null;
    }

    /**
     * text is JSON with optional "titleBar" and "statusBar" flags. titleBar true pushes the front
     * port down by the height of the behind port if its top margin is 0, and false removes the
     * margin. statusBar true leaves fullscreen and turns tint on, and false does the reverse. The
     * fullscreen flag is changed only when it differs from the request.
     */
    public static void rotateWindow(CoreActivity main, String text) {
        if (text != null) {
            JsonModal data = new JsonModal(text);
            if (data.exist("titleBar")) {
                View view = main.baseLayout.getFrontPort();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (data.optBoolean("titleBar")) {
                    if (lp.topMargin == 0) {
                        View prev = main.baseLayout.getBehindPort();
                        lp.topMargin = prev.getHeight();
                        view.setLayoutParams(lp);
                    }
                }
                else if (lp.topMargin > 0) {
                    lp.topMargin = 0;
                    view.setLayoutParams(lp);
                }
            }
            if (data.exist("statusBar")) {
                WindowManager.LayoutParams params = main.getWindow().getAttributes();
                if (data.optBoolean("statusBar")) {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                        params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        main.getWindow().setAttributes(params);
                        main.baseLayout.setTintEnabled(true);
                        // Stores the tint state in the activity intent and applies the fit layout
                        // params again after the change.
                        main.getIntent().putExtra("extra_tint", true);
                        main.baseLayout.setLayoutParams(main.getFitsLayoutParams());
                    }
                }
                else {
                    if ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        main.getWindow().setAttributes(params);
                        main.baseLayout.setTintEnabled(false);
                        main.getIntent().putExtra("extra_tint", false);
                        main.baseLayout.setLayoutParams(main.getFitsLayoutParams());
                    }
                }
            }
        }
        // Runs even when text is null: landscape switches to portrait, and any other requested
        // orientation, including unspecified, switches to landscape.
        int orientation = main.getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    private void setFullScreen(boolean flag) {
        // Fullscreen always goes with landscape and leaving it with portrait; only the
        // FLAG_FULLSCREEN bit of the window flags changes.
        main.setRequestedOrientation(flag ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams params = main.getWindow().getAttributes();
        if (flag) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        main.getWindow().setAttributes(params);
    }
    private void toast(int text) {
        // Shows a string resource through corePort with all four extra arguments set to 0.
        corePort.toast(main.getString(text), 0, 0, 0, 0);
    }
    private void toast(int text, Object... formatArgs) {
        corePort.toast(main.getString(text, formatArgs), 0, 0, 0, 0);
    }

    private void showPageInfo(String title) {
        // EventReflex calls onPageInfoClick with the title and the button clicked, so all three
        // buttons share one handler.
        EventReflex ef = new EventReflex(this, "onPageInfoClick", String.class, title);
        AssistUtil.buildDialog(main)
                .setTitle(title).setMessage(getUrl())
                .setNeutralButton("刷新", ef)
                .setNegativeButton("取消", ef)
                .setPositiveButton("分享", ef).show();
    }
    public void onPageInfoClick(String title, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Shares the text "【title】 - url" through corePort.
                corePort.sendTo("【" + title + "】 - " + getUrl(), 0, "分享到");
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Reloads the page and resets the inherited hasSublayer flag.
                reload();
                hasSublayer = false;
                break;
        }
    }

    private void openAmap() {
        // Registers this view as the activity's task port before opening the page.
        if (main instanceof TaskActivity) {
            ((TaskActivity) main).setTaskPort(this);
        }
        JsonModal jsonModal;
        // Options in extra are used once and then cleared; "entry" is set to "amap", the same key
        // cancel() reads for msg 1.
        if (extra != null) {
            jsonModal = new JsonModal(extra);
            extra = null;
        } else jsonModal = new JsonModal(false);
        jsonModal.put("entry", "amap");
        FixUtil.openAmap(this, "选择位置", jsonModal);
    }
    private void selectUser() {
        if (main instanceof TaskActivity) {
            ((TaskActivity) main).setTaskPort(this);
        }
        // Builds {url, intent, extra: {key, text, head: {entry, button}}}; push opens a nested
        // object and each pop steps back out, so the two pops return to the root.
        CoreInfo info = (CoreInfo) main.getSetting();
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("url", info.getAbsUrlWithHome("select-user-a.html"));
        jsonModal.put("intent", "AuxiActivity");
        jsonModal.push("extra", false);
        jsonModal.push("head", false);
        jsonModal.put("key", "AuxiTitleBarT2");
        // A title taken from the request in selectUser(JsonModal, AjwxTask) replaces the default
        // header text.
        if (extra != null) {
            jsonModal.put("text", extra);
            extra = null;
        } else {
            jsonModal.put("text", "选择好友");
        }
        jsonModal.put("entry", "onClickHead");
        jsonModal.put("button", "home_edit3");
        jsonModal.pop();
        jsonModal.pop();
        AjwxUtil.runAjwxTask(this, "open", jsonModal, null);
    }
    private void selectPic() {
        JsonModal data = new JsonModal(false);
        // The entry equals the MSG_SELECT_PIC target that onMessage turns into a call to
        // selectPic(int).
        data.put("entry", MSG_SELECT_PIC);
        data.push("buttons", true);
        data.put("相册");
        data.put("拍照");
        data.pop();
        data.put("type", "$t");
        data.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }
    private void selectPic(int which) {
        // The menu layout is removed before the chosen action starts.
        closeTop();
        // 0 opens the album and 1 the camera; in TaskActivity the result arrives as a "gallery" or
        // "camera" message, and elsewhere through AuxiTaskPage and getFileTask. Any other index
        // answers the chooser with null.
        switch (which) {
            case 0:
                if (main instanceof TaskActivity) {
                    ChatGallery.matisse(main, 1);
                } else {
                    AuxiTaskPage.open(this, 2, null, getFileTask());
                }
                break;
            case 1:
                if (main instanceof TaskActivity) {
                    File dst = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    // Stops when the public pictures directory neither exists nor can be created.
                    if (!dst.exists() && !dst.mkdirs()) return;
                    // The name follows IMG_yyyyMMdd_HHmmss.jpg, built from the current time
                    // through the %t conversions that reuse one argument with %<.
                    File dst1 = new File(String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg", dst.getAbsolutePath(), System.currentTimeMillis()));
                    ChatCamera.launch(main, dst1.getAbsolutePath());
                } else {
                    AuxiTaskPage.open(this, 4, null, getFileTask());
                }
                break;
            default:
                setFileResult(null);
                break;
        }
    }
    private void closeTop() {
        // remove -1 on the "$t" layout is the request that closes the top layout opened by
        // selectPic.
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("remove", -1);
        AjwxUtil.runAjwxTask(this, "layout", data, null);
    }

    private void openVoiceDict() {
        JsonModal predictData;
        if (extra != null) {
            predictData = new JsonModal(extra);
            extra = null;
            // Any of the beginCall, resultCall or endCall options lays out the audio input view in
            // place and finishes the task at once with null, so no page opens.
            if (predictData.optBoolean("beginCall") || predictData.optBoolean("resultCall") || predictData.optBoolean("endCall")) {
                AuxiAudioInputView.layout(main, predictData);
                postTask(null);
                return;
            }
        }
        else predictData = new JsonModal(false);

        if (main instanceof TaskActivity) ((TaskActivity)main).setTaskPort(this);
        predictData.put("entry", MSG_VOICE_DICE);
        // "entry" uses the MSG_VOICE_DICE key, which cancel() reads under msg 9 and wraps as
        // {"text": ...}.
        predictData.put("shared", true);
        FixUtil.openFadePage(this, AuxiAudioInputPage.class, TransparentActivity.class, null, predictData);
    }

    private void openQRScanner() {
        if (main instanceof TaskActivity) ((TaskActivity)main).setTaskPort(this);
        int analyse = 2;
        if (extra != null) {
            JsonModal jsonModal = new JsonModal(extra);
            extra = null;
            // analyse is 2 by default and when "open" is true, and 1 only when "open" is false.
            analyse = jsonModal.optBoolean("open", true) ? 2 : 1;
        }
        JsonModal data = new JsonModal(false);
        data.put("analyse", analyse);
        data.put("entry", MSG_QR_SCANNER);
        FixUtil.openFadePage(this, AuxiQRCodeScannerPage.class, TaskActivity.class, null, data);
    }
    private void captureScreen() { //capture screen
        // In TaskActivity the pending task goes to the CaptureTask and this view's task is
        // cleared. extra then holds the CaptureTask, so a later gallery or camera message under
        // msg 11 reaches it. Elsewhere the task is finished with null.
        if (main instanceof TaskActivity) {
            JsonModal data = new JsonModal(extra != null ? extra : false);
            CaptureTask ct = new CaptureTask((TaskActivity) main, data, task);
            ct.start();
            extra = ct;
            task = null;
        } else if (task != null) {
            postTask(null);
        }
    }
    private void sampleSensor() {
        JsonModal data = new JsonModal(extra != null ? extra : false);
        extra = null;

        // With no "sensors" option, an optional reset stops sampling and the reply is "[1]".
        String types = data.optString("sensors");
        if (types == null) {
            if (data.optBoolean("reset") && sensors != null) {
                sensors.stopSample();
                sensors = null;
            }
            postTask("[1]");
        }
        else {
            if (sensors == null) sensors = new SensorSample(this);
            String script = data.optString("script");
            // reset defaults to true when sensors are named; the reply is the per-type boolean
            // array from startSample, wrapped as JSON.
            boolean reset = data.optBoolean("reset", true);
            int error = data.optInt("error");
            boolean[] samples = sensors.startSample(types, script, reset, error);
            postTask(new JsonModal(samples));
        }
    }

    @Override
    public boolean openTask(int msg, Object extra, AjwxTask task) {
        if (this.task != null) return false;
        this.msg = msg;
        this.extra = extra;
        this.task = task;
        TaskDispatcher.post(this);
        return true;
    }
    @Override
    public boolean openTask(int msg, AjwxTask task) {
        return openTask(msg, null, task);
    }

    /**
     * Expects data to sit on the services id list, as left by asModal in selectUser; the final pop
     * steps back to the parent. Each group chat (filterChatGroup with 2) whose chat_id matches an
     * id adds {type 2, uid, name, icon}. An id listed twice adds two entries, and an empty result
     * removes "services".
     */
    public static void joinService(CoreActivity main, JsonModal data) {
        JsonModal vl = null;
        int l = data.length();
        CoreInfo info = (CoreInfo) main.getSetting();
        JsonModal list = info.getUserChats();
        if (list != null && list.length() > 0) {
            JsonModal m = ChatHandler.filterChatGroup(list, 2);
            int ml = m.length();
            if (ml > 0) {
                vl = new JsonModal(true);
                for (int i = 0; i < ml; i++) {
                    m.ofModal(i);
                    for (int j = 0; j < l; j++) {
                        if (data.opt(j).equals(m.opt("chat_id"))) {
                            vl.push(false);
                            vl.putNotCast("type", 2);
                            vl.putNotCast("uid", m.opt("chat_id"));
                            vl.putNotCast("name", m.opt("bs_t"));
                            vl.putNotCast("icon", m.opt("bs_a"));
                            vl.pop();
                        }
                    }
                    m.pop();
                }
            }
        }
        data.pop();
        if (vl == null || vl.length() == 0) {
            data.remove("services");
        } else {
            data.putNotCast("services", vl.toGeneric());
        }
    }
    public static void joinTops(CoreActivity main, JsonModal data) {
        JsonModal vl = new JsonModal(true);
        int l = data.length();
        CoreInfo info = (CoreInfo) main.getSetting();
        for (int i = 0; i < l; i++) {
            // Each entry is entered with ofModal and left with pop, so the cursor is back on the
            // list before the next index.
            data.ofModal(i);
            String str = data.optString("nickname");
            String uid = data.optString("uid");
            // An entry with a nickname is copied with rel_uid and an avatar; a type 2 entry takes
            // its nickname from the chat member alias; others are looked up as contacts. Chats or
            // contacts that are not found are dropped, and "tops" is removed if nothing is left.
            if (str != null) {
                vl.push(data.toGeneric());
                vl.putNotCast("rel_uid", uid);
                AccountUtil.checkAvatar(main, uid, vl, 0);
                vl.pop();
            } else if (data.optInt("type") == 2) {
                JsonModal item = info.getChat(uid);
                if (item != null) {
                    item.ofModal("member");
                    vl.push(data.toGeneric());
                    vl.putNotCast("rel_uid", uid);
                    vl.putNotCast("nickname", item.opt("alias"));
                    AccountUtil.joinAvatar(vl, item);
                    vl.pop();
                    item.pop();
                }
            } else {
                JsonModal item = ContactUtil.getContact(main, info, 0, uid, false);
                if (item != null) vl.putNotCast(item.toGeneric());
            }
            data.pop();
        }
        data.pop();
        if (vl.length() == 0) {
            data.remove("tops");
        } else {
            data.putNotCast("tops", vl.toGeneric());
        }
    }

    @Override
    public boolean selectUser(JsonModal data, AjwxTask task) {
        // The public entry for user picking: it enriches the services and tops lists, moves
        // "title" into extra as header text, and shares the data under MSG_SELECT_USER, the key
        // cancel() reads for msg 5.
        if (this.task != null) return false;

        msg = 5;
        this.task = task;
        if (data.asModal("services") != null) joinService(main, data);
        if (data.asModal("tops") != null) joinTops(main, data);
        extra = data.remove("title");
        data.putNotCast("entry", MSG_SELECT_USER);
        main.setShared(MSG_SELECT_USER, data);
        TaskDispatcher.post(this);
        return true;
    }
    /**
     * task must be non-null; clearing it lets openTask accept the next request.
     */
    private void postTask(Object data) {
        task.post(data);
        task = null;
    }
    /**
     * Result adapter for AuxiTaskPage: it passes a path to setFileResult only while msg is 7 or 8
     * and the chooser is still in extra.
     */
    private AjwxTask getFileTask() {
        return new AjwxTask() {
            @Override
            public void run() {}
            @Override
            public void post(Object result) {
                if ((msg==7 || msg==8) && extra!=null)
                    setFileResult((String)result);
            }
        };
    }

    /**
     * The "raw" option returns the file read by CdnUploadTask.readPath without uploading.
     * "baseUrl" makes the options the upload config, and otherwise the config is null. The task
     * stays pending while the upload runs.
     */
    private void upload(String data) {
        JsonModal config = null;
        if (extra != null) {
            JsonModal opts = new JsonModal(extra);
            extra = null;
            if (opts.optBoolean("raw")) {
                postTask(CdnUploadTask.readPath(main, data));
                return;
            }
            if (opts.exist("baseUrl")) {
                config = opts;
            }
        }
        toast(R.string.uploading);
        TaskDispatcher.push(new CdnUploadTask(main, data, config, 2));
    }
    /**
     * Same options as the single-path upload; progress and failures are reported through onStart
     * and onEnd.
     */
    private void upload(String[] list) {
        JsonModal config = null;
        if (extra != null) {
            JsonModal opts = new JsonModal(extra);
            extra = null;
            if (opts.optBoolean("raw")) {
                postTask(CdnUploadTask.readPaths(main, list));
                return;
            }
            if (opts.exist("baseUrl")) {
                config = opts;
            }
        }
        TaskDispatcher.push(new CdnUploadMulti(main, list, config, this));
    }

    @Override
    public void run() {
        // Runs on TaskDispatcher after openTask or selectUser; a msg with no case does nothing.
        switch (msg)
        {
            case 1:
                openAmap();
                break;
            // 2 picks one image and 6 picks up to 10, which onMessage then splits on tabs.
            case 2: {
                    int max = 1;
                    ChatGallery.matisse(main, max);
                }
                break;
            case 6: {
                    int max = 10;
                    ChatGallery.matisse(main, max);
                }
                break;
            case 3: {
                    JsonModal predictData = null;
                    if (extra != null) {
                        predictData = new JsonModal(extra);
                    }
                    ChatCamera.record(main, 2, predictData);
                }
                break;
            case 103: {
                    // 103 is rewritten to 3 before recording in mode 3, so later handling treats
                    // it as a plain msg 3.
                    msg -= 100;
                    JsonModal predictData = null;
                    if (extra != null) {
                        predictData = new JsonModal(extra);
                    }
                    ChatCamera.record(main, 3, predictData);
                }
                break;
            // 4 and 7 share the file chooser; in TaskActivity the result returns as a
            // "file_chooser" message.
            case 4:
            case 7:
                if (main instanceof TaskActivity) {
                    ChatFileChooser.launch(main);
                } else {
                    AuxiTaskPage.open(this, 3, null, getFileTask());
                }
                break;
            case 5:
                selectUser();
                break;
            case 8:
                selectPic();
                break;
            case 9: // open audio input
                openVoiceDict();
                break;
            case 10: // open qr scanner
                openQRScanner();
                break;
            case 11: // capture screen
                captureScreen();
                break;
            case 12:
                sampleSensor();
                break;
            case 201: // show custom view
                // The custom view fills the top parent, tint is turned off and the window goes
                // landscape fullscreen.
                main.baseLayout.getTopParent().addView(((EasyCustomView) extra).view,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                main.baseLayout.setTintEnabled(false);
                setFullScreen(true);
                break;
            case 202: // hide custom view
                // Restores tint and portrait, then tells the page the view is hidden and clears
                // extra, leaving the slot free for the next cover.
                main.baseLayout.getTopParent().removeView(((EasyCustomView) extra).view);
                main.baseLayout.setTintEnabled(true);
                setFullScreen(false);
                ((EasyCustomView) extra).callback.onCustomViewHidden();
                extra = null;
                break;
            case 106:
                // 106 becomes 6, so the gallery result is split into several paths; this call
                // passes false as a third argument that case 6 does not pass.
                msg -= 100;
                ChatGallery.matisse(main, 10, false);
                break;
        }
    }
    @Override
    public void cancel() {
        Object data;
        if (task != null) {
            switch (msg) {
                case 1:
                    data = main.getShared(MSG_AMAP, true);
                    postTask(data);
                    break;
                case 5:
                    data = main.getShared(MSG_SELECT_USER, true);
                    postTask(data);
                    break;
                case 9:
                    data = main.getShared(MSG_VOICE_DICE, true);
                    if (LangUtil.isEmpty(data)) postTask(null);
                    else {
                        JsonModal m = new JsonModal(false);
                        m.put("text", data);
                        postTask(m);
                    }
                    break;
                case 10:
                    data = main.getShared(MSG_QR_SCANNER, true);
                    postTask(data);
                    break;
            }
        }
    }
    @Override
    public void response(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onStart(int index, int size) {
        // index starts at 0, so the toast shows it from 1; index 0 of 3 shows "1" and "3".
        toast(R.string.uploading_multi, (index+1), size);
    }
    @Override
    public void onEnd(int count, int size) {
        // One error toast when fewer files than requested were uploaded.
        if (count != size) toast(R.string.uploading_error);
    }

    @Override
    public void addChatListener(String chatId, String entry, boolean unread) {
        // One ChatListener is kept in the view tag and made on first use. It calls onMessage(this,
        // data, target) and formats entries with "%s(%s)", and the web listener flag is switched
        // on when it is created.
        ChatListener l = (ChatListener) getTag();
        if (l == null) {
            l = new ChatListener(main, new CallRef(this, "onMessage",
                    new Class<?>[] {View.class, String.class, String.class},
                    new Object[] {this, null, null}), "%s(%s)");
            setTag(l);
            ChatHandler.setWebListener(true);
        }
        l.add(chatId, entry, unread);
    }
    @Override
    public void removeChatListener(String chatId) {
        ChatListener l = (ChatListener) getTag();
        if (l != null) l.remove(chatId);
    }

    @Override
    public void addRtcListener(String sid, String entry) {
        if (rtcHolder == null) {
            // The holder calls back onMessage the same way as the chat listener and is registered
            // with RtcUtil only once.
            rtcHolder = new RtcHolder(new CallRef(this, "onMessage",
                    new Class<?>[]{View.class, String.class, String.class},
                    new Object[]{this, null, null}), "%s(%s)");
            RtcUtil.addHolder(rtcHolder);
        }
        rtcHolder.add(sid, entry);
    }
    @Override
    public void removeRtcListener(String sid) {
        if (rtcHolder != null) rtcHolder.remove(sid);
    }

    @Override
    public void destroy() {
        // After the parent is destroyed, turns off the web chat flag if a listener was made, stops
        // sensors and location, removes the RTC holder and releases the counter taken in onLoad.
        super.destroy();
        ChatListener l = (ChatListener) getTag();
        if (l != null) ChatHandler.setWebListener(false);
        if (sensors != null) {
            sensors.stopSample();
            sensors = null;
        }
        LocateSlot.stop(main);
        if (rtcHolder != null) {
            RtcUtil.removeHolder(rtcHolder);
            rtcHolder = null;
        }
        VpnUtil.recycleCounter(main);
    }
}
