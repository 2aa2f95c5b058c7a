/*
 * Holds one article's id, title, url and picture url. It has only getters, and nothing in this
 * class assigns the fields.
 */
package com.elleno.onetalk.fix.chat;

import com.elleno.util.JsonClass;

/**
 * One entry of a multi-article message ("articles" in the extras); field names match the JSON keys.
 * An article with an id opens as news, one without opens its url.
 */
public class ArticleInfo extends JsonClass {
    private String id;
    private String title;
    private String url;
    private String picurl;

    public ArticleInfo() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPicurl() {
        return picurl;
    }
}
