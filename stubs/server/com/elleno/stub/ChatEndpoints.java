// Part of the app server stand-in: the endpoints of part chat (see /work/notes/appserver.md).
package com.elleno.stub;

public class ChatEndpoints {
    public static void install(AppServer server) {
    }
}
