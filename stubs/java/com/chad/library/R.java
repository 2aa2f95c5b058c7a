// Stand-in for the R class of BaseRecyclerViewAdapterHelper 2.x (com.chad.library), which no
// registry serves: the dimens that callers read through it are the app's own.
package com.chad.library;

public final class R {
    public static final class dimen {
        public static final int dp_4 = com.elleno.onetalk.app.ydyj.R.dimen.dp_4;
        public static final int dp_10 = com.elleno.onetalk.app.ydyj.R.dimen.dp_10;
    }
}
