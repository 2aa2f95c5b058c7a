package com.elleno.charles;

/**
 * Resources of the file chooser's module, held in the app's table.
 */
public final class R {
    public static final class id {
        public static final int bottom_toolbar = com.elleno.onetalk.app.ydyj.R.id.bottom_toolbar;
    }
}
