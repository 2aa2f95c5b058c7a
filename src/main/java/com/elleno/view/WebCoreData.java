/*
 * Holds per-page hooks with default answers that an extending class can override. By default there
 * are no port or data factories, caching is on, viewport and zoom are off, and there is no
 * background, notify intent or show data. onReceivedError returns false.
 */
package com.elleno.view;

import android.content.Intent;
import android.view.View;

import com.elleno.util.JsonModal;

public class WebCoreData {
    public WebCoreView core;
    public WebCoreData(){}
    public WebCoreData(WebCoreView core){
        this.core = core;
    }

    public WebCorePort createWebCorePort(WebCoreView core){
        return null;
    }

    public WebCoreData createWebCoreData(WebCoreView core){
        return null;
    }

    public void customize(JsonModal select){

    }

    public boolean hasCache(){
        return true;
    }

    public boolean hasViewport(){
        return false;
    }

    public boolean hasZoom(){
        return false;
    }

    public View getBackground(boolean hasGif){
        return null;
    }

    public Intent getNotifyIntent(){
        return null;
    }

    public boolean onReceivedError(EasyReceivedError error){
        return false;
    }

    public String getShowData(){
        return null;
    }
}
