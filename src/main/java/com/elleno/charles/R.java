package com.elleno.charles;

/**
 * Resources of the file chooser's module, held in the app's table.
 */
public final class R {
    public static final class id {
        public static final int bottom_toolbar = com.elleno.onetalk.app.ydyj.R.id.bottom_toolbar;
        public static final int categoryImageView = com.elleno.onetalk.app.ydyj.R.id.categoryImageView;
        public static final int categoryTextView = com.elleno.onetalk.app.ydyj.R.id.categoryTextView;
    }

    public static final class layout {
        public static final int item_category = com.elleno.onetalk.app.ydyj.R.layout.item_category;
    }
}
