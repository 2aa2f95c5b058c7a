/*
 * Extends a third-party WebView with app-level hooks. Page start, progress and finish callbacks
 * drive an optional progress bar and run injected console scripts, and the page title and a
 * long-press hook are passed to the title bar behind this view. Native requests such as file
 * choosing, gallery, camera, uploads, map, user picking, voice input, QR scanning, screen capture,
 * sensor sampling and fullscreen video go through openTask, which stores a code, payload and reply
 * task in shared fields and posts this Runnable to TaskDispatcher for run() to dispatch. Results
 * come back through onMessage tagged by "from", or through cancel(), and postTask hands them to
 * the waiting task and clears it, so only one reply can be pending at a time. Chat and RTC
 * listeners call back into onMessage through CallRef, and destroy() releases them together with
 * sensors and location.
 */
package com.elleno.onetalk.view.x5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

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
import com.elleno.onetalk.view.AuxiAudioInputPage;
import com.elleno.onetalk.view.AuxiAudioInputView;
import com.elleno.onetalk.view.AuxiMenuView;
import com.elleno.onetalk.view.AuxiQRCodeScannerPage;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.CallRef;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebRootWrap;
import com.elleno.webview.EasyCustomView;
import com.elleno.webview.EasyFileChooser;
import com.elleno.webview.EasyGeoPermissions;
import com.elleno.webview.WebCoreData;
import com.elleno.webview.WebCorePort;
import com.elleno.webview.WebX5View;

import java.io.File;

/**
 * 提供了附加功能的第三方WebView视图
 *   1. 配置[useTitle]：优先使用视图提供的标题，否则使用网页标题
 *   2. 配置[prog_bar]：显示进度条（在此实现）
 *   3. 自定义视频播放全屏逻辑（在此实现）
 */
public class AuxiThirdView extends WebX5View implements AuxiThird, Runnable, TaskPort , CdnUploadMulti.Callback {
  public AuxiThirdView(Context context) { super(context); }
  /**
   * useTitle comes from the "useTitle" ext flag and, when true, stops page titles from being sent
   * to the title bar; hasCover is true while a fullscreen custom view is attached, which blocks a
   * second one and makes Back close it.
   */
  private boolean useTitle, hasCover;
  private ProgressBar progBar;
  /**
   * opScript is evaluated at every page start and edScript at every finish; both are set only by a
   * "started_script" message.
   */
  private String opScript, edScript;
  @Override
  public void onLoad(String url, boolean joinData, boolean allowZoom, WebCorePort cp,
                     WebCoreData cd, JsonModal ext) {
    // Without ext, useTitle stays false and no progress bar is created.
    if(ext != null){
      this.useTitle = ext.optBoolean("useTitle");
      // prog_bar defaults to true, so the bar is added unless ext sets it to false explicitly.
      if(ext.optBoolean("prog_bar", true) ){
        progBar = com.elleno.onetalk.view.AuxiThirdView.addProgressBar(main);
      }
    }
    // The title flag and progress bar are set before the parent load starts, so the callbacks
    // below can read them.
    super.onLoad(url, joinData, allowZoom, cp, cd, ext);
  }
  private void customize(){
    String script = "javascript:console.warn('[onetalk] - webview engine: %d')";
    // Only the low 24 bits of the SDK number are logged; for example 0x12345678 becomes 0x345678,
    // which prints as 3430008.
    script = String.format(script, corePort.getSdk() & 0xFFFFFF);
    loadUrl(script);
  }
  @Override
  public void onStarted() {
    super.onStarted();
    // The visibility check skips a redundant setVisibility call when the bar is already shown.
    if(progBar != null && progBar.getVisibility() != VISIBLE){
      progBar.setVisibility(VISIBLE);
    }
    if(opScript != null){
      evalJavascript(opScript);
    }
  }
  @Override
  public void onFinished() {
    super.onFinished();
    if(progBar != null && progBar.getVisibility() == VISIBLE) {
      progBar.setVisibility(GONE);
    }
    if(edScript != null){
      evalJavascript(edScript);
    }
  }
  @Override
  public void onProgress(int newProgress) {
    super.onProgress(newProgress);
    if(progBar != null){
      progBar.setProgress(newProgress);
    }
  }
  private boolean isIgnoredTitle(String title){
    if("APP".equals(title) || title.equals(homeUrl)){ return true; }
    int idx = homeUrl.indexOf("://");
    if(idx != -1){ return homeUrl.startsWith(title, idx +3); }
    return false;
  }
  /**
   * The behind view counts as a title bar only when it is not this view, not another WebCoreView
   * or WebRootWrap, and the host is not MainActivity; callers then cast it to AuxiPost.
   */
  private boolean isTitleBar(View port){
    return port != this && !(port instanceof WebCoreView)
        && !(port instanceof WebRootWrap) && !(main instanceof MainActivity);
  }
  @Override
  public void onLoaded() {
    if(main instanceof TaskActivity){ // 软键盘弹出时调整布局
      new AdjustResize(main);
    }
    if(main.baseLayout != null){
      View view = main.baseLayout.getBehindPort();
      // The page title is forwarded only when the view's own title is not preferred, the title is
      // non-empty, and it is not a home-URL echo.
      if(!this.useTitle){ // 页面标题
        String title = getTitle();
        if(isTitleBar(view) && LangUtil.hasLength(title)){
          if(!isIgnoredTitle(title)){
            ((AuxiPost)view).onMessage(view, title, null);
          }
        }
      }
      // The title bar receives "long_click"; a reply tagged "long_click" reaches onMessage and
      // opens showPageInfo.
      if(isTitleBar(view)){ // 长按主视图
        ((AuxiPost)view).onMessage(view, "long_click", "long");
      }
    }
    // The engine log runs after the title handling and before the parent's loaded handling.
    customize();
    super.onLoaded();
  }
  @Override
  public boolean onQuickGesture(int direction) {
    // On MainActivity quick gestures are always refused without consulting the parent.
    if (main instanceof MainActivity) {
      return false;
    }
    return super.onQuickGesture(direction);
  }
  @Override
  public void onMessage(View view, String message, String from) {
    // A message with a "from" tag is a native reply routed below; a null "from" goes straight to
    // the parent.
    if(from != null) {
      if (main instanceof MainActivity) {
        // On MainActivity the static onHome helper sees the message first, and a true result
        // consumes it.
        if (com.elleno.onetalk.view.AuxiThirdView.onHome(this, message, from)) {
          return;
        }
      }
      // For gallery and camera results with a pending task, an empty path replies null, code 6
      // splits tab-separated paths for multi-upload, and anything else is one upload; without a
      // task, code 8 answers the page's file chooser and code 11 feeds the waiting CaptureTask.
      if("gallery".equals(from) || "camera".equals(from)){
        if(task != null){
          if(LangUtil.isEmpty(message)) {
            postTask(null);
          } else if(msg == 6){ // upload multi
            upload(message.split("\t"));
          } else {
            upload(message);
          }
          // extra is cleared here as well because postTask(null) does not touch it.
          this.extra = null;
        } else if(msg == 8 && extra != null) {
          setFileResult(message);
        } else if(msg == 11 && extra != null){ // screen capture
          if(extra instanceof CaptureTask){
            ((CaptureTask) extra).post(message);
          }
          extra = null;
        }
        return;
      } else if("file_chooser".equals(from)){
        if(task != null){
          if(LangUtil.isEmpty(message)) {
            postTask(null);
          } else {
            upload(message);
          }
          this.extra = null;
        } else if(msg == 7 && extra != null){
          setFileResult(message);
        }
        return;
      } else if("cdn".equals(from)){
        if(task != null){
          if(LangUtil.isEmpty(message)) {
            // An empty CDN result becomes "{}", so the task always receives a JSON object string.
            postTask("{}");
          } else {
            postTask(message);
          }
        }
        return;
      } else if("amap".equals(from)){
        // The map and QR pages leave their result in shared storage, and cancel() reads it for the
        // pending task by code.
        this.cancel(); return;
      } else if("qr_scanner".equals(from)){
        this.cancel(); return;
      } else if("select_pic".equals(from)){
        // The message is the menu button index; a non-numeric value throws NumberFormatException.
        selectPic(Integer.parseInt(message));
        return;
      } else if("long_click".equals(from)){
        showPageInfo(message);
        return;
      } else if("rotate_window".equals(from)){
        // Window rotation is run later through TaskDispatcher, which calls the static rotateWindow
        // by reflection with the activity and message.
        TaskDispatcher.post(new TaskReflex(com.elleno.onetalk.view.AuxiThirdView.class, "rotateWindow",
            new Class[]{CoreActivity.class, String.class}, new Object[]{main, message}));
        return;
      } else if("started_script".equals(from)) {
        if(message != null){
          this.edScript = message;
        } else {
          this.opScript = AssistUtil.getConsoleOpScript(this.main);
          this.edScript = AssistUtil.getConsoleEdScript(this.main);
        }
      } else if("_ot_title_back_call".equals(from) || "_ot_title_right_call".equals(from)){
        // A title-bar button tag becomes a script call with the tag cleared, e.g.
        // "_ot_title_back_call()", which the parent then handles as a plain message.
        message = from + "()"; from = null;
      }
    }
    super.onMessage(view, message, from);
  }
  /**
   * 此处将切换为onetalk对话框
   * */
  @Override
  public boolean onChooseFile(EasyFileChooser data){
    // Accept types starting with "image" use code 8 (the gallery or camera menu) and all others
    // use code 7 (the file picker); the chooser data waits in extra until setFileResult answers
    // it.
    if(LangUtil.hasLength(data.accept) && data.accept.startsWith("image")){
      openTask(8, data, null);
    } else {
      openTask(7, data, null);
    }
    return true;
  }
  @Override
  public boolean onShowCustomView(EasyCustomView data){
    // Only one cover is shown at a time; if one is already shown or there is no base layout, the
    // callback is told at once that the view is hidden.
    if ((!hasCover) && main.baseLayout != null) {
      hasCover = true;
      this.openTask(201, data, null);
    } else {
      data.callback.onCustomViewHidden();
    }
    return true;
  }
  @Override
  public boolean onHideCustomView(){
    if(hasCover){
      hasCover = false;
      // Code 202 reuses the EasyCustomView that code 201 left in extra to detach it.
      if(main.baseLayout != null && this.extra != null){
        this.openTask(202, this.extra, null);
      }
    }
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Back closes the fullscreen cover before any other handling.
    if(keyCode == KeyEvent.KEYCODE_BACK && hasCover){
      return this.onHideCustomView();
    }
    return super.onKeyUp(keyCode, event);
  }
  @Override
  public void onReceivedTitle(String title){
    // Titles that arrive before onLoaded are dropped, because onLoaded sends the initial title
    // itself.
    if(!this.isLoaded) return;
    if(this.useTitle || title == null) return;
    if(isIgnoredTitle(title)) return;
    if(main.baseLayout == null) return;
    View view = main.baseLayout.getBehindPort();
    if(isTitleBar(view)){
      postRecursive(title, "$b");
    }
  }
  @Override
  public boolean onShowGeoPermission(final EasyGeoPermissions data){
    // One listener serves both buttons, so only the positive button grants access and "取消" denies
    // it.
    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        data.callback.invoke(data.origin, which == DialogInterface.BUTTON_POSITIVE, false);
      }
    };
    AssistUtil.buildDialog(main).setTitle(data.origin).setMessage("请求获取您的位置")
        .setNegativeButton("取消", l).setPositiveButton("允许", l).show();
    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    WindowManager.LayoutParams params = main.getWindow().getAttributes();
    // A size change follows each fullscreen toggle, so the layout tint is turned off while
    // FLAG_FULLSCREEN is set and back on otherwise.
    if((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0){
      if(main.baseLayout.isTintEnabled()){
        main.baseLayout.setTintEnabled(false);
      }
    } else {
      if(! main.baseLayout.isTintEnabled()){
        main.baseLayout.setTintEnabled(true);
      }
    }
  }
  private void setFileResult(String path){
    EasyFileChooser data = (EasyFileChooser) this.extra;
    if(LangUtil.isEmpty(path)) { // null or ""
      data.onReceiveValue(null);
    } else {
      Uri uri = Uri.parse("file://" + path);
      data.onReceiveValue(uri);
    }
    this.extra = null;
  }
  private void setFullScreen(boolean full){
    // Fullscreen forces landscape and exiting forces portrait, then FLAG_FULLSCREEN is set or
    // cleared to match.
    main.setRequestedOrientation(full?
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    WindowManager.LayoutParams params = main.getWindow().getAttributes();
    if(full){
      params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    } else {
      params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    main.getWindow().setAttributes(params);
  }
  private void toast(int resId){
    this.corePort.toast(main.getString(resId), 0, 0, 0, 0);
  }
  private void toast(int resId, Object ... args){
    this.corePort.toast(main.getString(resId, args), 0, 0, 0, 0);
  }
  private void showPageInfo(String title){
    // EventReflex calls onPageInfoClick with the title and the index of the pressed button.
    EventReflex runable = new EventReflex(this, "onPageInfoClick", String.class, title);
    AssistUtil.buildDialog(AuxiThirdView.this.main).setTitle(title).setMessage(getUrl())
        .setNeutralButton("刷新", runable).setNegativeButton("取消", runable)
        .setPositiveButton("分享", runable).show();
  }
  @SuppressWarnings("unused")
  public void onPageInfoClick(String title, int btnIdx){
    switch (btnIdx){
      case DialogInterface.BUTTON_POSITIVE: // 分享
        // The shared text is the bracketed title followed by the URL, e.g. "【News】 - " plus
        // getUrl().
        this.corePort.sendTo("【" + title + "】 - " + getUrl(), 0, "分享到");
        break;
      case DialogInterface.BUTTON_NEGATIVE: // 取消
        break;
      case DialogInterface.BUTTON_NEUTRAL: // 刷新
        this.reload();
        // hasSublayer is reset after a reload.
        this.hasSublayer = false;
        break;
    }
  }
  private void openAmap(){
    // The view becomes the activity's TaskPort so that the activity can reach it with cancel().
    if(main instanceof TaskActivity){
      ((TaskActivity)main).setTaskPort(this);
    }
    JsonModal data;
    // Any payload from openTask is the starting JSON for the map page and is used only once.
    if(extra != null){
      data = new JsonModal(extra);
      extra = null;
    } else {
      data = new JsonModal(false); // 创建空Json对象
    }
    data.put("entry", "amap");
    FixUtil.openAmap(this, "选择位置", data);
  }
  private void selectUser(){
    if(main instanceof TaskActivity){
      ((TaskActivity)main).setTaskPort(this);
    }
    // This cast assumes the activity setting is a CoreInfo.
    CoreInfo ci = (CoreInfo)main.getSetting();
    JsonModal param = new JsonModal(false);
    param.put("url", ci.getAbsUrlWithHome("select-user-a.html"));
    param.put("x5", false);
    param.put("intent", "AuxiActivity");
    // push opens nested "extra" and then "head" objects, so key, text, entry and button go inside
    // head, and the two pops return to the root; text is the title taken out in selectUser(data),
    // defaulting to "选择好友".
    param.push("extra", false);
    param.push("head", false);
    param.put("key", "AuxiTitleBarT2");
    if(extra != null){
      param.put("text", extra);
      extra = null;
    } else {
      param.put("text", "选择好友");
    }
    param.put("entry", "onClickHead");
    param.put("button", "home_edit3");
    param.pop();
    param.pop();
    AjwxUtil.runAjwxTask(this, "open", param, null);
  }
  private void selectPic(){
    // Builds a two-button menu (gallery, camera) on the "$t" layout; the choice comes back as a
    // "select_pic" message carrying the button index.
    JsonModal param = new JsonModal(false);
    param.put("entry", "select_pic");
    param.push("buttons", true);
    param.put("相册");
    param.put("拍照");
    param.pop();
    param.put("type", "$t");
    param.put("key", AuxiMenuView.class.getSimpleName());
    AjwxUtil.runAjwxTask(main, "layout", param, null);
  }
  private void selectPic(int index){ // 选择图片/拍照
    // The menu is closed before acting on the choice.
    closeTop();
    switch (index){
      case 0: { // gallery
          // A TaskActivity launches the picker directly and gets the result through onMessage;
          // other hosts open AuxiTaskPage with getFileTask as the reply.
          if(main instanceof TaskActivity){
            ChatGallery.matisse(main, 1);
          } else { // 走异步回调
            AuxiTaskPage.open(this, 2, null, getFileTask());
          }
        break;
      }
      case 1: { // camera
          if(main instanceof TaskActivity){
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if(!dir.exists()){
              if(!dir.mkdirs()){ break; }
            }
            // %<t reuses the same timestamp argument, producing a name like
            // IMG_yyyyMMdd_HHmmss.jpg in the public pictures folder.
            String format = "%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg";
            File file = new File(String.format(format, dir.getAbsolutePath(), System.currentTimeMillis()));
            ChatCamera.launch(main, file.getAbsolutePath());
          } else { // 走异步回调
            AuxiTaskPage.open(this, 4, null, getFileTask());
          }
        break;
      }
      default: {
        // Any other index, such as a dismissed menu, answers the page's chooser with null.
        setFileResult(null);
        break;
      }
    }
  }
  private void closeTop(){ // 关闭抬头视图
    JsonModal param = new JsonModal(false);
    param.put("type", "$t");
    param.put("remove", -1);
    AjwxUtil.runAjwxTask(this, "layout", param, null);
  }
  private void openVoiceDict(){
    JsonModal param;
    if(extra != null){
      param = new JsonModal(extra);
      extra = null;
      // If any of beginCall, resultCall or endCall is set, the request controls a recording in
      // progress and is answered at once with null, without opening the page.
      if(param.optBoolean("beginCall") || param.optBoolean("resultCall") || param.optBoolean("endCall")){
        AuxiAudioInputView.layout(this.main, param); // 控制录音
        postTask(null);
        return;
      }
    } else {
      param = new JsonModal(false);
    }
    if(main instanceof TaskActivity){
      ((TaskActivity)main).setTaskPort(this);
    }
    param.put("entry", "voice_dict");
    // The page leaves its text under "voice_dict", which cancel() reads for the reply.
    param.put("shared", true);
    FixUtil.openFadePage(this, AuxiAudioInputPage.class, TransparentActivity.class, null, param);
  }
  private void openQRScanner(){
    if(main instanceof TaskActivity){
      ((TaskActivity)main).setTaskPort(this);
    }
    // analyse is 2 by default and 1 when the payload sets "open" to false.
    int analyse = 2;
    if(extra != null){
      JsonModal param = new JsonModal(extra);
      extra = null;
      analyse = param.optBoolean("open", true)? 2: 1;
    }
    JsonModal param = new JsonModal(false);
    param.put("analyse", analyse);
    param.put("entry", "qr_scanner");
    FixUtil.openFadePage(this, AuxiQRCodeScannerPage.class, TaskActivity.class, null, param);
  }
  private void captureScreen(){
    if(main instanceof TaskActivity){
      // CaptureTask takes over the reply task, and clearing task lets openTask accept new requests
      // while the capture runs; the CaptureTask waits in extra for the code-11 image path, and
      // hosts other than TaskActivity get a null reply.
      JsonModal param = new JsonModal(this.extra != null ? this.extra : false);
      CaptureTask ct = new CaptureTask((TaskActivity) main, param, task);
      ct.start();
      extra = ct;
      task = null;
    } else {
      extra = null;
      if(task != null){ postTask(null); }
    }
  }
  private SensorSample sensors;
  private void sampleSensor(){
    // The local "sensors" string shadows the field, which is reached only through this.sensors.
    JsonModal param = new JsonModal(this.extra != null ? this.extra : false);
    extra = null;
    String sensors = param.optString("sensors");
    // Without a "sensors" key, sampling stops only if "reset" is set, and the reply is always
    // "[1]".
    if(sensors == null){
      if(param.optBoolean("reset")){
        if(this.sensors != null){
          this.sensors.stopSample();
          this.sensors = null;
        }
      }
      postTask("[1]");
      return;
    }
    if(this.sensors == null){
      this.sensors = new SensorSample(this);
    }
    String script = param.optString("script");
    // reset defaults to true here, and the sample rate is read from the "error" key.
    boolean reset = param.optBoolean("reset", true);
    int rate = param.optInt("error");
    boolean[] result = this.sensors.startSample(sensors, script, reset, rate);
    // The per-sensor boolean results are sent back wrapped as JSON.
    postTask(new JsonModal(result));
  }
  /**
   * 使用[extra]向[business thread]打开系统服务UI - 异步执行任务
   */
  @SuppressWarnings("SameParameterValue")
  private int msg;
  /**
   * msg, extra and task describe the single pending request, shared by openTask, run, onMessage
   * and cancel.
   */
  private Object extra;
  private AjwxTask task; // 任务响应端口
  @Override
  public boolean openTask(int msg, Object extra, AjwxTask task){
    // A second request is refused with false while a reply is still pending.
    if(this.task != null){ return false; }
    this.msg = msg;
    this.extra = extra;
    this.task = task;
    TaskDispatcher.post(this);
    return true;
  }
  @Override
  public boolean openTask(int msg, AjwxTask task){
    return openTask(msg, null, task);
  }
  @Override
  public boolean selectUser(JsonModal data, AjwxTask task){
    if(this.task != null){ return false; }
    this.msg = 5;
    this.task = task;
    // Services and tops are merged into the data, the title moves into extra for selectUser(), and
    // the data is shared under "select_user", which cancel() later reads back.
    if((data.asModal("services")) != null){
      com.elleno.onetalk.view.AuxiThirdView.joinService(main, data);
    }
    if((data.asModal("tops")) != null){
      com.elleno.onetalk.view.AuxiThirdView.joinTops(main, data);
    }
    this.extra = data.remove("title");
    data.putNotCast("entry", "select_user");
    main.setShared("select_user", data);
    TaskDispatcher.post(this);
    return true;
  }
  private void postTask(Object data){
    // task must be non-null; clearing it is what allows the next openTask.
    task.post(data); task = null;
  }
  private AjwxTask getFileTask(){
    // This reply for the AuxiTaskPage route only answers a pending page file chooser under codes 7
    // or 8 and ignores other calls.
    return new AjwxTask() {
      @Override
      public void run() {
        // nothing to do
      }
      @Override
      public void post(Object data) {
        if(msg == 7 || msg == 8){ // 文件选择结果
          if(AuxiThirdView.this.extra != null){
            setFileResult((String)data);
          }
        }
      }
    };
  }
  private void upload(String path){
    JsonModal cdn = null;
    if(extra != null) {
      JsonModal item = new JsonModal(extra);
      extra = null;
      // "raw" replies with the file content read locally instead of uploading, and a "baseUrl" key
      // makes the payload the CDN configuration.
      if(item.optBoolean("raw")){
        postTask(CdnUploadTask.readPath(main, path)); return;
      }
      if(item.exist("baseUrl")) { cdn = item; }
    }
    toast(R.string.uploading);
    TaskDispatcher.push(new CdnUploadTask(main, path, cdn, 2));
  }
  private void upload(String[] paths){
    JsonModal cdn = null;
    if(extra != null) {
      JsonModal item = new JsonModal(extra);
      extra = null;
      if(item.optBoolean("raw")){
        postTask(CdnUploadTask.readPaths(main, paths)); return;
      }
      if(item.exist("baseUrl")) { cdn = item; }
    }
    // This view is the CdnUploadMulti callback, so the progress toasts come from onStart and
    // onEnd.
    TaskDispatcher.push(new CdnUploadMulti(main, paths, cdn, this));
  }
  @Override
  public void run() {
    switch (msg){
      // Codes 4 and 7 share the file picker; outside TaskActivity the page opens with 3 and
      // getFileTask.
      case 4:
      case 7:{ // file
          if(main instanceof TaskActivity){
            ChatFileChooser.launch(main);
          } else {
            AuxiTaskPage.open(this, 3, null, getFileTask());
          }
        break;
      }
      case 2:{ // gallery
          ChatGallery.matisse(main, 1);
        break;
      }
      case 3:{ // record
          JsonModal param = null;
          if(extra != null){
            param = new JsonModal(extra);
          }
          ChatCamera.record(this.main, 2, param);
        break;
      }
      case 6:{ // gallery
          ChatGallery.matisse(main, 10);
        break;
      }
      case 8:{ // select_pic
          selectPic();
        break;
      }
      case 5:{ // select_user
          selectUser();
        break;
      }
      case 1:{ // amap
          openAmap();
        break;
      }
      case 9:{ // voice dict
          openVoiceDict();
        break;
      }
      case 10:{ // qr_scanner
          openQRScanner();
        break;
      }
      case 11:{ // screen capture
          captureScreen();
        break;
      }
      case 12:{ // sensor sample
          sampleSensor();
        break;
      }
      case 201:{ // custom-view
          main.baseLayout.getTopParent().addView(((EasyCustomView)this.extra).view,
              new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
          setFullScreen(true);
        break;
      }
      case 202:{ // custom-view
          main.baseLayout.getTopParent().removeView(((EasyCustomView)this.extra).view);
          setFullScreen(false);
          ((EasyCustomView) this.extra).callback.onCustomViewHidden();
          this.extra = null;
        break;
      }
      case 103:{ // record
          // Subtracting 100 leaves code 3 (or 6 below), so later replies follow the normal
          // handling; a "gallery" reply under code 6 is uploaded as several paths.
          this.msg -= 100;
          JsonModal param = null;
          if(extra != null){
            param = new JsonModal(extra);
          }
          ChatCamera.record(this.main, 3, param);
        break;
      }
      case 106:{ // multi
          this.msg -= 100;
          ChatGallery.matisse(main, 10, false);
        break;
      }
    }
  }
  @Override
  public void cancel() {
    // cancel only acts for codes 5, 1, 9 and 10 with a pending task; other codes leave the task
    // waiting.
    if(task != null){
      switch (this.msg){
        case 5: { // select_user
          Object data = main.getShared("select_user", true);
          postTask(data);
          break;
        }
        case 1: { // amap / select-loc
          Object data = main.getShared("amap", true);
          postTask(data);
          break;
        }
        case 9: { // voice dict
          Object data = main.getShared("voice_dict", true);
          // Non-empty voice text is wrapped as {"text": ...}, and an empty result replies null.
          if(LangUtil.isEmpty(data)){
            postTask(null);
          } else {
            JsonModal item = new JsonModal(false);
            item.put("text", data);
            postTask(item);
          }
          break;
        }
        case 10: { // qr scanner
          Object data = main.getShared("qr_scanner", true);
          postTask(data);
          break;
        }
      }
    }
  }
  @Override
  public void response(int requestCode, int resultCode, Intent data) {
    // do nothing
  }
  // multi-upload callback
  @Override
  public void onStart(int index, int count) {
    // The index starts at zero, so the first of three files shows as 1 of 3.
    toast(R.string.uploading_multi, index + 1, count);
  }
  // multi-upload callback
  @Override
  public void onEnd(int uploaded, int count) {
    // One error toast is shown when fewer files uploaded than requested.
    if(uploaded != count){
      toast(R.string.uploading_error);
    }
  }
  @Override
  public void addChatListener(String wid, String uri, boolean blur) {
    // The ChatListener lives in the view tag; the first add creates it with a CallRef into
    // onMessage and turns on ChatHandler's web listener.
    ChatListener listener = (ChatListener) getTag();
    if(listener == null){
      CallRef caller = new CallRef(this, "onMessage", new Class<?>[]{
          View.class, String.class, String.class}, new Object[]{this, null, null});
      listener = new ChatListener(main, caller, "%s(%s)");
      this.setTag(listener);
      ChatHandler.setWebListener(true);
    }
    listener.add(wid, uri, blur);
  }
  @Override
  public void removeChatListener(String wid) {
    ChatListener listener = (ChatListener) getTag();
    if(listener != null) {
      listener.remove(wid);
    }
  }
  private RtcHolder rtcHolder;
  @Override
  public void addRtcListener(String mid, String uri) {
    // One RtcHolder per view is registered with RtcUtil, and destroy() must remove it.
    if (rtcHolder == null) {
      CallRef caller = new CallRef(this, "onMessage", new Class<?>[]{
          View.class, String.class, String.class}, new Object[]{this, null, null});
      rtcHolder = new RtcHolder(caller, "%s(%s)");
      RtcUtil.addHolder(rtcHolder); // 注意对象移除
    }
    rtcHolder.add(mid, uri);
  }
  @Override
  public void removeRtcListener(String mid) {
    if (rtcHolder != null) {
      rtcHolder.remove(mid);
    }
  }
  @Override @SuppressWarnings("deprecation")
  public void destroy() {
    super.destroy();
    // The chat listener in the tag only causes ChatHandler's web listener to be switched off; the
    // tag itself is not cleared.
    ChatListener listener = (ChatListener) getTag();
    if(listener != null) {
      ChatHandler.setWebListener(false);
    }
    if(sensors != null){
      sensors.stopSample();
      sensors = null;
    }
    // Location updates for this activity are stopped on every destroy, whether or not they were
    // started.
    LocateSlot.stop(this.main);
    if (rtcHolder != null) {
      RtcUtil.removeHolder(rtcHolder);
      rtcHolder = null;
    }
  }
}
