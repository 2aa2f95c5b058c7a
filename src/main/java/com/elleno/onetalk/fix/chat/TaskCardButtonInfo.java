/*
 * Holds one task card button: its title, the title for the disabled state, its url and the disable
 * flag. All are read-only here; disable stays false and the strings null unless they are filled
 * in.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * One action button of a task card ("buttons" in the extras); field names match the JSON keys. A
 * disabled button shows disable_title as plain text.
 */
public class TaskCardButtonInfo extends JsonClass {
    private String title;
    private String disable_title;
    private String url;
    private boolean disable;

    public TaskCardButtonInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String getDisable_title() {
        return disable_title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDisable() {
        return disable;
    }
}
