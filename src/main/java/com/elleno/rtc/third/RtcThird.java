/*
 * Loads optional RTC back ends by class name through reflection and gives them a do-nothing base
 * to extend. The static helpers call each named class's own static checkRtc, startRtc, closeRtc or
 * releaseRtc. check must run first, because start, close and release return early until it has,
 * and the names that pass check are kept in RTC_THIRD for the *Default variants. An instance acts
 * as a per-page handle: create builds one, bind stores a shared worker object, and callWorker
 * invokes its methods by name. The instance methods are hooks whose defaults log, draw a
 * placeholder or return fixed values.
 */
package com.elleno.rtc.third;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class RtcThird {
    final public static String TAG = "RtcThird";

    /**
     * Cleared by release but not by releaseSpecial.
     */
    public static RtcCaller RTC_CALLER;
    /**
     * Set by the first check and reset only by release.
     */
    private static boolean loaded; //是否已执行过 check
    /**
     * Class names whose checkRtc returned true or null. It stays null when none pass.
     */
    public static String[] RTC_THIRD;
    /**
     * Shared by all instances. Set by bind, cleared by unbind, and while it is set create returns
     * null.
     */
    public static Object RTC_WORKER;

    /**
     * Builds the class through its no-arg constructor and returns whatever its onCreate gives
     * back. The result is null when a worker is already bound, the class is missing, it is not a
     * RtcThird, or construction throws.
     */
    public static RtcThird create(String name, Object pageEvent, JsonModal user) {
        RtcThird third = null;
        if (RTC_WORKER == null) {
            try {
                Class<?> clazz  = Class.forName(name);
                Object object = clazz.newInstance();
                if (object instanceof RtcThird) {
                    third = ((RtcThird) object).onCreate(pageEvent, user);
                } else {
                    throw new RuntimeException("["+name+"] not rtc third");
                }
            } catch (ClassNotFoundException e) {
                Logger.t(TAG, "rtc third not found: "+ name );
            } catch (Exception ex) {
                Logger.t(TAG, "rtc third error", ex);
            }
        }
        return third;
    }

    public static boolean isSupported(String names) {
        // With null, the call only asks whether any back end passed check.
        if (names == null) return RTC_THIRD != null; //判断是否支持 RTC
        if (RTC_THIRD == null) return false;
        // With no dot, the stored name is lowercased and searched for the argument, which is not
        // lowercased. For example "foo" matches "com.x.FooRtc" but "Foo" does not. With a dot, the
        // stored name must end with the argument.
        if (names.indexOf('.') == -1) {
            for (int i = 0; i < RTC_THIRD.length; i++) {
                if (RTC_THIRD[i].toLowerCase().contains(names)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < RTC_THIRD.length; i++) {
                if (RTC_THIRD[i].endsWith(names)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up a static method that takes a Context and is declared on the class itself; inherited
     * ones are not found by getDeclaredMethod. It is invoked with a null receiver. A void method
     * yields null and counts as success, so startRtc reports true, while a checkRtc returning
     * false reports false. Any failure is logged and gives false.
     */
    private static boolean invokeMethod(String name, Context cxt, String classname) {
        boolean strong = false;
        try {
            Class<?> rttt = RtcThird.class;
            Class<?> clazz = Class.forName(classname);
            if (!rttt.isAssignableFrom(clazz)) {
                throw new RuntimeException("["+classname+"] not rtc third");
            }
            Method method = clazz.getDeclaredMethod(name, Context.class);
            Object result = method.invoke(null, cxt);
            if (result == null || Boolean.TRUE.equals(result)) {
                strong = true;
            }
        } catch (ClassNotFoundException e) {
            Logger.t(TAG, "rtc third not found: "+ classname);
        } catch (Exception ex) {
            Logger.t(TAG, "rtc third error", ex);
        }
        return strong;
    }

    public static boolean checkRtc(Context cxt) {
        // A subclass must declare its own static checkRtc, because invokeMethod never reaches this
        // one.
        return false; //代表 RTC 第三方库不工作
    }
    public static void startRtc(Context cxt) {}
    public static void closeRtc(Context cxt) {}
    public static void releaseRtc(Context cxt) {}

    /**
     * Only the first call probes the classes. Later calls, even with other names, just start them.
     * loaded is set even when no class passes, and in that case RTC_THIRD keeps its previous
     * value.
     */
    public static void check(Context cxt, String ... classnames) {
        if (classnames == null || classnames.length == 0) return;
        if (loaded) {
            start(cxt, classnames);
        } else {
            loaded = true;
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < classnames.length; i++) {
                if (invokeMethod("checkRtc", cxt, classnames[i])) {
                    values.add(classnames[i]);
                }
            }
            if (values.size() > 0) {
                RTC_THIRD = values.toArray(new String[values.size()]);
            }
        }
    }
    public static void start(Context cxt, String ... classnames) {
        // What startRtc returns is ignored here.
        if (classnames == null || classnames.length == 0 || !loaded) return;
        for (int i = 0; i < classnames.length; i++) {
            invokeMethod("startRtc", cxt, classnames[i]);
        }
    }
    public static void startDefault(Context cxt) {
        if (RTC_THIRD != null) start(cxt, RTC_THIRD);
    }
    public static void close(Context cxt, String ... classnames) {
        if (classnames == null || classnames.length == 0 || !loaded) return;
        for (int i = 0; i < classnames.length; i++) {
            invokeMethod("closeRtc", cxt, classnames[i]);
        }
    }
    public static void closeDefault(Context cxt) {
        if (RTC_THIRD != null) close(cxt, RTC_THIRD);
    }
    public static void release(Context cxt, String ... classnames) {
        if (classnames == null || classnames.length == 0 || !loaded) return;
        // loaded is cleared first, so the next check probes again from scratch.
        loaded = false;
        for (int i = 0; i < classnames.length; i++) {
            invokeMethod("releaseRtc", cxt, classnames[i]);
        }
        RTC_CALLER = null;
        RTC_THIRD = null;
    }
    public static void releaseDefault(Context cxt) {
        if (RTC_THIRD != null) release(cxt, RTC_THIRD);
    }
    public static void releaseSpecial(Context cxt, String ... classnames) {
        //只释放指定的类，不重置 loaded、RTC_CALLER、RTC_THIRD
        if (classnames == null || classnames.length == 0 || !loaded) return;
        for (int i = 0; i < classnames.length; i++) {
            invokeMethod("releaseRtc", cxt, classnames[i]);
        }
    }

    /**
     * clazz may be null (meaning the object's own class), a class name String or a Class, and
     * argTypes entries follow the same rule. Primitive types need a Class such as int.class,
     * because Class.forName cannot resolve "int". Only declared methods are found. A null return
     * is ambiguous: it comes from a void method, a null result, or any failure, which is logged.
     */
    public static Object callWorker(
             Object object, Object clazz,
             String name, Object[] argTypes, Object[] argVales) {
        try {
            Class<?> clazzz;
            if (clazz == null) {
                clazzz = object.getClass();//自己
            } else if (clazz instanceof String) {
                clazzz = Class.forName(clazz.toString());
            } else {
                clazzz = (Class<?>) clazz;
            }
            Method method;
            if (argTypes == null) {
                method = clazzz.getDeclaredMethod(name);
                return method.invoke(object);
            } else {
                Class<?>[] paramTypes = new Class<?>[argTypes.length];
                for (int i = 0; i < argTypes.length; i++) {
                    if (argTypes[i] instanceof String) {
                        paramTypes[i] = Class.forName(argTypes[i].toString());
                    } else {
                        paramTypes[i] = (Class<?>) argTypes[i];
                    }
                }
                method = clazzz.getDeclaredMethod(name, paramTypes);
                return method.invoke(object, argVales);
            }
        } catch (NoSuchMethodException e) {
            Logger.t(TAG, "worker method ["+name+"] not found");
        } catch (Exception ex) {
            Logger.t(TAG, "worker invoke error", ex);
        }
        return null;
    }
    /**
     * Returns null without calling anything when no worker is bound.
     */
    public static Object callWorker(String name, Object[] argTypes, Object[] argVales) {
        if (RTC_WORKER == null) return null;
        return callWorker(RTC_WORKER, null, name, argTypes, argVales);
    }

    /**
     * create returns this method's result, so an override may hand back a different instance.
     */
    public RtcThird onCreate(Object pageEvent, JsonModal user) {
        return this;
    }

    public void onDisposeRender() {}
    public void onCreateLocal() {}
    public void onCreateRemote(String to) {}

    /**
     * The default posts a task that adds a centered white "RTC" label to the layout. The runnable
     * is posted only after the label is added.
     */
    public void onCreateRender(final FrameLayout layout, final Runnable runnable, RtcLayout iLayout) {
        TaskDispatcher.post(new Runnable() { public void run() {
            Context cxt = layout.getContext();
            TextView textView = new TextView(cxt);
            textView.setTextColor(Color.WHITE);
            textView.setText("RTC");
            textView.setTextSize(36f);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            layout.addView(textView, params);
            if (runnable != null) TaskDispatcher.post(runnable);
        }});
    }
    public void setAudio(boolean mute) {}
    public void setVideo(boolean mute) {}
    public void switchAudio(String from, int proto) {}
    public void switchCamera() {}
    /**
     * The enable* hooks report true by default.
     */
    public boolean enableVideoTrack() {return true;}
    public void switchVideoTrack() {}
    public boolean enableAudioTrack() {return true;}
    public void switchAudioTrack() {}
    public boolean enableSpeakOn() {return true;}
    public void switchSpeakOn() {}

    /**
     * Both default to false.
     */
    public boolean shrink(JsonModal config) { return false; }
    public boolean shrinks(JsonModal config) { return false; }
    public boolean isConnected() {return true;}

    public int getPeerCount() {return 0;}
    public boolean containsPeer(String from) {return false;}
    public void removePeer(String from) {}

    /**
     * Both overloads write the one shared static, so binding from any instance replaces the worker
     * for all of them.
     */
    public void bind(Object worker, boolean screen) {
        RTC_WORKER = worker;
    }
    public void bind(Object worker) {
        RTC_WORKER = worker;
    }
    public void unbind() {RTC_WORKER = null;}

    /**
     * The call hooks only log their target and payload by default.
     */
    public void callSyn(Object users, String callSession) {
        Logger.t(TAG, "callSyn: to="+ users +",payload="+callSession);
    }
    public void callAck(String from, String callConfirm) {
        Logger.t(TAG, "callAck: to="+ from +",payload="+callConfirm);
    }
    public void callOut(String from, String callCancel) {
        Logger.t(TAG, "callOut: to="+ from +",payload="+callCancel);
    }
    ////////////////////////////////////////////////
    public void onCreate() {
        // The lifecycle hooks only log by default.
        Logger.t(TAG, "onCreate");
    }

    public void onPause() {
        Logger.t(TAG, "onPause");
    }

    public void onResume() {
        Logger.t(TAG, "onResume");
    }

    public void onDestroy() {
        Logger.t(TAG, "onDestroy");
    }
}
