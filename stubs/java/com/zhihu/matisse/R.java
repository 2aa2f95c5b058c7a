// Stand-in for Matisse (com.zhihu.matisse gallery picker, with the album factory and editor hooks of
// the fork the app was built on; served by no registry): a small working picker over MediaStore.
// The library's resources live in the app's table (styles_media.xml, dimens_media.xml, ids_media.xml).
package com.zhihu.matisse;

public final class R {
    public static final class style {
        public static final int Matisse_Dracula = com.elleno.onetalk.app.ydyj.R.style.Matisse_Dracula;
        public static final int Theme_AppCompat_Light_NoActionBar = com.elleno.onetalk.app.ydyj.R.style.Theme_AppCompat_Light_NoActionBar;
    }

    public static final class dimen {
        public static final int grid_expected_size = com.elleno.onetalk.app.ydyj.R.dimen.grid_expected_size;
    }

    public static final class id {
        public static final int bottom_toolbar = com.elleno.onetalk.app.ydyj.R.id.bottom_toolbar;
        public static final int icon = com.elleno.onetalk.app.ydyj.R.id.icon;
        public static final int list_item = com.elleno.onetalk.app.ydyj.R.id.list_item;
    }
}
