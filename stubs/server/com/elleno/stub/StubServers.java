// Starts the stand-in servers of the tests and the start command once per JVM: the app server
// (AppServer) and the MQTT broker (moquette, in-process), both on 127.0.0.1.
package com.elleno.stub;

import android.content.Context;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

public class StubServers {
    /** the MQTT port the bundled check JSON names (mqttUrl) */
    public static final int MQTT_PORT = 18830;

    private static AppServer app;
    private static Server broker;

    /** the app server, started on a free port (or -Dstub.http.port) */
    public static synchronized AppServer app() {
        if (app == null) {
            try {
                app = new AppServer(Integer.getInteger("stub.http.port", 0));
            } catch (Exception e) {
                throw new IllegalStateException("app server", e);
            }
        }
        return app;
    }

    /** the port the broker listens on (MQTT_PORT, or a free one when that is taken) */
    public static int mqttPort;

    /**
     * The MQTT broker on 127.0.0.1:MQTT_PORT (or -Dstub.mqtt.port), anonymous, in memory. When
     * another run holds the port, a free port is taken instead: then the app's mqttUrl has to be
     * pointed at mqttUrl() (the launcher does it through setting.changeServer).
     */
    public static synchronized Server broker() {
        if (broker == null) {
            int port = Integer.getInteger("stub.mqtt.port", MQTT_PORT);
            Server s = start(port);
            if (s == null) {
                try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                    port = free.getLocalPort();
                } catch (Exception e) {
                    throw new IllegalStateException("mqtt broker", e);
                }
                s = start(port);
                if (s == null) throw new IllegalStateException("mqtt broker: port " + port);
            }
            mqttPort = port;
            broker = s;
            Runtime.getRuntime().addShutdownHook(new Thread(s::stopServer));
        }
        return broker;
    }

    private static Server start(int port) {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        Server s = new Server();
        try {
            s.startServer(new MemoryConfig(p));
            return s;
        } catch (Exception e) {
            try {
                s.stopServer();
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /** tcp://127.0.0.1:PORT of the running broker */
    public static String mqttUrl() {
        broker();
        return "tcp://127.0.0.1:" + mqttPort;
    }

    /** the VPN gateway stand-in of the start command (-Dstandin.vpn.accounts, -Dstandin.vpn.hosts) */
    private static standin.vpn.VpnGatewayServer vpn;

    /** both servers, and the VPN gateway stand-in when the accounts are given */
    public static AppServer startAll() {
        broker();
        if (vpn == null && System.getProperty("standin.vpn.accounts") != null) {
            try {
                vpn = standin.vpn.VpnGatewayServer.fromSettings();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("vpn gateway", e);
            }
        }
        return app();
    }

    /**
     * Points the app at the app server: its "server_url" setting (read by MainCheckTask, default
     * R.string.url_default_server), from which baseUrl, ajaxUrl, sslUrl and cdnUrl are derived;
     * and its "service_url" setting (the feedback mail and board service of AssistUtil).
     */
    public static void pointApp(Context context) {
        int id = context.getResources().getIdentifier("file_main_prefs", "string", context.getPackageName());
        context.getSharedPreferences(context.getString(id), Context.MODE_PRIVATE).edit()
                .putString("server_url", app().baseUrl() + "/check")
                .putString("service_url", app().baseUrl()).commit();
    }
}
