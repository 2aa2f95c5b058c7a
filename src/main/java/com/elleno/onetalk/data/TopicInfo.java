/*
 * Read-only topic record that exposes its id, its title and the fixed flag through getters; the
 * fields have no setters.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

/**
 * JSON-mapped record of one news topic (a pager tab); a fixed topic can be neither removed nor
 * moved.
 */
public class TopicInfo extends JsonClass {
    private String id;
    private String title;
    private boolean fixed;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFixed() {
        return fixed;
    }
}
