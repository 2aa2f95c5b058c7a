package com.valvirex.ws;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * A websocket client (RFC 6455) over a plain or TLS socket: the handshake and the reading run on
 * one thread per connection, frames from this side are masked and written through the
 * SocketCallback. A TLS server's certificate must name the host asked for.
 */
public class WebSocketConnector {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private WebSocketListener listener;
    private volatile SocketCallback callback;
    private volatile boolean closed;
    private final SecureRandom random = new SecureRandom();

    public void setListener(WebSocketListener listener) {
        this.listener = listener;
    }

    public void connect(final SocketCallback callback, final URI uri, final Map<String, String> headers) {
        this.callback = callback;
        this.closed = false;
        new Thread(new Runnable() {
            public void run() {
                runConnection(callback, uri, headers);
            }
        }, "websocket").start();
    }

    private void runConnection(SocketCallback callback, URI uri, Map<String, String> headers) {
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        Socket socket;
        try {
            socket = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port)
                    : new Socket(uri.getHost(), port);
        } catch (IOException e) {
            listener.onFailure(0, e.getMessage());
            return;
        }
        callback.setSocket(socket);
        try {
            if (secure && !OkHostnameVerifier.INSTANCE.verify(uri.getHost(), ((SSLSocket) socket).getSession())) {
                throw new SSLPeerUnverifiedException("certificate is not for " + uri.getHost());
            }
            InputStream in = socket.getInputStream();
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
            StringBuilder request = new StringBuilder();
            request.append("GET ").append(path).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n")
                    .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(Base64.encodeToString(nonce, Base64.NO_WRAP)).append("\r\n")
                    .append("Sec-WebSocket-Version: 13\r\n");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            request.append("\r\n");
            callback.writeBytes(request.toString().getBytes(UTF8));
            String status = readLine(in);
            String line;
            do {
                line = readLine(in);
            } while (line != null && !line.isEmpty());
            if (status == null || !status.startsWith("HTTP/1.1 101")) {
                callback.closeSocket();
                listener.onFailure(parseStatus(status), status);
                return;
            }
            listener.onConnected(socket.getLocalAddress());
            readFrames(new DataInputStream(in));
        } catch (IOException e) {
            if (!closed) {
                callback.closeSocket();
                listener.onFailure(0, e.getMessage());
            }
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        while (!closed) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0f;
            long length = b1 & 0x7f;
            if (length == 126) length = in.readUnsignedShort();
            else if (length == 127) length = in.readLong();
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            }
            // a data message may come in fragments: the first frame names its type, continuation
            // frames (opcode 0) follow, and the one with the FIN bit ends it
            if (opcode == 0 || (opcode < 8 && (b0 & 0x80) == 0)) {
                if (opcode != 0) messageOpcode = opcode;
                message.write(payload, 0, payload.length);
                if ((b0 & 0x80) == 0) continue;
                opcode = messageOpcode;
                payload = message.toByteArray();
                message.reset();
            }
            switch (opcode) {
                case 1:
                    listener.onTextMessage(new String(payload, UTF8));
                    break;
                case 2:
                    listener.onBinaryFrame(opcode, payload);
                    break;
                case 8:
                    int status = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, UTF8) : "";
                    listener.onCloseFrame(status, reason);
                    close();
                    listener.onClosed(status, reason);
                    return;
                case 9:
                    sendFrame(10, payload);
                    break;
                case 10:
                    listener.onPong();
                    break;
                default:
                    break;
            }
        }
    }

    public void write(String text) {
        sendFrame(1, text.getBytes(UTF8));
    }

    public void ping() {
        sendFrame(9, new byte[0]);
    }

    /**
     * Sends a close frame and closes the socket; the reading thread then ends without reporting a
     * failure.
     */
    public void close() {
        SocketCallback cb = callback;
        if (closed || cb == null) return;
        sendFrame(8, new byte[]{0x03, (byte) 0xe8});
        closed = true;
        cb.closeSocket();
    }

    private void sendFrame(int opcode, byte[] payload) {
        SocketCallback cb = callback;
        if (cb == null || closed) return;
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) frame.write((int) ((long) payload.length >> (8 * i)));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) frame.write(payload[i] ^ mask[i % 4]);
        cb.writeBytes(frame.toByteArray());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') return sb.toString();
            if (c != '\r') sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    private static int parseStatus(String statusLine) {
        if (statusLine == null) return 0;
        String[] parts = statusLine.split(" ");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
