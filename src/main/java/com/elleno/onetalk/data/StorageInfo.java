/*
 * Read-only cloud entry whose getItemType lets a multi-type list adapter choose a row layout for
 * each entry.
 */
package com.elleno.onetalk.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elleno.util.JsonClass;

import org.json.JSONObject;

/**
 * JSON-mapped record of one cloud drive entry (a folder when etype is 0, else a file). Its list
 * view type follows the entry: 0 folder, then by content type 2 document, 3 image, 4 video,
 * 5 audio, and 1 for any other file.
 */
public class StorageInfo extends JsonClass implements MultiItemEntity {
    private String id;
    private String title;
    /**
     * 0 marks a folder; any other value is a file, which getItemType then sorts by ctype.
     */
    private int etype;
    /** Content category of a file: doc, image, video, audio or other. */
    private String ctype;
    private long size;
    private long modified;
    private String url;
    /**
     * Named after its JSON key and read through getSurl.
     */
    private String s_url;
    private String creatorName;
    private JSONObject extras;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getEtype() {
        return etype;
    }

    public long getSize() {
        return size;
    }

    public long getModified() {
        return modified;
    }

    public String getUrl() {
        return url;
    }

    /** Path of the small preview image, or null when there is none. */
    public String getSurl() {
        return s_url;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public JSONObject getExtras() {
        return extras;
    }

    @Override
    public int getItemType() {
        // Folders are decided before ctype is read, so a folder with a ctype still shows as type
        // 0. A file whose ctype is null or not listed, such as "zip", falls through to 1, and the
        // literal-first equals cannot throw on null.
        if (etype == 0) return 0;
        if ("doc".equals(ctype)) return 2;
        if ("image".equals(ctype)) return 3;
        if ("video".equals(ctype)) return 4;
        if ("audio".equals(ctype)) return 5;
        return 1;
    }
}
