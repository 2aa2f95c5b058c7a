/*
 * Decides at startup whether the app keeps its files in shared external storage or in its own
 * app-specific directory, asking for phone-info and storage permissions when needed. run finishes
 * at once when all permissions are held, forces the sandbox on strict vendors or Android Q and
 * later, and otherwise shows a dialog whose buttons arrive in onClick. A permission result arrives
 * through onRequestPermissionsResult. Every path ends in nextTask, which probes writability,
 * stores "grant_main" and "sand_main" in the main preferences, and hands control back to the
 * timeline. isSafe is the static counterpart that reapplies the stored choice on later launches.
 */
package com.elleno.onetalk.task;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.AppUtil;
import com.elleno.util.CrashLog;
import com.elleno.util.DataUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.io.File;

public class MainGrantTask implements Runnable, DialogInterface.OnClickListener, GrantPort
{ private MainActivity main;
  public MainGrantTask(MainActivity main) {
    this.main = main;
  }
  public void run() {
    // This check needs all three permissions, including READ_PHONE_STATE, unlike the result check
    // below.
    if (isGranted(main)) nextTask(false);
    else if (GrantPermission.isVendorStrict() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      nextTask(true);//强制使用沙盒目录
    } else AssistUtil.buildDialog(main).setMessage("为了应用能够正确运行，部分权限需要您的授权：" +
    "手机信息、手机存储。若您拒绝部分权限，后期可以到设置重新授权。").setCancelable(false).
    setNegativeButton("关闭", this).setPositiveButton("授权", this).show();
  }
  private int req;//授权请求码
  public void onClick(DialogInterface dlg, int id) {//对话框按钮点击
    if (id == DialogInterface.BUTTON_NEUTRAL) {
      AssistUtil.showAppSettings(main);/*转到应用的设置页*/
      TaskDispatcher.post(new TaskReflex(this, "onWaitGrant"));
    } else if (id == DialogInterface.BUTTON_NEGATIVE) {
      main.finish();
    } else {
      // The denial message is passed only while req is 0.
      boolean ok = GrantPermission.grant(main, getGrants(),
      req, req == 0 ? "您拒绝了部分权限" : null, this);//返回是否已授?
      if (ok) nextTask(false);//已经授权成功
    }
  }
  
  /**
   * Returns true when every entry is granted, except that a denied READ_PHONE_STATE is allowed;
   * e.g. ps[0]=READ_PHONE_STATE with gs={DENIED, GRANTED, GRANTED} lets i reach 3, giving true. An
   * empty gs also gives true. ps must be at least as long as gs.
   */
  private boolean isGranted(String[] ps, int[] gs) {
    int i = 0;
    for (; i < gs.length; i++) {
      if (gs[i] == PackageManager.PERMISSION_GRANTED) continue;
      if (Manifest.permission.READ_PHONE_STATE.equals(ps[i])) continue;//豁免
      break;//有一条权限未授权
    } return (i == gs.length);
  }
  public void onRequestPermissionsResult(
    int req, String[] ps, int[] gs) {
    // A null result array, or any denied storage permission, sends the app to the sandbox.
    if (gs != null && isGranted(ps, gs)) nextTask(false);
    else nextTask(true);
  }
  /**
   * Even without a forced sandbox, a failed write probe switches to it. Both flags are committed
   * synchronously before onCheck, so the next stage reads the final choice.
   */
  private void nextTask(boolean sand) {
    if (sand) useSand(main);
    else if (!canWrite(main)) {
       useSand(main);//写手机内存失败。
       sand = true;
    } main.getMainEdit().putBoolean("grant_main", true).putBoolean("sand_main", sand).commit();
    if (main.getTimeline() != null) main.getTimeline().onCheck();//下一阶段
  }
  private static boolean canWrite(Context ctx) {
    // The current time is written to ".write" under the work path, and the success result of
    // copyTo is taken as the answer.
    String content = String.valueOf(System.currentTimeMillis());
    return DataUtil.copyTo(content, new File(AssistUtil.getWorkPath(ctx, ".write")), false);
  }
  private static void useSand(Context ctx) {
    // Points AppUtil.externalPath at the app-specific external files directory and moves the crash
    // log file there.
    AppUtil.externalPath = ctx.getExternalFilesDir(null).getAbsolutePath();
    Logger.c("external path: " + AppUtil.externalPath, Logger.LEVEL_INFO);
    CrashLog.setCrashLog(AppUtil.getFilePath(ctx, ctx.getString(R.string.file_log_crash)));
  }
  public static boolean isSafe(Context ctx) {
    boolean safe = true;
    // Returns false only when no grant decision was ever stored; otherwise it reapplies the stored
    // choice.
    if (CoreActivity.getAppMainPref(ctx).getBoolean("grant_main", false)) {//当成功授权
      if (CoreActivity.getAppMainPref(ctx).getBoolean("sand_main", false))//且用沙盒
      {
        AppUtil.externalPath = ctx.getExternalFilesDir(null).getAbsolutePath();
        CrashLog.setCrashLog(AppUtil.getFilePath(ctx, ctx.getString(R.string.file_log_crash)));
      }
      else if (!canWrite(ctx)) {//尝试写存储，但若未写入成功
        useSand(ctx);
        // A shared path that has stopped being writable is switched to the sandbox and remembered.
        CoreActivity.getAppMainEdit(ctx).putBoolean("sand_main", true).commit();
      }
    } else safe = false;
    return safe;
  }
  
  /**
   * READ_EXTERNAL_STORAGE exists only from API 16, hence the target annotation.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static String[] getGrants() {
    return new String[] {
      Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
  }
  public static boolean isGranted(MainActivity main) {
    String[] pa = getGrants();
    // The result is true only when the returned int equals the number requested, here 3.
    int i = GrantPermission.isGranted(main, pa);
    return i == pa.length;
  }
}
