/*
 * Runs a whiteboard share session over the WebSocketClient. fetchWhiteBoard parses signaling data
 * on an io thread, checks the reason and action, builds the socket URL, and connects or
 * disconnects. It then reports the share start (15002) or end (15003) on the main thread. Socket
 * events and outgoing text all pass through one background ThreadedHandler, whose HandlerCallback
 * dispatches them by code. Incoming messages are posted to the RxBus as 15001, except type 1
 * messages, which are batched into 15005. The openRequested flag links the two paths: it decides
 * whether connecting opens the board or only asks for its state.
 */
package com.valvirex.sdk.module.whiteboard;

import android.annotation.SuppressLint;
import android.log.L;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.ThreadedHandler;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;
import com.valvirex.sdk.model.BaseMessage;
import com.valvirex.sdk.model.PageListMessage;
import com.valvirex.sdk.model.ResourceShareStartData;
import com.valvirex.sdk.model.WhiteBoardOpMessage;
import com.valvirex.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardManager {

    private RxBus eventSink;

    private ThreadedHandler handler;

    /**
     * Set on the handler thread by message 3048 and cleared when the socket reports connected, or
     * when buildAndConnect finds the socket already active.
     */
    private boolean openRequested = false;

    private WebSocketClient wsClient;

    private String wsUrl;

    /**
     * Only touched from the handler thread, through bufferMessage and flushMessages.
     */
    private ArrayList<String> pendingMessages;

    /**
     * Overwritten on every fetch, including fetches whose reason is rejected.
     */
    private ResourceShareStartData shareData;

    public WhiteBoardManager(RxBus eventBus) {
        eventSink = eventBus;
        // The same handler is given to WebSocketClient, so its socket events and this class's
        // requests run in one queue on one background thread.
        handler = ThreadedHandler.create("white board handler thread", Process.THREAD_PRIORITY_BACKGROUND, new HandlerCallback());
        wsClient = new WebSocketClient(handler);
        pendingMessages = new ArrayList<>();
    }

    @SuppressLint("CheckResult")
    public void fetchWhiteBoard(final String account, String data, final String customWhiteBoardUrl) {
        // The data is a JSON object of string fields: callIndex, whiteboardData and
        // whiteboardReason. An empty map is dropped by the filter, so nothing is posted for it.
        Observable.just(data)
                .subscribeOn(Schedulers.io())
                .map(s -> {
                    return (Map) JsonUtil.toObject(s, new TypeToken<Map<String, String>>() {
                    }.getType());
                })
                .filter(map -> {
                    return map != null && !map.isEmpty();
                })
                .flatMap(map -> {
                    String callIndex = (String) map.get("callIndex");
                    String whiteboardData = (String) map.get("whiteboardData");
                    String reason = (String) map.get("whiteboardReason");
                    L.i("WhiteBoard-- [callIndex]: " + callIndex + "[whiteboardData]: " +
                            whiteboardData + "[reason]: " + reason);
                    // A null result here makes the getAction call below throw, which ends in the
                    // error consumer's log.
                    shareData = JsonUtil.toObject(whiteboardData, ResourceShareStartData.class);
                    Observable<ResourceShareStartData> observable;
                    // Any reason other than "STATE:200", compared case-insensitively, tears the
                    // socket down and reports 15003. The error signal then reaches only the log
                    // line in the error consumer.
                    if (!"STATE:200".equalsIgnoreCase(reason)) {
                        wsClient.disconnect();
                        eventSink.post(MessageFactory.create(15003));
                        observable = Observable.error(new Exception());
                    } else {
                        // "start" builds the URL and begins connecting; "stop" disconnects. Both,
                        // and any other action, go on to handleData.
                        if ("start".equals(shareData.getAction())) {
                            buildAndConnect(account, shareData, customWhiteBoardUrl);
                        } else if ("stop".equals(shareData.getAction())) {
                            wsClient.disconnect();
                        }
                        observable = Observable.just(shareData);
                    }

                    return observable;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    //connect white board after status == start message callback
                    @Override
                    public void accept(Object o) throws Exception {
                        handleData((ResourceShareStartData) o);
                    }

                    public void handleData(ResourceShareStartData o) {
                        // Runs on the main thread after any connect attempt has already started.
                        // Anything but "start" reports 15003 and disconnects. "start" reports
                        // 15002 and queues code 3048, which sets openRequested only when the
                        // handler reaches it, after anything already queued such as a connected
                        // message 5.
                        if (null == o || TextUtils.isEmpty(o.getAction()) || !"start".equals(o.getAction())) {
                            //需要处理退出分享
                            eventSink.post(MessageFactory.create(15003));
                            wsClient.disconnect();
                        } else {
                            eventSink.post(MessageFactory.create(15002));
                            requestOpenWhiteBoard();
                        }

                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleError((Throwable) o);
                    }

                    public void handleError(Throwable o) {
                        L.i("WhiteBoard get Error: " + o.getMessage());
                    }
                });
    }

    public boolean isConnected() {
        L.i("ShareModule", "isAnnotationWsActive:" + wsClient.isConnected());
        return wsClient.isConnected();
    }

    public boolean isSameUrl(String url) {
        L.i("ShareModule", "isSameWsUrl, param url:" + url + ", wsUrl:" + wsUrl);
        return TextUtils.equals(url, wsUrl);
    }

    public void connect(String url) {
        L.i("ShareModule", "connectAnnotationWs: " + url + " ,isAnnotationWsActive: " + isConnected());
        // Already connected to the same URL: the connected event is replayed as message 5, so the
        // ping timer and the open or state request run again without a new socket.
        if (isConnected() && isSameUrl(url)) {
            wsClient.onConnected(null);
        } else {
            wsUrl = url;
            wsClient.connect(URI.create(wsUrl));
        }
    }

    public void disconnect() {
        L.i("ShareModule", "disconnectAnnotationWs");
        // Clearing wsUrl makes the next connect(url) start a new connection. Only an established
        // socket is closed here, so an attempt still in progress is not cancelled.
        wsUrl = "";
        if (wsClient.isConnected()) {
            wsClient.disconnect();
        }
    }

    private void buildAndConnect(final String account, final ResourceShareStartData shareData, String customWhiteBoardUrl) {
        // Without a share URL there is nothing to connect to, so no attempt is made.
        if (shareData.getUrl() == null || shareData.getUrl().isEmpty()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // The uid is joined with "&", so the share URL is expected to carry a query string
        // already.
        builder.append(shareData.getUrl()).append("&uid=").append(account);
        String urlStr = builder.toString();

        if (urlStr.contains("://") && urlStr.contains("/sharing/")
                && !TextUtils.isEmpty(customWhiteBoardUrl)) {
            L.i("origin white board url: " + urlStr);
            L.i("server config whiteBoardUrl: " + customWhiteBoardUrl);
            int start = urlStr.indexOf("://");
            int end = urlStr.indexOf("/sharing/");
            String ip = urlStr.substring(start + "://".length(), end);
            if (ip.contains(":")) {
                if (!customWhiteBoardUrl.contains(":")) {
                    String[] parts = ip.split(":");
                    if (parts.length > 1) {
                        customWhiteBoardUrl = customWhiteBoardUrl + ":" + ip.split(":")[1];
                    }
                }
            }
            // String.replace substitutes every occurrence of the host text in the URL, not only
            // the one after "://".
            urlStr = urlStr.replace(ip, customWhiteBoardUrl);
            L.i("rebuild white board url : " + urlStr);
        }
        try {
            URI uri = new URI(urlStr);
            // connect() returns false when the socket is already active, so talk to it directly
            if (!wsClient.connect(uri)) {
                // Mirrors onSocketConnecting for a socket that is already active: open the board
                // if asked to, otherwise request its state.
                if (openRequested) {
                    openRequested = false;
                    openWhiteBoard2();
                } else {
                    requestState();
                }
            }
        } catch (URISyntaxException e) {
            // A malformed URL is only logged, and no connection is attempted.
            L.w("fail to construct uri for " + builder.toString());
        }
    }

    /**
     * Queued as code 101 so that caller text is written on the handler thread, in order with the
     * other socket traffic.
     */
    public void sendMessage(String body) {
        Message message = Message.obtain();
        message.what = 101;
        message.obj = body;
        if (handler != null) {
            handler.sendMessage(message);
        } else {
            L.i("ShareModule", "destroy has been called, handler is null");
        }
    }

    private void requestOpenWhiteBoard() {
        Message message = Message.obtain();
        message.what = 3048;
        if (handler != null) {
            handler.sendMessage(message);
        } else {
            L.i("ShareModule", "destroy has been called, handler is null");
        }
    }

    private void requestState() {
        // BaseMessage type 6 asks the server for the current board state.
        BaseMessage baseMessage = new BaseMessage(6);
        wsClient.sendText(JsonUtil.toJson(baseMessage));
    }

    /**
     * Builds the open request directly on the calling io thread. "url" is written as an explicit
     * JSON null when absent, and "media" and "prop" are sent only together with a url. The
     * handler-thread counterpart is openWhiteBoard3.
     */
    private void openWhiteBoard2() {
        L.i("ShareModule", "openWhiteBoard() called");
        WhiteBoardOpMessage message = new WhiteBoardOpMessage("wb/0", 1, "1280x720");
        JSONObject json = new JSONObject();
        try {
            json.put("type", message.getType());
            if (message.getUrl() == null) {
                json.put("url", JSONObject.NULL);
            } else {
                json.put("url", message.getUrl());
            }
            if (message.getUrl() != null) {
                json.put("media", message.getMedia());
                json.put("prop", message.getProp());
            }
            wsClient.sendText(json.toString());
        } catch (JSONException e) {
            wsClient.sendText(null);
        }
    }

    /**
     * Dispatches the handler's message codes. 1 to 6 come from WebSocketClient; 101 is outgoing
     * text, 102 is a batch flush and 3048 is an open request.
     */
    public class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    startHeartbeat();
                    break;
                case 2:
                    reconnectSocket();
                    break;
                case 3:
                    resumeSocket(message);
                    break;
                case 4:
                    disconnectSocket();
                    break;
                case 5:
                    onSocketConnecting();
                    break;
                case 6:
                    handleIncomingMessage(message);
                    break;
                case 101:
                    forwardText(message);
                    break;
                case 102:
                    flushMessages();
                    break;
                case 3048:
                    openRequested = true;
                    break;
                default:
                    break;
            }
            // Under the Handler.Callback contract, returning false lets the handler's own
            // handleMessage also see every message.
            return false;
        }

        private void startHeartbeat() {
            wsClient.sendPing();
        }

        private void reconnectSocket() {
            wsClient.onPingTimeout();
        }

        /**
         * Code 3 covers both a connector failure and a ping timeout; the reason text in
         * message.obj is not used.
         */
        private void resumeSocket(Message message) {
            wsClient.onDisconnected();
        }

        /**
         * Code 4 is the delayed retry scheduled by onDisconnected.
         */
        private void disconnectSocket() {
            wsClient.reconnect();
        }

        private void onSocketConnecting() {
            // The ping timer starts before any request is sent.
            wsClient.startConnectTimer();
            if (openRequested) {
                L.i("ShareModule", "open white board");
                openWhiteBoard3();
            } else {
                requestWhiteBoardState();
            }
            // Always cleared, so a later automatic reconnect only requests state and does not
            // reopen the board.
            openRequested = false;
        }

        private void openWhiteBoard3() {
            L.i("ShareModule", "openWhiteBoard() called");
            WhiteBoardOpMessage message = new WhiteBoardOpMessage("wb/0", 1, "1280x720");
            JSONObject json = new JSONObject();
            try {
                json.put("type", message.getType());
                if (message.getUrl() == null) {
                    json.put("url", JSONObject.NULL);
                } else {
                    json.put("url", message.getUrl());
                }
                if (message.getUrl() != null) {
                    json.put("media", message.getMedia());
                    json.put("prop", message.getProp());
                }
                wsClient.sendText(json.toString());
            } catch (JSONException e) {
                wsClient.sendText(null);
            }
        }

        private void requestWhiteBoardState() {
            BaseMessage baseMessage = new BaseMessage(6);
            wsClient.sendText(JsonUtil.toJson(baseMessage));
        }

        private void forwardText(Message message) {
            wsClient.sendText((String) message.obj);
        }

        private void handleIncomingMessage(Message message) {

            // message.obj is never null here, because onTextMessage only posts non-empty text.
            L.i("WhiteBoard handle text arrival-->: " + message.obj.toString());

            String text = (String) message.obj;
            try {
                BaseMessage baseMessage = JsonUtil.toObject(text, BaseMessage.class);
                if (baseMessage != null) {
                    if (1 == baseMessage.getType()) {
                        // Type 1 messages are batched and never posted one by one as 15001.
                        bufferMessage(text);
                    } else {
                        switch (baseMessage.getType()) {
                            case 0: {
                                WhiteBoardOpMessage whiteBoardOp = JsonUtil.toObject(text, WhiteBoardOpMessage.class);
                                if (whiteBoardOp.getUrl() != null) {
                                    // A type 0 message with a url requests the lines, then falls
                                    // through into the page list check, so it can send the request
                                    // twice.
                                    requestAllLines();
                                }
                                // falls through to the page list check
                            }
                            case 7: {
                                //当白板url为空或者索引不正确不请求点线数据
                                PageListMessage pageListMessage = JsonUtil.toObject(text, PageListMessage.class);
                                // The page index must point into the list: with 3 pages, c = 2
                                // asks for the lines and c = 3 does not.
                                if (pageListMessage.getP() != null && !pageListMessage.getP().isEmpty() &&
                                        pageListMessage.getC() >= 0 && pageListMessage.getC() < pageListMessage.getP().size()) {
                                    requestAllLines();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // Every non-type-1 message is posted, whether or not it caused a line
                        // request.
                        eventSink.post(MessageFactory.create(15001, text));
                    }
                }
            } catch (Exception e) {
                L.i("handle whiteboard data on Exception");
            }
        }

        private void requestAllLines() {
            L.i("ShareModule", "getAllLines() called");
            // BaseMessage type 3 asks for all stroke data of the current page.
            BaseMessage baseMessage = new BaseMessage(3);
            L.i("whiteboard wang get All line: " + JsonUtil.toJson(baseMessage));
            wsClient.sendText(JsonUtil.toJson(baseMessage));
        }

        private void bufferMessage(String text) {
            // Debounce: each arrival cancels the pending flush and schedules another 200 ms later.
            // A burst is therefore delivered 200 ms after its last message, or at once when a
            // 513th message makes the size exceed 512.
            handler.removeMessages(102);
            pendingMessages.add(text);
            if (pendingMessages.size() > 512) {
                flushMessages();
            } else {
                handler.sendEmptyMessageDelayed(102, 200);
            }
        }

        private void flushMessages() {
            // Messages 102 are only queued after an add, so the posted list is never empty.
            // Replacing it, not clearing it, leaves the posted list unchanged by this class.
            eventSink.post(MessageFactory.create(15005, pendingMessages));
            pendingMessages = new ArrayList<>();
        }
    }
}
