/*
 * Binds the rows of one call history the same way as the list adapter. The status text comes from
 * the state, the call is outgoing when s_from_id equals uid, and the duration is formatted by
 * TalkRecordAdapter.secToTime. It has no hide toggle and no positional ids.
 */
package com.elleno.onetalk.fix.talk;

import android.graphics.Color;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.util.AppUtil;

public class TalkRecordDetailAdapter extends BaseQuickAdapter<TalkRecordInfo, BaseViewHolder> {
	private String uid;

	public TalkRecordDetailAdapter(String uid) {
		super(R.layout.item_talk_record_detial);
		this.uid = uid;
	}

	@Override
	protected void convert(BaseViewHolder helper, TalkRecordInfo item) {
		StringBuilder sb = new StringBuilder();
		boolean isCallOut = TextUtils.equals(uid, item.getS_from_id());
		if (item.getState() == 1
				|| item.getState() == 2) {
			sb.append("正在进行");
		}
		// States 1 and 2 never enter this chain, so their text is only the in-progress label.
		if (item.getState() == 3) {
			sb.append("未接听");
		} else if(item.getState() == 4){
			if (isCallOut) sb.append("呼出");
			else sb.append("呼入");
			sb.append(TalkRecordAdapter.secToTime(item.getDuration()));
		}
		// Unlike the list adapter, every one-to-one record (type 0) shows actorsName whatever its
		// sub; group records show the title unless it is empty.
		helper.setText(R.id.tv_actors, item.getType() == 0
						|| TextUtils.isEmpty(item.getTitle()) ? item.getActorsName() : item.getTitle())
				.setText(R.id.tv_time, ChatDateTime.getNiceTime(item.getCreated()))
				.setText(R.id.tv_status, sb)
				.setTextColor(R.id.tv_actors, item.getState()
						== 3 ? Color.RED : AppUtil.getResColor(helper.itemView.getResources(), R.color.page_cell_value))
				.setTextColor(R.id.tv_status, AppUtil.getResColor(helper.itemView.getResources(),
						item.getState() == 1
								|| item.getState() == 2 ? R.color.title_wrap : R.color.page_cell_value))
				.setGone(R.id.iv_call_out, isCallOut);
	}
}
