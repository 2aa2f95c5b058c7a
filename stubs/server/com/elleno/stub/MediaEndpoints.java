// Part of the app server stand-in: the endpoints of part media (see /work/notes/appserver.md).
package com.elleno.stub;

public class MediaEndpoints {
    public static void install(AppServer server) {
    }
}
