/*
 * Lists the people in a call. Each row loads the member's cached head image with Glide and falls
 * back to the default avatar while loading or on error. It then shows the name, and shows the
 * caller marker only on the row whose id equals caller.
 */
package com.elleno.onetalk.fix.talk;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;

import java.util.List;

public class TalksRecordDetailAdapter extends BaseQuickAdapter<ActorsInfo, BaseViewHolder> {
	private CoreInfo mCoreInfo;
	/**
	 * Null until setCaller, so no row is marked; rows take up a new value only when bound again.
	 */
	private String caller;

	public TalksRecordDetailAdapter(CoreInfo coreInfo, @Nullable List<ActorsInfo> data) {
		super(R.layout.item_talk_record_members, data);
		this.mCoreInfo = coreInfo;
	}

	@Override
	protected void convert(BaseViewHolder helper, ActorsInfo item) {
		Glide.with(helper.itemView.getContext())
				.load(mCoreInfo.getUserCacheDir(item.getId(), "head/h.png"))
				.placeholder(R.drawable.default_avatar_40dp)
				.error(R.drawable.default_avatar_40dp)
				.dontAnimate()
				.into((ImageView) helper.getView(R.id.iv_avatar));
		helper.setText(R.id.tv_name, item.getName())
				.setGone(R.id.iv_caller, TextUtils.equals(caller, item.getId()));
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}
}
