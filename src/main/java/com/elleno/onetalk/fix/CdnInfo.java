/*
 * Holds a file as the server describes it, read through getters. Only the title has a setter, so
 * the shown name can be replaced after parsing while the other fields stay as received.
 */
package com.elleno.onetalk.fix;

import com.elleno.util.JsonClass;

/**
 * A file on the CDN as the server describes it ("cdn" by digest): its id, address, small image,
 * type, size and the name it is shown with. The field names follow the JSON keys.
 */
public class CdnInfo extends JsonClass {
    private String cid;
    private String url;
    private String s_url;
    private String mime;
    private long size;
    private String title;

    public String getCid() { return cid; }
    public String getUrl() { return url; }
    public String getS_url() { return s_url; }
    public String getMime() { return mime; }
    public long getSize() { return size; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
}
