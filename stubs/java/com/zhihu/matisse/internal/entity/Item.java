// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse.internal.entity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zhihu.matisse.MimeType;

/**
 * Has no equals override, so list lookups match only the same instance, unlike Matisse's Item,
 * which compares its fields.
 */
public class Item {
    /** The id of the capture cell of an album. */
    public static final long ITEM_ID_CAPTURE = -1;
    /** Rows of this id (or below) carry their uri in the display-name column. */
    public static final long ITEM_ID_URI = -2;

    public long id;
    public String mimeType;
    public Uri uri;
    public long size;
    public long duration;

    public Item(long id, String uri, String mimeType, long size, long duration) {
        this.id = id;
        this.uri = Uri.parse(uri);
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
    }

    public Item(String uri, String mimeType, long size, long duration) {
        this(ITEM_ID_URI, uri, mimeType, size, duration);
    }

    private Item(long id, Uri uri, String mimeType, long size, long duration) {
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
        this.duration = duration;
    }

    /** A row of the columns AlbumFactory.ALBUM_MEDIA_COLUMNS. */
    public static Item valueOf(Cursor cursor) {
        long id = cursor.getLong(0);
        String mime = cursor.getString(2);
        long size = cursor.isNull(3) ? 0 : cursor.getLong(3);
        long duration = cursor.isNull(4) ? 0 : cursor.getLong(4);
        Uri uri;
        // Every non-video row gets an images uri here, while Matisse gives a files uri to types
        // that are neither image nor video.
        if (id <= ITEM_ID_URI) uri = Uri.parse(cursor.getString(1));
        else if (MimeType.isVideo(mime)) uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        else uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        return new Item(id, uri, mime, size, duration);
    }

    public boolean isCapture() {
        return id == ITEM_ID_CAPTURE;
    }

    public boolean isImage() {
        return MimeType.isImage(mimeType);
    }

    public boolean isVideo() {
        return MimeType.isVideo(mimeType);
    }
}
