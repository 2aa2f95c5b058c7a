// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
package com.zhihu.matisse.internal.entity;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.loader.AlbumEditor;
import com.zhihu.matisse.internal.loader.AlbumFactory;

import java.util.Set;

public final class SelectionSpec {
    private static SelectionSpec instance = new SelectionSpec();

    public Set<MimeType> mimeTypeSet;
    public boolean mediaTypeExclusive;
    /**
     * Defaults to 0, so no theme is set, whereas Matisse resets it to its own default theme.
     */
    public int themeId;
    public boolean countable;
    public int maxSelectable = 1;
    public boolean originalable;
    public int gridExpectedSize;
    public int orientation;
    public float thumbnailScale = 0.5f;
    public AlbumEditor albumEditor;
    public AlbumFactory albumFactory;
    public boolean supportPath;
    public boolean justPreview;

    public static SelectionSpec getInstance() {
        return instance;
    }

    public static SelectionSpec getCleanInstance() {
        instance = new SelectionSpec();
        return instance;
    }

    public boolean onlyShowImages() {
        for (MimeType type : mimeTypeSet) if (!MimeType.isImage(type.toString())) return false;
        return true;
    }
}
