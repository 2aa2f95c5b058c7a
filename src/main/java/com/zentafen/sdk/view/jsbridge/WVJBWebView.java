/*
 * Keeps named native handlers and pending native-to-page callbacks in two maps. Every incoming
 * bridge message is posted to the main thread before dispatchMessage reads it. Outgoing calls and
 * answers are serialised JSON handed to evaluateJavascript, also through the main-thread handler.
 * A page call that finds neither a registered handler nor an unknown handler is dropped
 * unanswered.
 */
package com.zentafen.sdk.view.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import fenbedor.ApiResponse;

/**
 * A WebView with a WebViewJavascriptBridge: the page calls native handlers by name with
 * {@code WVJBInterface.notice(JSON.stringify({handlerName, data, callbackId}))} and gets the answer
 * through {@code WebViewJavascriptBridge._handleMessageFromNative({responseId, responseData})};
 * native calls page handlers the same way the other round.
 */
public class WVJBWebView extends WebView {

    public interface WVJBResponseCallback<T> {
        void callback(T data);
    }

    public interface WVJBHandler<T, R> {
        void handler(T data, WVJBResponseCallback<R> callback);
    }

    private final Map<String, WVJBHandler> handlers = new HashMap<>();
    /**
     * An entry is added only when callHandler gets a callback and is removed when the page
     * answers; an id the page never answers stays in the map.
     */
    private final Map<String, WVJBResponseCallback> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WVJBHandler unknownHandler;
    /**
     * Incremented before use, so the first id sent is native_cb_1; ids are unique per view
     * instance.
     */
    private long uniqueId;

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // The page calls notice on a WebView binder thread, not the main thread; posting keeps
        // handler lookups and callbacks on the main looper.
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void notice(final String message) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchMessage(message);
                    }
                });
            }
        }, "WVJBInterface");
    }

    /**
     * A null name or handler is ignored; registering a name again replaces the earlier handler.
     */
    public void registerHandler(String handlerName, WVJBHandler handler) {
        if (handlerName != null && handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * Gets the calls whose handler is not registered, as an ApiResponse whose message is the
     * handler name.
     */
    public void registerUnknownHandler(WVJBHandler handler) {
        unknownHandler = handler;
    }

    public <T> void callHandler(String handlerName, Object data, WVJBResponseCallback<T> callback) {
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            message.put("data", data);
            if (callback != null) {
                String callbackId = "native_cb_" + (++uniqueId);
                responseCallbacks.put(callbackId, callback);
                message.put("callbackId", callbackId);
            }
        } catch (JSONException e) {
            return;
        }
        sendToPage(message);
    }

    /**
     * One message from the page: either the answer to a native call (responseId) or a call of a
     * native handler.
     */
    @SuppressWarnings("unchecked")
    public void dispatchMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        // With the null fallback, a message that lacks responseId is treated as a call from the
        // page rather than as an answer.
        String responseId = message.optString("responseId", null);
        if (responseId != null) {
            // remove makes each callback fire at most once; a repeated or unknown responseId finds
            // nothing and is ignored.
            WVJBResponseCallback callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.callback(message.opt("responseData"));
            }
            return;
        }
        final String callbackId = message.optString("callbackId", null);
        // The answer object is built even when the page sent no callbackId; in that case whatever
        // the handler answers is discarded.
        WVJBResponseCallback response = new WVJBResponseCallback() {
            @Override
            public void callback(Object data) {
                if (callbackId == null) {
                    return;
                }
                JSONObject answer = new JSONObject();
                try {
                    answer.put("responseId", callbackId);
                    answer.put("responseData", data);
                } catch (JSONException e) {
                    return;
                }
                sendToPage(answer);
            }
        };
        // Without a fallback, a missing handlerName reads as the empty string, which only matches
        // a handler registered under that name.
        String handlerName = message.optString("handlerName");
        WVJBHandler handler = handlers.get(handlerName);
        if (handler != null) {
            handler.handler(message.opt("data"), response);
        } else if (unknownHandler != null) {
            // Wrapping the call lets one fallback handler see which name the page asked for.
            ApiResponse call = new ApiResponse();
            call.message = handlerName;
            call.data = message.opt("data");
            unknownHandler.handler(call, response);
        }
    }

    private void sendToPage(final JSONObject message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The JSON text of the message is also a valid JavaScript object literal, so it is
                // inserted directly as the argument. WebView requires evaluateJavascript on its UI
                // thread, which is why this call is posted.
                evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
            }
        });
    }
}
