// Part of the app server stand-in: the endpoints of part pages (see /work/notes/appserver.md).
package com.elleno.stub;

public class PagesEndpoints {
    public static void install(AppServer server) {
    }
}
