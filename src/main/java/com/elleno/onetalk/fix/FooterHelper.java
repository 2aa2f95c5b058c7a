/*
 * Inflates a RecyclerView footer row through the core view's scaled layout and shows one of three
 * fixed status texts in it.
 */
package com.elleno.onetalk.fix;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;

public class FooterHelper {
    public final static int STATUS_LOADING = 0;
    public final static int STATUS_LOAD_FAILED = 1;
    public final static int STATUS_LOAD_FINISHED = 2;

    final private static String[] FOOTER_STATUS = new String[]{"正在加载", "加载失败", "已全部加载"};

    private View mRoot;
    private TextView mTvStatus;

    public FooterHelper(FixCoreView activity, RecyclerView parent) {
        mRoot = activity.getScaledLayout(R.layout.item_pull_footer, parent, false);
        mTvStatus = (TextView) mRoot.findViewById(R.id.tv_status);
    }

    public View getRoot() {
        return mRoot;
    }

    /**
     * status indexes FOOTER_STATUS directly, so only the constants 0 to 2 are valid; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public void setStatus(int status) {
        mTvStatus.setText(FOOTER_STATUS[status]);
    }
}
