/*
 * Holds one menu entry's title and url. It has only getters, and nothing in this class assigns
 * them.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * One entry of a service account's menu bar ("menus" of the service chat); field names match the
 * JSON keys. A click opens the url.
 */
public class ServiceMenuInfo extends JsonClass {
    private String title;
    private String url;

    public ServiceMenuInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
