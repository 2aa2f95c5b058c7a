// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumEditor;
import com.zhihu.matisse.internal.loader.AlbumFactory;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final SelectionSpec spec;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        this.matisse = matisse;
        spec = SelectionSpec.getCleanInstance();
        spec.mimeTypeSet = mimeTypes;
        spec.mediaTypeExclusive = mediaTypeExclusive;
    }

    public SelectionCreator theme(int themeId) {
        spec.themeId = themeId;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        spec.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        if (maxSelectable < 1) throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        spec.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator originalEnable(boolean enable) {
        spec.originalable = enable;
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        spec.gridExpectedSize = size;
        return this;
    }

    /**
     * Only stored here; the activity in this stub never applies it.
     */
    public SelectionCreator restrictOrientation(int orientation) {
        spec.orientation = orientation;
        return this;
    }

    /**
     * There is no range check, unlike Matisse, which throws IllegalArgumentException for a scale
     * outside (0, 1].
     */
    public SelectionCreator thumbnailScale(float scale) {
        spec.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator albumEditor(AlbumEditor editor) {
        spec.albumEditor = editor;
        return this;
    }

    public SelectionCreator albumFactory(AlbumFactory factory) {
        spec.albumFactory = factory;
        return this;
    }

    /** With a path-less storage the picker returns paths it resolved from the content uris. */
    public SelectionCreator supportPath(boolean supportPath) {
        spec.supportPath = supportPath;
        return this;
    }

    /** Items of the album are opened for viewing, not selected. */
    public SelectionCreator justPreview(boolean justPreview) {
        spec.justPreview = justPreview;
        return this;
    }

    public void forResult(int requestCode) {
        // Always starts the picker from the activity, unlike Matisse, which starts it from the
        // fragment when the picker was built from one.
        Activity activity = matisse.getActivity();
        if (activity == null) return;
        activity.startActivityForResult(new Intent(activity, MatisseActivity.class), requestCode);
    }

    /** Opens the preview of one item of the album at once. */
    public void forPreview(int requestCode, Album album, Item item) {
        Activity activity = matisse.getActivity();
        if (activity == null) return;
        MatisseActivity.setPreview(album, item);
        activity.startActivityForResult(new Intent(activity, MatisseActivity.class), requestCode);
    }
}
