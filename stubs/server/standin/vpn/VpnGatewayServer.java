package standin.vpn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SSL-VPN gateway together with the loopback side of the SDK's native engine:
 * one 127.0.0.1 port speaking the frames the SDK's Java code sends to the engine's port.
 * <ul>
 * <li>"PMSG" + length + "msgid,json": a gateway message. sac_get_portal (one local auth server),
 * sac_auth (user and password of an account held here, or a ticket of the SSO server at the
 * "koal.gateway" setting, which names the user; a ticket back; an account with an SMS code
 * first gets a second step, sac_code_send to the phone the user gives and sac_auth_sub with that
 * code, before its ticket holds a session), sac_get_userdata (two
 * services: a web service by proxy and a network by the full-device tunnel), sac_heartbeat,
 * sac_password_set, sp_vpn_session_renew, sac_logout, sac_bind_host, sac_app_list. Reply: length + JSON
 * {errcode, errmsg, data}.</li>
 * <li>"JRPC" + length + JSON-RPC: an engine command (user data, bypass lists, ...); answered with
 * an empty result, the user data kept for the tunnel; session_get_state answers whether the
 * session of that user data is still online (the native stand-in asks it).</li>
 * <li>"PTUN" + length + JSON: the tunnel's control channel; answered with the tunnel address and
 * the routes of the tunnel services for a logged-in user, then held open.</li>
 * <li>anything else: the engine's loopback HTTP proxy. "CONNECT host:port" or a request with an
 * absolute URL reaches an intranet host served here ({@link #serve}) while the engine's session
 * is online; other hosts are answered 403.</li>
 * </ul>
 * {@link #publish()} sets the Java property "sportal.gateway.port", which the engine stand-in
 * (stubs/jni/secure_portal.c) hands back as its loopback port.
 */
public class VpnGatewayServer implements Closeable {
    public static final String PORT_PROPERTY = "sportal.gateway.port";
    public static final String AUTH_SERVER = "本地认证";
    public static final int ERR_BAD_PASSWORD = 0x02000405;
    public static final int ERR_INVALID_SESSION = 0x02000404;
    public static final int ERR_OLD_PASSWORD = 0x0200041B;
    public static final int ERR_UNSUPPORTED = 0x0200040F;

    private final ServerSocket server;
    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tickets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> secondStep = new ConcurrentHashMap<String, String>();
    private final Map<String, String> phones = new ConcurrentHashMap<String, String>();
    private final Map<String, InetSocketAddress> hosts = new ConcurrentHashMap<String, InetSocketAddress>();
    private final List<String> received = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private volatile String engineTicket = "";

    public VpnGatewayServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("vpn-gateway") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread("vpn-gateway-conn") {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * For the start command: a published gateway holding the accounts of the property
     * "standin.vpn.accounts" ("user:password,user2:password2") and serving the intranet hosts of
     * "standin.vpn.hosts" ("host:port=127.0.0.1:port,...").
     */
    public static VpnGatewayServer fromSettings() throws IOException {
        VpnGatewayServer gateway = new VpnGatewayServer().publish();
        for (String one : System.getProperty("standin.vpn.accounts", "").split(",")) {
            int colon = one.indexOf(':');
            if (colon > 0) gateway.addAccount(one.substring(0, colon).trim(), one.substring(colon + 1));
        }
        for (String one : System.getProperty("standin.vpn.hosts", "").split(",")) {
            String[] host = one.split("[=:]");
            if (host.length == 4) gateway.serve(host[0], Integer.parseInt(host[1]), new InetSocketAddress(host[2], Integer.parseInt(host[3])));
        }
        return gateway;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Points the engine stand-in's loopback port here. */
    public VpnGatewayServer publish() {
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
        return this;
    }

    public VpnGatewayServer addAccount(String username, String password) {
        accounts.put(username, password);
        return this;
    }

    /** An account whose login takes a second step: the SMS code sent to the phone the user gives. */
    public VpnGatewayServer addAccount(String username, String password, String smsCode) {
        smsCodes.put(username, smsCode);
        return addAccount(username, password);
    }

    /** The phone an SMS code was sent to for the user, or null. */
    public String smsSentTo(String username) {
        return phones.get(username);
    }

    /** The intranet host:port of a service is reached at the given address of this machine. */
    public VpnGatewayServer serve(String host, int port, InetSocketAddress at) {
        hosts.put(host + ":" + port, at);
        return this;
    }

    /** Ends the user's sessions, as a logout on another device or by the administrator does. */
    public void logout(String username) {
        tickets.values().removeIf(username::equals);
    }

    /** The gateway message ids received so far, in order. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    public boolean isOnline(String username) {
        return tickets.containsValue(username);
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (String.valueOf(port()).equals(System.getProperty(PORT_PROPERTY))) {
            System.clearProperty(PORT_PROPERTY);
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                String kind = new String(magic, "US-ASCII");
                if (!kind.matches("PMSG|JRPC|PTUN")) {
                    proxy(magic, in, socket);
                    break;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String text = new String(body, "UTF-8");
                if ("PMSG".equals(kind)) {
                    int comma = text.indexOf(',');
                    write(out, gatewayMessage(text.substring(0, comma), new JSONObject(text.substring(comma + 1))));
                } else if ("JRPC".equals(kind)) {
                    write(out, engineCommand(new JSONObject(text)));
                } else if ("PTUN".equals(kind)) {
                    write(out, tunnel());
                    // the tunnel's packets are taken and dropped until the SDK closes it
                    byte[] sink = new byte[4096];
                    while (in.read(sink) > 0) {
                    }
                    break;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // the SDK closes each message connection after its reply
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static void write(DataOutputStream out, JSONObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static JSONObject reply(int errcode, JSONObject data) throws Exception {
        return new JSONObject().put("errcode", errcode).put("errmsg", "").put("data", data != null ? data : new JSONObject());
    }

    private JSONObject gatewayMessage(String msgid, JSONObject req) throws Exception {
        synchronized (this) {
            received.add(msgid);
        }
        JSONObject data = req.optJSONObject("data");
        if (data == null) data = new JSONObject();
        String user = tickets.get(req.optString("ticket"));
        if ("sac_get_portal".equals(msgid)) {
            JSONObject auth = new JSONObject().put("auth_id", 1).put("auth_name", AUTH_SERVER)
                    .put("auth_sub_id", 0).put("auth_sub_type", 0);
            return reply(0, new JSONObject().put("title", "VPN").put("auth_servers", new JSONArray().put(auth))
                    .put("sign_random", hex(16)).put("password_policy", new JSONObject().put("min_length", 8)));
        } else if ("sac_auth".equals(msgid)) {
            String username = data.optString("username");
            String password = accounts.get(username);
            if (password == null) {
                username = ssoUser(username);
            } else if (!password.equals(data.optString("password"))) {
                username = null;
            }
            if (username == null) {
                return reply(ERR_BAD_PASSWORD, null);
            }
            String ticket = hex(32);
            if (smsCodes.containsKey(username)) {
                secondStep.put(ticket, username);
                return reply(0, new JSONObject().put("uid", 1000 + Math.abs(username.hashCode() % 1000)).put("eid", 1)
                        .put("username", username).put("ticket", ticket)
                        .put("next_auth", new JSONObject().put("auth_id", 2).put("auth_name", "短信验证").put("auth_sub_id", 1).put("auth_sub_type", 9)));
            }
            tickets.put(ticket, username);
            return reply(0, new JSONObject().put("uid", 1000 + Math.abs(username.hashCode() % 1000)).put("eid", 1)
                    .put("username", username).put("ticket", ticket)
                    .put("next_auth", new JSONObject().put("auth_id", 1).put("auth_name", AUTH_SERVER).put("auth_sub_id", 0)));
        } else if (secondStep.containsKey(req.optString("ticket"))) {
            String waiting = secondStep.get(req.optString("ticket"));
            if ("sac_code_send".equals(msgid) && !data.optString("code_target").isEmpty()) {
                phones.put(waiting, data.optString("code_target"));
                return reply(0, null);
            } else if ("sac_auth_sub".equals(msgid) && phones.containsKey(waiting)
                    && smsCodes.get(waiting).equals(data.optString("verify_code"))) {
                secondStep.remove(req.optString("ticket"));
                tickets.put(req.optString("ticket"), waiting);
                return reply(0, new JSONObject().put("uid", 1000 + Math.abs(waiting.hashCode() % 1000)).put("eid", 1)
                        .put("username", waiting).put("ticket", req.optString("ticket"))
                        .put("next_auth", new JSONObject().put("auth_id", 2).put("auth_name", "短信验证").put("auth_sub_id", 0)));
            }
            return reply(ERR_BAD_PASSWORD, null);
        } else if (user == null) {
            return reply(ERR_INVALID_SESSION, null);
        } else if ("sac_get_userdata".equals(msgid)) {
            JSONObject web = new JSONObject().put("id", 1).put("name", "OA").put("access", 0).put("type", 1)
                    .put("hostname", "oa.intranet.example").put("ipv4_start", "10.0.0.10").put("port_start", 80).put("path", "/");
            JSONObject net = new JSONObject().put("id", 2).put("name", "内网").put("access", 1).put("type", 1)
                    .put("hostname", "").put("ipv4_start", "10.1.0.0").put("ipv4_end", "10.1.255.255").put("port_start", 0);
            return reply(0, new JSONObject().put("uid", 1).put("eid", 1).put("username", user)
                    .put("services", new JSONArray().put(web).put(net))
                    .put("iphosts", new JSONArray().put("10.0.0.10 oa.intranet.example")));
        } else if ("sac_password_set".equals(msgid)) {
            if (!data.optString("password_old").equals(accounts.get(user))) {
                return reply(ERR_OLD_PASSWORD, null);
            }
            accounts.put(user, data.optString("password_new"));
            return reply(0, null);
        } else if ("sac_heartbeat".equals(msgid) || "sac_bind_host".equals(msgid)) {
            return reply(0, null);
        } else if ("sp_vpn_session_renew".equals(msgid)) {
            return reply(0, new JSONObject().put("ticket", req.optString("ticket")));
        } else if ("sac_logout".equals(msgid)) {
            tickets.remove(req.optString("ticket"));
            return reply(0, null);
        } else if ("sac_app_list".equals(msgid)) {
            return reply(0, new JSONObject().put("applist", new JSONArray()));
        }
        return reply(ERR_UNSUPPORTED, null);
    }

    /** Engine commands: the user data's ticket is what the tunnel logs in with. */
    private JSONObject engineCommand(JSONObject call) throws Exception {
        JSONObject params = call.optJSONObject("params");
        JSONObject result = new JSONObject();
        if ("session_set_userdata".equals(call.optString("method")) && params != null) {
            engineTicket = params.optString("ticket", "");
        } else if ("session_get_state".equals(call.optString("method"))) {
            result.put("session_state", tickets.containsKey(engineTicket) ? "online" : "offline");
        }
        return new JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id")).put("result", result);
    }

    /** The user of a ticket of the SSO server at the koal.gateway setting (each is good once), or null. */
    private static String ssoUser(String ticket) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("koal.gateway", "")
                    + "authn-api/v5/authn/ticket/validate").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(new JSONObject().put("ticket", ticket).toString().getBytes("UTF-8"));
            JSONObject answer = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            return "0".equals(answer.optString("code")) ? answer.getJSONObject("result").getString("userName") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The loopback HTTP proxy: the request head is read, then bytes are relayed both ways. */
    private void proxy(byte[] magic, DataInputStream in, Socket client) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(magic);
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.readUnsignedByte());
        String text = head.toString("ISO-8859-1");
        String[] line = text.substring(0, text.indexOf("\r\n")).split(" ");
        boolean connect = "CONNECT".equals(line[0]);
        URI uri = new URI(connect ? "tcp://" + line[1] : line[1]);
        InetSocketAddress at = hosts.get(uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : 80));
        OutputStream out = client.getOutputStream();
        if (at == null || !tickets.containsKey(engineTicket)) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
            return;
        }
        final Socket upstream = new Socket(at.getAddress(), at.getPort());
        if (connect) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
        } else {
            // one request a connection, so that each is checked
            upstream.getOutputStream().write(text.replaceFirst(" [a-z]+://[^/ ]+", " ")
                    .replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        }
        new Thread(() -> relay(upstream, client), "vpn-proxy").start();
        relay(client, upstream);
    }

    private static void relay(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) to.getOutputStream().write(buffer, 0, n);
        } catch (IOException e) {
            // either side closed
        } finally {
            try {
                to.close();
            } catch (IOException e) {
            }
        }
    }

    private JSONObject tunnel() throws Exception {
        if (!tickets.containsKey(engineTicket)) {
            return reply(ERR_INVALID_SESSION, null);
        }
        return reply(0, new JSONObject().put("ipv4", "10.8.0.2").put("dns", new JSONArray().put("10.8.0.1"))
                .put("wins", new JSONArray()).put("route_auto", 1)
                .put("route_includes4", new JSONArray().put("10.1.0.0/16")));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte one : b) sb.append(String.format("%02x", one & 0xff));
        return sb.toString();
    }
}
