/*
 * Drives an android.webkit.WebView: stopping and pausing it, injecting JavaScript into the loaded
 * page, and pointing its HTTP traffic at a proxy host and port. JavaScript is base64-encoded and
 * handed to a javascript: URL that decodes it inside the page and appends it as a script element.
 * setProxy picks one of four reflection-based routines by API level; each walks hidden framework
 * fields and methods, the three older ones through getFieldValueSafely, and reports success as a
 * boolean. Several entry points first turn off password saving and file access on the WebView's
 * settings before acting.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garvira.PLog;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SPWebViewUtil {
    public static void stopLoading(final WebView wv) {
        try {
            wv.getSettings().setSavePassword(false);
            wv.getSettings().setAllowFileAccess(false);
            wv.loadUrl("about:blank");
            wv.stopLoading();
            // Loading about:blank replaces the current page before loading is halted; onPause is
            // then looked up by name on WebView and invoked by reflection, and any failure is only
            // logged.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(wv, (Object[]) null);
        } catch (Throwable tr) {
            PLog.v(tr);
        }
    }

    public static void injectJScriptCode(WebView wv, String js) {
        // NO_WRAP keeps the base64 text on one line, which matters because it is placed inside a
        // single-quoted JavaScript string literal, where only base64 characters then appear.
        String b64 = Base64.encodeToString(js.getBytes(), Base64.NO_WRAP);
        injectJScriptBase64(wv, b64);
    }

    public static void injectJScriptAsset(Context ctx, WebView wv, String fileName) {
        InputStream fis = null;
        try {
            fis = ctx.getAssets().open(fileName);
            // The asset must already hold base64 text, since it is passed on unencoded, unlike in
            // injectJScriptCode; the buffer is sized by available() and filled by a single read,
            // errors are ignored, and the stream is closed in finally.
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            String s = new String(buffer);
            injectJScriptBase64(wv, s);
        } catch (Exception e) {
            //ignore
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    private static void injectJScriptBase64(final WebView wv, String s) {
        wv.getSettings().setSavePassword(false);
        wv.getSettings().setAllowFileAccess(false);
        // The immediately invoked function decodes the payload with window.atob and appends a new
        // script element to the page's head, so the code runs in the page's own context; a page
        // without a head element makes item(0) null and the append throws inside the page.
        wv.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" + "var script = document.createElement('script');" + "script.type = 'text/javascript';" + "script.innerHTML = window.atob('" + s + "');" + "parent.appendChild(script)" + "})()");
    }

    private static void injectJScript(final WebView wv, String s) {
        wv.getSettings().setSavePassword(false);
        wv.getSettings().setAllowFileAccess(false);
        // evaluateJavascript is available from API 19; the value passed to the callback is
        // discarded.
        wv.evaluateJavascript(s, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    public static boolean setProxy(WebView wv, String host, int port) {
        boolean result = false;
        try {
            wv.getSettings().setSavePassword(false);
            wv.getSettings().setAllowFileAccess(false);
            // API 13 and below take the pre-4.0 path, 14 to 15 the ICS path, 16 to 18 the Jelly
            // Bean path, and 19 and above the KitKat path with "android.app.Application" as the
            // class holding mLoadedApk; any Throwable leaves false.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                result = setProxyUpToHC(wv, host, port);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                result = setProxyICS(wv, host, port);
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                result = setProxyJB(wv, host, port);
            } else {
                result = setProxyKKPlus(wv, host, port, "android.app.Application");
            }
        } catch (Throwable ignore) {
        }
        return result;
    }


    /**
     * setProxy to WebKit for < 4.0
     */
    private static boolean setProxyUpToHC(WebView wv, String host, int port) {
        PLog.v("Setting proxy with <= 3.2 API.");

        try {
            // Builds an org.apache.http.HttpHost for host and port by reflection; failure to load
            // or construct it falls to the outer catch and returns false.
            Class httpHost = Class.forName("org.apache.http.HttpHost");
            Constructor httpHostConstructor = httpHost.getDeclaredConstructor(String.class, int.class);
            Object mProxyHost = httpHostConstructor.newInstance(host, port);

            // get its class
            Class networkClassName = null;
            try {
                networkClassName = Class.forName("android.webkit.Network");
                if (networkClassName == null) {
                    PLog.i("failed to get class for android.webkit.Network");
                    return false;
                }
            } catch (Exception e) {
                PLog.i("error getting network: " + e);
                return false;
            }

            // try to get its getInstance method or class
            Method getInstanceMethod = null;
            try {
                // Obtains the android.webkit.Network singleton through its static
                // getInstance(Context), using the WebView's context; invoking a static method
                // ignores the target argument passed to invoke.
                getInstanceMethod = networkClassName.getMethod("getInstance", Context.class);
                if (getInstanceMethod == null) {
                    PLog.i("failed to get getInstance method");
                }
            } catch (Exception e) {
                PLog.i("error getting network: " + e);
                return false;
            }

            // try to get its instance
            Object networkClass = null;
            try {
                networkClass = getInstanceMethod.invoke(networkClassName, wv.getContext());
            } catch (Exception e) {
                PLog.i("error getting network: " + e);
                return false;
            }
            if (networkClass == null) {
                PLog.i("error getting network: network is null");
                return false;
            }


            // get the class declared field mRequestQueue
            // which is already instantiated
            Field mRequestQueueField = null;
            Object mRequestQueueObject = null;
            try {
                // Reads the already created request queue from the Network instance; a null queue
                // leaves nothing to update, so the method returns false.
                mRequestQueueField = networkClassName.getDeclaredField("mRequestQueue");
                mRequestQueueObject = getFieldValueSafely(mRequestQueueField, networkClass);
            } catch (Exception e) {
                PLog.i("error getting field value");
                return false;
            }
            if (mRequestQueueObject == null) {
                PLog.i("Request queue is null");
                return false;
            }

            // get the ProxyHost field from the field mRequestQueue
            Field mProxyHostField = null;
            try {
                Class requestQueueClass = Class.forName("android.net.http.RequestQueue");
                mProxyHostField = requestQueueClass.getDeclaredField("mProxyHost");
            } catch (Exception e) {
                PLog.i("error getting proxy host field");
                return false;
            }

            // Set the new value for the mProxyHost field
            // of the object requestQueueObject from the field
            // mRequestQueueField of the class in networkClass
            boolean wasAccessible = mProxyHostField.isAccessible();
            // The field's previous accessibility was captured above so the finally block can
            // restore it whether or not the assignment succeeds.
            try {
                mProxyHostField.setAccessible(true);
                mProxyHostField.set(mRequestQueueObject, mProxyHost);
            } catch (Exception e) {
                PLog.i("error setting proxy host");
            } finally {
                mProxyHostField.setAccessible(wasAccessible);
            }

            PLog.v("Setting proxy with <= 3.2 API successful!");
            return true;
        } catch (Exception ex) {
            PLog.i("error org.apache.http.HttpHost: " + ex);
            return false;
        }

    }

    /**
     * Set the network proxy for ICS
     */
    private static boolean setProxyICS(WebView wv, String host, int port) {
        try {
            PLog.v("Setting proxy with 4.0 API.");

            // updateProxy(ProxyProperties) on JWebCoreJavaBridge is resolved first, so a platform
            // without these hidden classes fails before any field is read.
            Class WebViewCoreClass = Class.forName("android.webkit.JWebCoreJavaBridge");
            Class params[] = new Class[1];
            params[0] = Class.forName("android.net.ProxyProperties");
            Method updateProxyInstanceMethod = WebViewCoreClass.getDeclaredMethod("updateProxy", params);


            // Get the WebViewCore;
            Class webViewClass = Class.forName("android.webkit.WebView");
            // Walks WebView.mWebViewCore, then WebViewCore.mBrowserFrame, then
            // BrowserFrame.sJavaBridge; the bridge is the object on which updateProxy is invoked.
            Field mWebViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
            Object mWebViewCoreObject = getFieldValueSafely(mWebViewCoreField, wv);
            Class webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            Field mBrowserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
            Object mBrowserFrameObject = getFieldValueSafely(mBrowserFrameField, mWebViewCoreObject);
            Class browserFrameClass = Class.forName("android.webkit.BrowserFrame");
            Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
            Object sJavaBridgeObject = getFieldValueSafely(sJavaBridgeField, mBrowserFrameObject);


            // Create a new ProxyProperties(host, port, null) instance and invoke using sJavaBridge the updateProxyInstanceMethod
            Object proxyProperties = Class.forName("android.net.ProxyProperties")
                    .getConstructor(String.class, int.class, String.class).newInstance(host, port, null);

            // The ProxyProperties passed here was built with host, port and a null third String
            // argument; any exception in the chain is logged and returns false.
            updateProxyInstanceMethod.invoke(sJavaBridgeObject, proxyProperties);

            PLog.v("Setting proxy with 4.0 API successful!");

            return true;
        } catch (Exception ex) {
            PLog.i("failed to set HTTP proxy: " + ex);
            return false;
        }
    }


    /**
     * Set the network proxy for JB
     */
    private static boolean setProxyJB(WebView wv, String host, int port) {
        PLog.v("Setting proxy with 4.1 - 4.3 API.");

        try {
            Object webViewCoreObj = null;
            Object mBrowserFrameObj = null;
            Object sJavaBridgeObj = null;
            Object mWebViewClassicObj = null;
            Constructor proxyPropertiesConstructor = null;
            Class arg[] = null;

            Class webViewClassicClass = Class.forName("android.webkit.WebViewClassic");
            arg = new Class[1];
            arg[0] = Class.forName("android.webkit.WebView");
            // Here the same field chain as the ICS path starts from the object returned by
            // WebViewClassic.fromWebView(wv) instead of from the WebView itself.
            Method mtd = webViewClassicClass.getDeclaredMethod("fromWebView", arg);
            mWebViewClassicObj = mtd.invoke(null, wv);


            // class WebViewClassic method mWebViewCore
            webViewCoreObj = getFieldValueSafely(Class.forName("android.webkit.WebViewClassic").getDeclaredField("mWebViewCore"), mWebViewClassicObj);

            //  class WebViewCore field mBrowserFrame
            mBrowserFrameObj = getFieldValueSafely(Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame"), webViewCoreObj);
            // find correct method
            sJavaBridgeObj = getFieldValueSafely(Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge"), mBrowserFrameObj);
            proxyPropertiesConstructor = Class.forName("android.net.ProxyProperties").getConstructor(String.class, int.class, String.class);
            Class webViewCoreClassName = Class.forName("android.webkit.JWebCoreJavaBridge");
            arg = new Class[1];
            arg[0] = Class.forName("android.net.ProxyProperties");
            Method updateProxyInstanceMethod = webViewCoreClassName.getDeclaredMethod("updateProxy", arg);

            // Any exception along the chain, including a null intermediate object, is caught and
            // reported as false; success is logged only after this invoke returns.
            updateProxyInstanceMethod.invoke(sJavaBridgeObj, proxyPropertiesConstructor.newInstance(host, port, null));

        } catch (Exception e) {
            PLog.i("Setting proxy with >= 4.1 API failed with error: " + e.getMessage());
            return false;
        }
        PLog.v("Setting proxy with 4.1 - 4.3 API successful!");

        return true;
    }


    /**
     * Set the network proxy for KK+
     */
    private static boolean setProxyKKPlus(WebView wv, String host, int port, String appClass) {
        PLog.v("Setting proxy with >= 4.4 API.");

        Context appContext = wv.getContext().getApplicationContext();
        // JVM-wide proxy properties for http and https are set first, e.g. port 8080 becomes the
        // string "8080"; they stay set even when the receiver lookup below fails and false is
        // returned.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");
        try {
            Class applicationClass = Class.forName(appClass);
            // getField finds only public fields, searching superclasses too; the value is read
            // from the application context, and LoadedApk.mReceivers then gives a map whose values
            // are maps keyed by receiver objects.
            Field mLoadedApkField = applicationClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);

            // Every registered receiver whose class name contains "ProxyChangeListener" has its
            // onReceive called directly with a PROXY_CHANGE intent, after the properties above are
            // set; true is returned even when no receiver matches.
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                        onReceiveMethod.invoke(rec, appContext, intent);
                    }
                }
            }
            PLog.v("Setting proxy with >= 4.4 API successful!");
            return true;
        } catch (Exception e) {
            PLog.i(e);
        }

        return false;
    }


    private static Object getFieldValueSafely(Field field, Object classInstance) throws IllegalArgumentException, IllegalAccessException {
        // The field is made accessible only for the read and the earlier flag is put back; for a
        // static field Field.get ignores classInstance, which is how sJavaBridge is read through a
        // BrowserFrame instance.
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object result = field.get(classInstance);
        field.setAccessible(oldAccessibleValue);
        return result;
    }
}
