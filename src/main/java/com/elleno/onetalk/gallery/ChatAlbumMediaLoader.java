/*
 * Loads chat-shared media into a cursor for the gallery picker, using the column layout of
 * AlbumFactory.ALBUM_MEDIA_COLUMNS. The constructor keeps a clone of the chat list, and
 * onStartLoading starts a background load only while no cursor exists. loadInBackground then fills
 * a MatrixCursor from that clone. onReset closes the cursor and drops the list, so a later start
 * does not load again.
 */
package com.elleno.onetalk.gallery;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.AsyncTaskLoader;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.loader.AlbumFactory;

public class ChatAlbumMediaLoader extends AsyncTaskLoader<Cursor> {
    private Album album;
    private boolean capture;
    private JsonModal list;

    public ChatAlbumMediaLoader(Context context, Album album, boolean capture, JsonModal list) {
        super(context);
        this.album = album;
        this.capture = capture;
        // Works on list.clone() rather than the caller's object, because the loop below steps
        // through entries with ofModal and pop; a null list throws here.
        this.list = list.clone();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (cursor == null && list != null) {
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        list = null;
    }

    /**
     * Shared between the background load and onReset; it is set at the start of each load and
     * cleared on reset.
     */
    private MatrixCursor cursor;  // media data
    @Override
    public Cursor loadInBackground() {
        cursor = new MatrixCursor(AlbumFactory.ALBUM_MEDIA_COLUMNS);

        // The capture row uses id -1, which sets it apart from chat entries, which use -2.
        if (capture) {
            Object[] defVal = new Object[] {
                    -1L, "Capture",
                    "", 0, 0};  // See AlbumFactory.ALBUM_MEDIA_COLUMNS
            cursor.addRow(defVal);
        }

        int len = list.length();
        // Chat entries appear only in the all-media album; any other album yields at most the
        // capture row.
        if (len > 0 && album.isAll()) {
            String path;
            int ctype;
            Context ctx = getContext();
            // Walks backwards, so with three entries the rows come out for indices 2, 1, 0.
            for(int i = len - 1; i >= 0 ; i--) {
                list.ofModal(i);
                ctype = list.optInt("ctype");
                if(list.asModal("extras") != null) {
                    path = ChatAlbumFactory.checkCache(ctx, list, ctype, true);
                    if(LangUtil.hasLength(path)) {
                        // onReset may clear the field while this runs; returning null then stops
                        // rows being added to a cursor that has been closed.
                        if (cursor == null) return null;
                        Object[] defVal = new Object[] {
                                -2L, "file://" + path,
                                (ctype == 1? MimeType.JPEG.toString(): MimeType.MP4.toString()), 0,
                                (ctype == 1 ? 0 : list.optInt("duration")) // See AlbumFactory.ALBUM_MEDIA_COLUMNS
                        };
                        cursor.addRow(defVal);
                    }
                    // This pop is reached only when asModal found extras, while the pop below runs
                    // once for each ofModal.
                    list.pop();
                }
                list.pop();
            }
        }

        return cursor;
    }
}
