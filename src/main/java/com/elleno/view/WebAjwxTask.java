/*
 * Runs one named call through WebCoreView.runAjwxObj and delivers the result to page JavaScript.
 * If the call returns a value, run posts it at once. If it returns this task, which it received as
 * the AjwxFeedback, the result arrives later through post or postFeedback.
 */
package com.elleno.view;

import com.elleno.util.AjwxFeedback;

 public class WebAjwxTask implements AjwxFeedback {
    private WebCoreView core;
    private String feedback, method, data;
    public WebAjwxTask(WebCoreView core, String feedback,
                       String method, String data){
        this.core = core;
        this.feedback = feedback;
        this.method = method;
        this.data = data;
    }
    public void run() {
        Object ret = core.runAjwxObj(method, data, this);
        // Returning the task itself signals that the result will be delivered later.
        if(ret != this) post(ret);
    }
    public void post(Object o){
        if(!core.isClosed){
            String ret = null;
            if(o != null){
                if(o instanceof String){
                    ret = (String)o;
                }else{
                    ret = o.toString();
                }
            }
            // Calls _webview_async_callback with the quoted feedback id and the result inserted
            // unquoted, so a string result must already be valid JavaScript. A null result becomes
            // null and an empty string becomes 0. Nothing is sent once the core is closed.
            core.postJavascript(String.format(_async_callback, feedback,
                    ret != null && ret.length() > 0 ? ret : (ret == null ? "null" : "0")));
        }
    }
    public WebCoreView getCore() {
        return core;
    }
    public void setCore(WebCoreView core) {
        this.core = core;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    private static final String _async_callback = "_webview_async_callback('%s',%s)";
    @Override
    public void postFeedback(Object o) {
        if(!core.isClosed){
            String ret = null;
            if(o != null){
                if(o instanceof String){
                    ret = (String)o;
                }else{
                    ret = o.toString();
                }
            }
            // Unlike post, this treats feedback as the name of a function and calls it directly
            // with the same value mapping.
            core.postJavascript(String.format("%s(%s)", feedback,
                    ret != null && ret.length() > 0 ? ret : (ret == null ? "null" : "0")));
        }
    }
}
