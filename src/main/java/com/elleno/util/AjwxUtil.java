/*
 * Dispatches by reflection: objects registered under keys, plus one core object, are looked up
 * from a method string such as "key.name". The named public method taking (condition, JsonModal,
 * AjwxTask) is then invoked. runAjwxTask splits "callback@method" into an asynchronous AppAjwxTask
 * pushed to TaskDispatcher, or calls the port directly when there is no delimiter. The registry is
 * static state, and release empties it.
 */
package com.elleno.util;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AjwxUtil {
  public static final char ASYN_DELIM = '@';

  public static void release() {
    AjwxUtil.AJWX_CORE = null;
    AjwxUtil.AJWX_OBJS = null;
  }

  public static void regAjwxObj(String key, Object obj) {
    if (AjwxUtil.AJWX_OBJS == null) {
      AjwxUtil.AJWX_OBJS = new HashMap<>();
    }
    AjwxUtil.AJWX_OBJS.put(key, obj);
  }

  public static void regAjwxCore(Object obj) {
    AjwxUtil.AJWX_CORE = obj;
  }

  private static HashMap<String, Object> AJWX_OBJS;
  private static Object AJWX_CORE;

  /**
   * Lookup order: the prefix key, then coreKey when a registry exists, then the core object.
   * "user.login" calls login on the object under "user"; an unknown prefix still strips it and
   * falls back. A leading '.' (index 0) is not treated as a prefix.
   */
  public static Object runAjwxObj(Class<?> conType, Object condition, String method, JsonModal data, AjwxTask task, String coreKey) throws Exception {
    Object target = null;
    int index = method.indexOf('.');
    if (index > 0) {
      if (AJWX_OBJS != null) {
        target = AJWX_OBJS.get(method.substring(0, index));
      }
      method = method.substring(index + 1);
    }
    if (target == null) {
      if (AJWX_OBJS != null) {
        target = AJWX_OBJS.get(coreKey);
      } else {
        target = AJWX_CORE;
      }
      if (target == null) {
        target = AJWX_CORE;
      }
    }
    Method methodObj = null;
    if (target != null) {
      // The parameter type is conType, or the condition's runtime class when conType is null.
      // getMethod matches public methods with those exact types and throws NoSuchMethodException
      // otherwise.
      methodObj = target.getClass().getMethod(method, conType==null? condition.getClass(): conType, JsonModal.class, AjwxTask.class);
    }
    if (methodObj != null) {
      return methodObj.invoke(target, condition, data, task);
    } else {
      throw new NoSuchMethodException("method not found");
    }
  }

  /**
   * The same lookup without the coreKey step: a missing prefix goes straight to the core object.
   */
  public static Object runAjwxObj(Class<?> conType, Object condition, String method, JsonModal data, AjwxTask task) throws Exception {
    Object target = null;
    int index = method.indexOf('.');
    if (index > 0) {
      if (AJWX_OBJS != null) {
        target = AJWX_OBJS.get(method.substring(0, index));
      }
      method = method.substring(index + 1);
    }
    if (target == null) {
      target = AJWX_CORE;
    }
    Method methodObj = null;
    if (target != null) {
      methodObj = target.getClass().getMethod(method, conType==null? condition.getClass(): conType, JsonModal.class, AjwxTask.class);
    }
    if (methodObj != null) {
      return methodObj.invoke(target, condition, data, task);
    } else {
      throw new NoSuchMethodException("method not found");
    }
  }

  /**
   * data: 传给方法的数据；
   * method：方法名，带@时@前为回调方法名，@后为方法名，异步执行，回调在UI线程中执行；
   */
  public static Object runAjwxTask(AjwxPort port, String method, JsonModal data, Object receiver) {
    if (port == null) {
      Logger.t("AjwxUtil", "ajwx port is null", Logger.LEVEL_WARN);
      return null;
    }
    // For example, "onDone@load" runs load in the background and later calls onDone. Null is
    // returned at once, and the result reaches the receiver afterwards.
    int dot = method.indexOf(ASYN_DELIM);
    if (dot == -1) {
      return port.runAjwxObj(method, data, null);
    } else {
      AjwxTask task = new AppAjwxTask(port, receiver, method.substring(0, dot), method.substring(dot+1), data);
      TaskDispatcher.push(task);
      return null;
    }
  }
}
