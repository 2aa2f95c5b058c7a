/*
 * Holds process-wide state in static fields: the application context, the locale, the OEM name and
 * the SDK device-ID suffix. onCreate, or spInitApp for a host with its own Application, captures
 * the context and registers the lifecycle handler. Other classes read these values through the
 * static getters.
 */
package com.garvira.comm.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.garvira.sportal.jni.SPLibBridge;

import java.util.Locale;

public class SPApplication extends Application
{
    
    
    
    private static Context appContext;
    private static Locale appLocale;
    
    /**
     * Empty means no OEM. The setters store the trimmed name and turn null into empty.
     */
    private static String oemName = ""; // "" : default
    
    private static String sdkDevIDSuffix = "";
    
        
    public static String oemName(){
        return oemName;
    }
    /**
     * Sets the OEM name and re-initialises the native library.
     */
    public static void setSdkOem(String sdkOEM,Context ctx) {
        // The name is stored before the native library is re-initialised, so the reinit runs with
        // the new value already in place.
        oemName = sdkOEM != null ? sdkOEM.trim() : "";
        SPLibBridge.reInitLibrary(ctx, "");
    }
    
    public static void setOEMName(String sdkOEM) {
        oemName = sdkOEM != null ? sdkOEM.trim() : "";
    }
    
    public static void setLocale(Locale l) {
        appLocale = l;
    }
    public static boolean isLocale_En() {
        // Any language other than Chinese counts as English. An unset locale, or one whose string
        // form is shorter than two characters, gives false.
        if (appLocale == null || appLocale.toString().length() < 2 ) return false;

        return !appLocale.getLanguage().equalsIgnoreCase(Locale.CHINESE.getLanguage());
    }
    
    public static String getSdkDevIDSuffix(){
        return sdkDevIDSuffix;
    }
    
        
    public static void setSdkDevIDSuffix(){
        sdkDevIDSuffix = "_sdk";
    }
    
    public void onCreate() {
        super.onCreate();
        spInitApp(this);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            // A failed MultiDex install is swallowed, so startup goes on.
            MultiDex.install(this);
        }
        catch (Throwable e) {
        }
    }
	
    public static void spInitApp(Application app) {
        if (app != null) {            
            appContext = app.getApplicationContext();
            SPAppLifecycleHandler.registerToApplication(app);
        }
    }
    
    public static Context appContext() {
        return appContext;
    }
    
    public static void setAppContext(Context ctx) {
        // Only the first non-null context is kept. Later calls never replace a context that is
        // already set.
        if (ctx != null && appContext == null) {
            appContext = ctx.getApplicationContext();
        }
    }
    
    public static String getPkgName(Context ctx) {
        return ctx != null ? ctx.getPackageName() : "";
    }

}
