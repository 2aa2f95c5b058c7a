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

    /** the MQTT broker on 127.0.0.1:MQTT_PORT (or -Dstub.mqtt.port), anonymous, in memory */
    public static synchronized Server broker() {
        if (broker == null) {
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(Integer.getInteger("stub.mqtt.port", MQTT_PORT)));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            Server s = new Server();
            try {
                s.startServer(new MemoryConfig(p));
            } catch (Exception e) {
                throw new IllegalStateException("mqtt broker", e);
            }
            broker = s;
            Runtime.getRuntime().addShutdownHook(new Thread(s::stopServer));
        }
        return broker;
    }

    /** both servers */
    public static AppServer startAll() {
        broker();
        return app();
    }

    /**
     * Points the app at the app server: its "server_url" setting (read by MainCheckTask, default
     * R.string.url_default_server), from which baseUrl, ajaxUrl, sslUrl and cdnUrl are derived.
     */
    public static void pointApp(Context context) {
        int id = context.getResources().getIdentifier("file_main_prefs", "string", context.getPackageName());
        context.getSharedPreferences(context.getString(id), Context.MODE_PRIVATE).edit()
                .putString("server_url", app().baseUrl() + "/check").commit();
    }
}
