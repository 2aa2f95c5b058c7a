/*
 * Turns package add, replace and remove broadcasts into callbacks. Listeners sit in one shared
 * static list, and each declares a bit mask of the actions it wants. onReceive maps the broadcast
 * to one bit, strips the package name, and calls every listener whose mask contains that bit.
 */
package com.garvira.comm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvira.PLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPAppReceiver extends BroadcastReceiver{
    
    public static  interface OnAppChangedListener {
        public int getAction();
        public void onAppChanged(int act,String pkgname);
    }
    
    /**
     * The actions are distinct bits, so one listener can ask for several at once. For example,
     * getAction() returning 5 (1|4) hears adds and removals but not replacements.
     */
    final public static  int ACTION_APP_ADDED   = 1; 
    final public static  int ACTION_APP_REPLACED = 2; 
    final public static  int ACTION_APP_REMOVED   = 4; 

    
    private static List<OnAppChangedListener> listeners = Collections.synchronizedList(new ArrayList<OnAppChangedListener>());
    private static SPAppReceiver instance = null;
    
    public static synchronized void startRecv(Context ctx) {
       if (instance == null) {
           ctx = ctx.getApplicationContext();
       }
    }
    
    public static synchronized void stopRecv(Context ctx) {
        if (instance != null) {
            ctx = ctx.getApplicationContext();
            instance = null;
            listeners.clear();
        }
     }
     
    public static void addListener(OnAppChangedListener l) {
        // The contains check stops a listener from being registered twice, so it is called once
        // per event.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }
    public static void removeListener(OnAppChangedListener l) {
        listeners.remove(l);
    }
    public static void clearListener() {
        listeners.clear();
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String pkgname;
        int act = 0;        
        // Any other broadcast leaves act at 0 and is ignored below.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ) 
            act = ACTION_APP_ADDED;
        else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) ) 
            act = ACTION_APP_REPLACED;
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ) 
            act = ACTION_APP_REMOVED;
            
        pkgname = intent.getDataString();
        if (act > 0 && pkgname!= null) {
            // The data string has the form "package:com.example.app". Everything after the first
            // colon is kept, giving "com.example.app".
            int pos = pkgname.indexOf(":");
            if (pos != -1) {
                pkgname = pkgname.substring(pos+1);
            }
            // Iterating over a copy lets a callback add or remove listeners. The catch keeps one
            // failing listener from stopping the rest.
            for(OnAppChangedListener l:new ArrayList<OnAppChangedListener>(listeners)) {
                try {            
                    if (( l.getAction() & act) > 0 ) {
                        l.onAppChanged(act, pkgname);
                    }
                }catch(Exception e){PLog.v(e);}
            }
        }
    }

}
