/*
 * Prompts the user to exempt the app from battery optimization and then points them to app
 * settings. run skips the prompt when the exemption is already held. Otherwise a chain of dialogs
 * shares this listener, and the step counter tells clicks in the first dialog apart from clicks in
 * the follow-up dialogs. Static helpers store the do-not-show choice and decide, through
 * checkDoze, whether the task is posted at all.
 */
package com.elleno.onetalk.task;

import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.HwMdm;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.XmMdm;
import com.elleno.util.TaskDispatcher;

//系统电池优化管理
public class GrantDozeTask implements Runnable, DialogInterface.OnClickListener {

  public GrantDozeTask(CoreActivity main) {
    this.main = main;
  }

  private CoreActivity main;

  public void run() {
    if (isGranted(main)) { //已经授权，继续下一任务
      nextTask();
    } else {
      AssistUtil.buildDialog(main).setMessage(
          "您的系统可能对应用启用了电池优化策略，这将影响应用后台消息的接收，" +
              "建议您关闭应用的电池优化策略。").setCancelable(false).setNeutralButton(
              "电池优化",
              this).setNegativeButton("不再提示", this).setPositiveButton("关闭", this).show();
    }
  }

  /**
   * 0 while the first dialog is showing; each path out of it raises the counter before a follow-up
   * dialog appears, so that dialog's clicks land in the else branch.
   */
  private int step = 0;

  public void onClick(DialogInterface dialog, int which) {
    if (step == 0) {
      nextTask();
      if (which == DialogInterface.BUTTON_NEUTRAL) {
        // The returned flag only chooses the wording of the follow-up dialog built in nextStep.
        boolean ok = RtcUtil.setIgnoringBatteryOptimizations(main);
        nextStep(ok);
      } else {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
          // Only the negative button stores the do-not-show choice; the positive button closes the
          // prompt and shows the same hint.
          setShow(main, false);
        }
        ++ step;
        AssistUtil.buildDialog(main).setMessage(
            "您可以到“我的”->“在线保持设置”，重新打开配置界面。" +
                "或者参考“我的”->“设置”->“视频通话”->“接收通知配置方法”里面的例子，" +
                "在系统设置里面配置相关选项。").setPositiveButton("好的", this).show();
      }
    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
      // In follow-up dialogs only the app-details button acts; any other button just closes the
      // dialog.
      AssistUtil.showAppSettings(main);
    }
  }

  private void nextStep(boolean ok) {
    ++ step;
    String msg;
    if (ok) {
      msg = "为了应用能够立即处理系统的后台消息，建议您打开“应用详情”，" +
          "配置允许后台运行等选项。";
    } else {
      msg = "应用无法打开配置界面，可能系统不支持。您可以尝试打开“应用详情”，" +
          "配置允许后台运行等选项。";
    }
    AssistUtil.buildDialog(main).setMessage(msg).setNeutralButton(
        "应用详情",
        this).setPositiveButton("关闭", this).show();
  }

  private void nextTask() {
  }

  public static void setShow(CoreActivity main, boolean flag) {
    // commit writes the preference synchronously, so the flag is stored before the dialog sequence
    // goes on.
    main.getMainEdit().putBoolean("grant_doze_show", flag).commit();
  }

  public static boolean canShow(CoreActivity main) {
    return false;
  }

  public static boolean isGranted(CoreActivity main) {
    return RtcUtil.isIgnoringBatteryOptimizations(main);
  }

  public static boolean checkMdm(CoreActivity main) {
    return HwMdm.canShow(main, 2) || XmMdm.canShow(main);
  }

  public static void checkDoze(CoreActivity main) {
    // Either vendor MDM check returning true suppresses the prompt, whatever canShow says.
    if (! checkMdm(main) && canShow(main)) {
      TaskDispatcher.post(new GrantDozeTask(main));
    }
  }
}
