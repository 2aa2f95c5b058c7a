/*
 * Carries one asynchronous call. On a worker thread, run calls the port; post then stores the
 * result and either hands it straight to an AjwxPost receiver or reposts this task. The second
 * run, on the main thread, uses reflection to invoke the receiver's one-argument Object method
 * named by feedback, with the stored result.
 */
package com.elleno.util;

import android.os.Looper;

import java.lang.reflect.Method;

public class AppAjwxTask implements AjwxTask {
  private Object result;
  private AjwxPort port;
  private Object receiver;
  private String feedback;
  private String method;
  private JsonModal data;

  public AppAjwxTask(AjwxPort port, Object receiver, String feedback, String method, JsonModal data) {
    this.port = port;
    this.receiver = receiver;
    this.feedback = feedback;
    this.method = method;
    this.data = data;
  }

  public void run() {
    // 在UI线程中处理
    if (Looper.myLooper() == Looper.getMainLooper()) {
      try {
        Method call = receiver.getClass().getDeclaredMethod(feedback, Object.class);
        call.invoke(receiver, result);
      } catch (NoSuchMethodException ex) {
        Logger.t("AppAjwxTask", feedback + " not found");
      } catch (Exception ex) {
        Logger.t("AppAjwxTask", "invoke method error", ex);
      }
      return;
    }
    // 在后台线程中请求
    Object result = port.runAjwxObj(method, data, this);
    // A port that will post later returns this task itself; any other return value is taken as the
    // finished result.
    if (result != this) { // 不是后台任务的ajwx port实现可以直接返回结果
      post(result);
    }
  }

  public void post(Object result) {
    this.result = result;
    if (receiver == null) { // 没有接收者时不回调
      return;
    }
    if (receiver instanceof AjwxPost) {
      ((AjwxPost)receiver).post(result);
    } else {
      TaskDispatcher.post(this);
    }
  }
}
