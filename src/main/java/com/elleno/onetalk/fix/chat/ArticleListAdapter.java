/*
 * Binds one chat article entry into a row showing its title and cover image. Cover paths that do
 * not start with "http" are joined onto the CDN base URL taken from the current activity's
 * settings before Glide loads them.
 */
package com.elleno.onetalk.fix.chat;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;

public class ArticleListAdapter extends BaseQuickAdapter<ArticleInfo, BaseViewHolder> {

    public ArticleListAdapter() {
        super(R.layout.item_chat_articles_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, ArticleInfo item) {
        String picUrl = item.getPicurl();
        // A path that already starts with "http" is used as is; a null path stays null and so
        // hides the cover below.
        if (picUrl != null && !picUrl.startsWith("http")) {
            CoreActivity mainActivity = CoreActivity.getActivity(0);
            CoreInfo coreInfo = (CoreInfo) mainActivity.getSetting();

            // relative cover paths are served from the CDN
            picUrl = coreInfo.getCdnUrl() + "/v1/imgs/m" + picUrl;
        }

        // In this adapter library, setGone shows the view when the flag is true, so the cover is
        // visible only for a non-empty URL.
        helper.setText(R.id.tv_title, item.getTitle())
            .setGone(R.id.iv_cover, !TextUtils.isEmpty(picUrl));

        Glide.with(helper.itemView.getContext()).load(picUrl).dontAnimate().into((ImageView) helper.getView(R.id.iv_cover));
    }
}
