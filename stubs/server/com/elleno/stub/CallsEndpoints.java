// Part of the app server stand-in: the endpoints of part calls (see /work/notes/appserver.md).
package com.elleno.stub;

public class CallsEndpoints {
    public static void install(AppServer server) {
    }
}
