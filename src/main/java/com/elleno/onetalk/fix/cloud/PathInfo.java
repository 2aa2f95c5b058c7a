/*
 * An immutable pair of a folder title and a folder id, kept as one step of the explorer's path.
 */
package com.elleno.onetalk.fix.cloud;

/**
 * One step of the cloud explorer's folder path: the folder's title and id, so that going back
 * restores both.
 */
public class PathInfo {
    private final String title;
    private final String parentId;

    public PathInfo(String title, String parentId) {
        this.title = title;
        this.parentId = parentId;
    }

    public String getTitle() {
        return title;
    }

    public String getParentId() {
        return parentId;
    }
}
