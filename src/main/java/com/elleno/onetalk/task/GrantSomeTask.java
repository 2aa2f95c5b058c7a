/*
 * Asks once for camera, audio and location permissions and records that the prompt was handled.
 * run goes straight to nextTask when all four are held or the vendor is strict; otherwise the
 * dialog's single button starts the request. nextTask then runs at once when grant returns true,
 * or later from onRequestPermissionsResult. It sets the grant_some preference and, when the task
 * was built with doze set, moves on to the battery-optimization check.
 */
package com.elleno.onetalk.task;

import android.Manifest;
import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.GrantPort;

//部分权限授权任务
public class GrantSomeTask implements Runnable, DialogInterface.OnClickListener, GrantPort {

  private CoreActivity main;
  /**
   * Stays false with the single-argument constructor, so that path never reaches
   * GrantDozeTask.checkDoze.
   */
  private boolean doze;

  public GrantSomeTask(CoreActivity main) {
    this.main = main;
  }

  public GrantSomeTask(CoreActivity main, boolean doze) {
    this.main = main;
    this.doze = doze;
  }

  public void run() {
    if (isGranted(main) || GrantPermission.isVendorStrict()) {
      nextTask();
    } else {
      try {
        AssistUtil.buildDialog(main).setMessage(
            "为了完整使用聊天和视频通话功能，部分权限需要您的授权：相机、录音、定位。" +
                "若您拒绝部分权限，后期可以到设置重新授权。").setCancelable(
            false).setPositiveButton("授权", this).show();
      } catch (Exception ex) {
        // A failed dialog is only logged; nextTask does not run, so grant_some stays unset.
        main.log.d("show error", ex);
      }
    }
  }

  public void onClick(DialogInterface dialog, int which) {
    // A true result calls nextTask here; otherwise nextTask is left to onRequestPermissionsResult.
    boolean ok = GrantPermission.grant(main, getGrants(), 0, null, this);
    if (ok) {
      nextTask();
    }
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The grant results are not read: any answer, even all denials, marks the prompt as handled.
    nextTask();
  }

  private void nextTask() {
    main.getMainEdit().putBoolean("grant_some", true).commit();
    if (doze) {
      GrantDozeTask.checkDoze(main);
    }
  }

  public static boolean isSafe(CoreActivity main) {
    // Reports that the prompt was handled, not that the permissions are held; isGranted checks
    // those.
    return main.getMainPref().getBoolean("grant_some", false);
  }

  public static String[] getGrants() {
    return new String[]{
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
  }

  public static boolean isGranted(CoreActivity main) {
    String[] pa = getGrants();
    int is = GrantPermission.isGranted(main, pa);
    return (is == pa.length);
  }
}
