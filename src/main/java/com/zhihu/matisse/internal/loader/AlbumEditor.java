/*
 * Callback contract for a preview screen: implementations reset state, build and refresh the
 * preview view, receive activity results, and can claim video playback for an item.
 */
package com.zhihu.matisse.internal.loader;

import android.content.Intent;
import android.view.View;

import com.zhihu.matisse.internal.entity.Item;

public interface AlbumEditor {
  void reset();

  void onCreatePreview(View rootView);

  void onPreviewResult(View rootView, int requestCode, int resultCode, Intent data);

  boolean onPlayVideo(View rootView, Item item);

  void onUpdatePreview(View rootView, Item item);

  void onUpdateMedia(Item item);
}
