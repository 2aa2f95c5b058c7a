/*
 * Supplies an MQTT chat session on top of MqttRetry: server address, client id, login credential
 * and subscription topics, plus parsing of incoming payloads. getUserName reads the user's sync
 * time from ChatUtil, limits it to seven days back and stores it in lastTime, which getTopic then
 * puts into the topic, so getUserName must run before getTopic. The credential is the access token
 * of the shared NetA2Token, checked by verifyToken. A non-null global value replaces every topic.
 */
package com.elleno.social.chat;

import android.content.Context;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.http.Net2TrustAnySSL;
import com.elleno.mqtt.MqttRetry;
import com.elleno.social.Setting;
import com.elleno.social.StatelessUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ChatMqtt extends MqttRetry {
    private String serverUri;
    private String clientId;

    protected long lastTime;
    protected String uid;
    protected NetA2Token token;

    public ChatMqtt(Context ctx, String serverUri, String clientId, NetA2Token token, String uid) {
        super(ctx);
        this.serverUri = serverUri;
        this.clientId = clientId;
        this.token = token;
        this.uid = uid;
    }

    private SocketFactory socketfactory;
    @Override
    public SocketFactory getSocketFactory() {
        // Returns null unless the URI uses ssl or wss and Net2Client.isTrustAny() is true. In that
        // case a TLS factory using Net2TrustAnySSL is built once and kept in socketfactory.
        if (!(serverUri.startsWith("ssl") || serverUri.startsWith("wss"))) {
            return null; //非加密连接
        }
        if (!Net2Client.isTrustAny()) {
            return null; //正常连接
        }
        if (socketfactory != null) {
            return socketfactory;
        }
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[] {new Net2TrustAnySSL()}, null);
            socketfactory = sslcontext.getSocketFactory();
            return socketfactory;
        } catch (Exception ex) {
            Logger.t("MqttUtil", "ssl factory error", ex);
            return null;
        }
    }

    @Override
    public String getServerUri() {
        return serverUri;
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    /**
     * 604,800,000 ms, which the int product holds without overflow.
     */
    private static final long MAX_ROAM_INTERVAL = 1000*60*60*24*7; //漫游时长为7天

    @Override
    public String getUserName() {
        lastTime = ChatUtil.getSyncTime(uid);
        long now = System.currentTimeMillis();
        // Example: a sync time ten days old, or 0 when nothing was ever synced, becomes now minus
        // exactly seven days.
        if (now - lastTime > MAX_ROAM_INTERVAL) {
            lastTime = now - MAX_ROAM_INTERVAL;
        }
        return verifyToken();
    }

    private String global;

    @Override
    public String getTopic() {
        return global != null ? global : "user/" + uid + "/" + lastTime;
    }

    @Override
    public String getTopic(String group) {
        // Group "g" gives "user/<uid>,g", and a null group gives the literal "group".
        return global != null ? global : group != null ? "user/" + uid + "," + group : "group";
    }

    @Override
    public String authorize() {
        token.setAccessTokenExpires(0L);
        return verifyToken();
    }

    @Override
    public void receive(byte[] payload) {
        // 25 bytes is the fixed header that parsePayload reads: channel byte, 16-byte cid and
        // 8-byte modified. Any other payload is only logged.
        if (payload[0] < 10 && payload.length >= 25) {
            JsonModal jsonmsg = ChatUtil.parsePayload(payload);
            handleChannel(payload[0], jsonmsg);
        } else {
            Logger.t("MqttUtil", "payload: " + LangUtil.string(payload, 0, 0), Logger.LEVEL_INFO);
        }
    }

    /**
     * Here it only logs; being public and non-final, it can be overridden to handle the parsed
     * message.
     */
    public void handleChannel(int channel, JsonModal msg) {
        Logger.t("MqttUtil", "channel[" + channel + "]: " + msg, Logger.LEVEL_INFO);
    }

    public String verifyToken() {
        // If an activity exists, the token is checked against its Setting, and a failed check does
        // not fall back to the stateless path. Without an activity only the stateless check
        // applies. Either way the access token is returned when the check gives 0, and null
        // otherwise.
        CoreActivity act = CoreActivity.getActivity(0);
        Setting setting;
        if (act != null) {
            setting = (Setting)act.getSetting();
            if (TokenUtil.checkToken(act, setting.getAid(), setting.getUid(), setting.getRegStatus(), token) == 0) {
                return token.getAccessToken();
            }
        } else if (StatelessUtil.isStateless() && StatelessUtil.checkToken(token) == 0) {
            return token.getAccessToken();
        }
        return null;
    }

    public void setToken(NetA2Token token) {
        this.token = token;
    }

    public boolean isInvalid() {
        return TokenUtil.isInvalidToken(token);
    }

    public void setGlobal(String global) {
        this.global = global;
    }
}
