package com.elleno.sio;

import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class IO {
    public static class Options {
        /** Reconnection parameters. */
        public long reconnectionDelay;
        public long reconnectionDelayMax;
        public int reconnectionAttempts;
        public boolean reconnection = true;
        public double randomizationFactor;
        /** The URL query string. */
        public String query;
        /** Connection timeout. Set -1 to disable. */
        public long timeout = -1;
        public boolean upgrade = true;
        public String[] transports;
        public boolean forceNew;
        /** Whether to enable multiplexing. Default to true. */
        public boolean multiplex = true;

        public String host;

        public boolean debug;
        public boolean processRaw;
        public boolean rememberUpgrade;
    }

    public static Socket socket(String host, IO.Options opts){
        Socket socket;
        try {
            Uri u = Uri.parse(host);
            String name = u.getScheme();
            if (name == null){
                name = Socket.class.getName();
            } else if(name.indexOf('.') == -1) {
                // A bare scheme maps to a class of this package, e.g. "ws" -> WS
                String n = IO.class.getName();
                // Keeps the package prefix with its trailing dot, e.g. "com.elleno.sio." + "WSS".
                int dot = n.lastIndexOf('.') + 1;
                name = n.substring(0, dot) + name.toUpperCase(Locale.US);
            }
            // The scheme must name a class with a public (Uri, IO.Options) constructor that
            // extends Socket, or the cast fails.
            Class<?> clazz = Class.forName(name);
            Constructor<?> c = clazz.getConstructor(Uri.class, IO.Options.class);
            socket = (Socket) clazz.cast(c.newInstance(u, opts));
        } catch (Exception ex) {
            Log.e("SIO", "socket", ex);
            socket = new Socket(host, opts);
        }
        return socket;
    }
}
