/*
 * Asks for the combined runtime permission set and reports the outcome to an AjwxTask. On strict
 * vendor systems run shows a dialog instead of requesting, and its buttons lead to app settings or
 * to onShowRationale. The permission result, the dialog clicks and onShowRationale each post to
 * the task and then clear it, so the task gets one answer: "[1]" when everything passed, otherwise
 * "[0]" or null.
 */
package com.elleno.onetalk.task;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.AjwxTask;
import com.elleno.util.GrantPort;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

//授权检查任务
public class GrantCheckTask implements Runnable, DialogInterface.OnClickListener,
    GrantPort {

  private CoreActivity main;
  private AjwxTask task;
  /**
   * Set only on the strict-vendor path; onClick uses it to tell the first dialog, whose buttons
   * must still answer the task, from the later notice dialog, whose task was already answered.
   */
  private boolean asked;

  public GrantCheckTask(CoreActivity main, AjwxTask task) {
    this.main = main;
    this.task = task;
  }

  public void run() {
    if (GrantPermission.isVendorStrict()) {
      this.asked = true;
      //厂商限制严格时，引导用户到应用详情手动设置
      AssistUtil.buildDialog(main).setMessage("您若拒绝了部分权限导致功能无法正常使用，" + "需到应用详情手动设置。")
          .setCancelable(false).setNeutralButton("应用详情", this).setPositiveButton("自动检查",
          this).show();
    } else {
      // Stored under grant_port before the request is made; request code 0 is not checked when the
      // result arrives.
      main.setShared("grant_port", this);
      ActivityCompat.requestPermissions(main, getGrants(), 0);
    }
  }

  public void onClick(DialogInterface dialog, int which) {
    if (asked) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        // The method is named by string, so renaming onShowRationale breaks this call; the return
        // skips the settings branch below.
        TaskDispatcher.startReflex(this, "onShowRationale");
        return;
      } else {
        // Any other button answers null, and a neutral press then falls through to open app
        // settings.
        task.post(null);
        task = null;
      }
    }
    if (which == DialogInterface.BUTTON_NEUTRAL) {
      AssistUtil.showAppSettings(main);
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Granted results are 0 and denied ones are negative, so the sum is 0 only when nothing was
    // denied: [0, -1, 0] sums to -1 and posts null. An empty result array also sums to 0 and posts
    // "[1]".
    int not = 0;
    for (int code : grantResults) {
      not += code;
    }
    //全部允许后，直接提交结果
    if (not == 0) {
      task.post("[1]");
    } else {
      task.post(null);
      AssistUtil.buildDialog(main).setMessage("您拒绝了部分权限，后期可重新授权。")
          .setNeutralButton("应用详情", this).setPositiveButton("确定", this).show();
    }
    task = null;
  }

  public void onShowRationale() {
    int not = 0;
    if (! GrantPermission.checkCamera(main, true)) {
      not ++;
    }
    if (! GrantPermission.checkStorage(main, true)) {
      not ++;
    }
    if (! GrantPermission.checkLocation(main, true)) {
      not ++;
    }
    // "[1]" needs all three checks to pass; one failure, such as storage alone, gives "[0]".
    if (not == 0) {
      task.post("[1]");
    } else {
      task.post("[0]");
    }
    task = null;
  }

  public static String[] getGrants() {
    ArrayList<String> list = new ArrayList<String>();
    for (String s : MainGrantTask.getGrants()) {
      list.add(s);
    }
    for (String s : GrantSomeTask.getGrants()) {
      list.add(s);
    }
    list.add(Manifest.permission.READ_CONTACTS);
    return list.toArray(new String[list.size()]);
  }

  public static boolean isGranted(CoreActivity main) {
    String[] pa = getGrants();
    int is = GrantPermission.isGranted(main, pa);
    // True only when the value returned for the full combined array equals its length.
    return (is == pa.length);
  }
}
