// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse.internal.entity;

public class Album {
    public static final String ALBUM_ID_ALL = String.valueOf(-1);

    private final String id;
    private final String coverPath;
    private final String displayName;
    private final long count;

    public Album(String id, String coverPath, String displayName, long count) {
        this.id = id;
        this.coverPath = coverPath;
        this.displayName = displayName;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getCoverPath() {
        return coverPath;
    }

    /**
     * Takes no Context, unlike Matisse, whose getDisplayName(Context) gives a localized name for
     * the all-media album.
     */
    public String getDisplayName() {
        return displayName;
    }

    public long getCount() {
        return count;
    }

    public boolean isAll() {
        return ALBUM_ID_ALL.equals(id);
    }
}
