/*
 * Carries one request/response exchange over a fresh TCP connection to the loopback proxy port
 * reported by SPLibBridge. An outgoing frame is the four ASCII bytes PMSG, a four-byte big-endian
 * length, then the payload msgid,body. The reply is a four-byte big-endian length followed by that
 * many bytes of JSON text. pingPongMsg opens, exchanges and closes the connection, turning every
 * failure into an error JSON string rather than an exception, so callers always get text to parse.
 */
package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class GatewayBrokerConn {
    public static final int TIMEOUT = 60000;
    private Socket socket;
    private int app_port = 0;
    private InputStream input;
    private OutputStream output;

    /**
     * A connect failure yields errcode SP_ERR_NETWORK. A failure after connecting comes back from
     * sendAndRecv as errcode -1.
     */
    public static String pingPongMsg(String msgid, String body) {
        try {
            GatewayBrokerConn conn = new GatewayBrokerConn();
            String rsp = conn.sendAndRecv(msgid, body);
            conn.close(false);
            return rsp;
        } catch (Exception e) {
            PLog.v("pingPongMsg Exception %s", e.toString());
            return "{\"errcode\":\"" + GatewayBroker.SP_ERR_NETWORK + "\",\"errmsg\":\"未知错误\",\"data\":{}}";
        }
    }

    private GatewayBrokerConn() throws IOException {
        socket = new Socket();
        // The local port is saved because close(true) reports it to the native side to identify
        // which tunnel to drop.
        socket.connect(new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort()), TIMEOUT);
        app_port = socket.getLocalPort();
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public String sendAndRecv(String msgid, String body) {
        byte[] bytes = body.getBytes();
        try {
            // write
            StringBuilder sb = new StringBuilder();
            sb.append(msgid).append(",").append(body);
            byte[] bufWrite = sb.toString().getBytes();
            // Eight extra bytes hold the magic and the length. Example: msgid sac_logout with body
            // {} gives the 13-byte payload sac_logout,{} and a 21-byte frame whose length field is
            // 13.
            ByteBuffer buffer = ByteBuffer.allocate(bufWrite.length + 2 * 4).order(ByteOrder.BIG_ENDIAN);
            buffer.put(("PMSG").getBytes()).putInt(bufWrite.length).put(bufWrite);
            write(buffer.array(), 0, buffer.array().length);

            // read
            byte[] bufRead = new byte[4096];
            // The reply header is only the four-byte length, with no magic prefix.
            read(bufRead, 0, 4);
            // The write buffer is reused to decode the length. It is at least eight bytes long, so
            // four always fit.
            buffer.clear();
            buffer.put(bufRead, 0, 4).rewind();

            int left = buffer.getInt();
            PLog.i("GatewayBrokerConn sendAndRecv left:" + left + " bytes:" + bufRead.length
                    + " buffer:" + buffer.capacity() + " msgid: " + msgid + " time: "
                    + SPVPNClient.getCurDeviceDate());
            ByteArrayOutputStream bos = new ByteArrayOutputStream(left);
            int len;
            // Reads in chunks of at most 4096 bytes until the declared length is consumed. A
            // non-positive read, such as end of stream, stops early.
            for (; 0 < left; left -= len) {
                len = read(bufRead, 0, Math.min(left, bufRead.length));
                if (len <= 0) break;
                bos.write(bufRead, 0, len);
            }
            // A short body is reported through the catch below as errcode -1, which GatewayBroker
            // treats as no reply.
            if (0 < left) throw new Exception("网络故障，请重新连接或联系管理员");
            return new String(bos.toString());
        } catch (Exception e) {
            PLog.d(e);
            return "{\"errcode\":\"-1\",\"errmsg\":\"" + e.getMessage() + "\",\"data\":{}}";
        }
    }

    public void write(byte[] buf, int offset, int bytes) throws IOException {
        output.write(buf, offset, bytes);
        output.flush();
    }

    public int read(byte[] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int offset, int bytes) throws IOException {
        return input.read(buf, offset, bytes);
    }

    /**
     * Each resource is closed independently and nulled, so a repeated call closes nothing again.
     * app_port is reset to 0 at the end, so a repeated call also sends no second drop command.
     */
    public void close(boolean close_tunnel) {
        if (input != null) {
            try {
                input.close();
            } catch (Exception e) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
            socket = null;
        }

        // The drop command goes through SPLibBridge on its own thread, so close does not wait for
        // it.
        if (close_tunnel && 0 < app_port) {
            final JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "app_port", app_port);
            new Thread() {
                public void run() {
                    SPLibBridge.loopbackExeCmdEx("sys_drop_tunnel", json);
                }
            }.start();
        }
        app_port = 0;
    }
}
