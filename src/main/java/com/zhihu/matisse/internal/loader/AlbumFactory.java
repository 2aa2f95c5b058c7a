/*
 * Contract for building cursor loaders for the album list and for one album's media, plus hooks on
 * the picker and preview views. The column arrays give the projection each cursor carries.
 */
package com.zhihu.matisse.internal.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.View;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

public interface AlbumFactory {

  String COLUMN_COUNT = "count";
  /**
   * Album projection: id, bucket id and name, file path, and a count column whose name is shared
   * through COLUMN_COUNT so readers use the same string.
   */
  String[] ALBUM_COLUMNS = new String[] { MediaStore.Files.FileColumns._ID,
      "bucket_id",
      "bucket_display_name",
      MediaStore.Files.FileColumns.DATA,
      COLUMN_COUNT };
  /**
   * Per-item projection: id, display name, MIME type, size and duration, the last given as a
   * literal name.
   */
  String[] ALBUM_MEDIA_COLUMNS = new String[] { MediaStore.Files.FileColumns._ID,
      MediaStore.MediaColumns.DISPLAY_NAME,
      MediaStore.MediaColumns.MIME_TYPE,
      MediaStore.MediaColumns.SIZE,
      "duration" };

  void reset();

  Loader<Cursor> newInstance(Context context);

  Loader<Cursor> newInstance(Context context, Album album, boolean capture);

  void onCreateMatisse(View rootView);

  void onCreatePreview(View rootView);

  boolean onPlayVideo(View rootView, Item item);

  void onUpdatePreview(View rootView, Item item);
}
