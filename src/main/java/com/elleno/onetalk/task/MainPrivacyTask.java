/*
 * Shows the privacy agreement in a dialog, as a WebView of a bundled HTML asset. Agreeing stores
 * "privacy_show", starts the UM statistics when a key is configured, and moves the timeline on. It
 * goes to onCheck when no runtime permissions apply or a grant decision already exists, and to
 * onGrant otherwise. Refusing finishes the activity.
 */
package com.elleno.onetalk.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.stat.UMUtil;
import com.elleno.util.DataUtil;

public class MainPrivacyTask implements Runnable, DialogInterface.OnClickListener, View.OnLongClickListener
{ private MainActivity main;
  
  public MainPrivacyTask(MainActivity main) {
    this.main = main;
  }
  
  public void run() {
    Context ctx = AssistUtil.newCompactTheme(main);
    AssistUtil.newCompactBuilder(ctx).setTitle("隐私协议").
    setView(wrapPage(ctx)).setPositiveButton("同意", this).
    setNegativeButton("不同意并退出", this).setCancelable(false).show();
  }
  
  public void onClick(DialogInterface dlg, int id) {//对话框按钮点击
    if (id == DialogInterface.BUTTON_POSITIVE) {//同意协议
      nextTask();
    } else main.finish();
  }
  /**
   * Consuming the long press stops the WebView's default long-press handling.
   */
  public boolean onLongClick(View v) { return true; }
  
  private FrameLayout wrapPage(Context ctx) {
    FrameLayout fl = new FrameLayout(ctx);
    WebView wv = new WebView(main);
    wv.setOnLongClickListener(this);
    wv.setWebViewClient(new WebViewClient()
    { public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links ending in "agree" load the address from AssistUtil.getAgreeUrl(3) instead of the
        // link itself.
        if (url.endsWith("agree")) {
          view.loadUrl(AssistUtil.getAgreeUrl(3));
          return true;
        } else return super.shouldOverrideUrlLoading(view, url);
      }
    });
    try {
      // The asset name comes from a string resource. The base URL lets relative links resolve, and
      // if reading throws, the page stays empty.
      String data = DataUtil.readText(ctx.getAssets().open(
        ctx.getString(R.string.asset_user_privacy)));
      wv.loadDataWithBaseURL("http://app-host.example/android/user-privacy.html",
      data, "text/html", "utf-8", "http://app-host.example/android/fail.html");
    } catch (Exception e) {}//加载页面
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    fl.addView(wv, lp);
    return fl;
  }
  
  private void nextTask() {
    // Nothing happens once the activity is finishing or has no timeline.
    if (!main.isFinishing() && main.getTimeline() != null) {
      setPrivacy(main, true);//设置已显示协议
      if (isAllowUM(main)) startUM(main);//UM集成
      // isSafe also sets the external path as a side effect, so it runs before onCheck.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
      || MainGrantTask.isSafe(main)) main.getTimeline().onCheck();
      else main.getTimeline().onGrant();
    }//尝试初始化视图
  }
  
  public static void setPrivacy(CoreActivity main, boolean flag) {
    main.getMainEdit().putBoolean("privacy_show", flag).commit();
  }
  public static boolean hasPrivacy(CoreActivity main) {
    return main.getMainPref().getBoolean("privacy_show", false);
  }
  public static boolean isAllowUM(CoreActivity main) {
    return true;
  }
  public static void startUM(CoreActivity main) {
    // Statistics start only when the manifest metadata "um.appid" is present.
    String appkey = AssistUtil.getMetaData(main, "um.appid");
    if (appkey != null) UMUtil.start(main, appkey);
  }
}
