/*
 * Binds call-history rows. convert builds a status text from the record's state and treats the
 * call as outgoing when s_from_id equals uid, then sets the name, time, colours and icon
 * visibility in one chained call. secToTime and timeFormat turn a duration in seconds into
 * hour/minute/second text, and the detail adapter shares them.
 */
package com.elleno.onetalk.fix.talk;

import android.graphics.Color;
import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.util.AppUtil;

public class TalkRecordAdapter extends BaseQuickAdapter<TalkRecordInfo, BaseViewHolder> {
	/**
	 * Id of the current user; a record whose s_from_id equals it is outgoing, which picks the
	 * outgoing text and shows the call-out icon.
	 */
	private String uid;
	/**
	 * While false the icon view is shown; a new value reaches a row only when that row is bound
	 * again.
	 */
	private boolean isHide;

	public TalkRecordAdapter(String uid) {
		super(R.layout.item_talk_record);
		this.uid = uid;
	}

	/**
	 * Ids are plain positions, so an id names a row only until the list changes.
	 */
	@Override
	public long getItemId(int position) { return position; }

	@Override
	protected void convert(BaseViewHolder helper, TalkRecordInfo item) {
		StringBuilder sb = new StringBuilder();
		boolean isCallOut = TextUtils.equals(uid, item.getS_from_id());
		// States 1 and 2 both mean in progress; this text goes with the highlight colour set on
		// the status below.
		if (item.getState() == 1
			|| item.getState() == 2) {
			sb.append("正在进行");
		}
		if (item.getState() == 3) {
			sb.append("未接听");
		} else if(item.getState() == 4){
			if (isCallOut) sb.append("呼出");
			else sb.append("呼入");
			sb.append(secToTime(item.getDuration()));
		}
		// Precedence reads as (type 0 and sub not 1) or empty title. For example, a one-to-one
		// record with sub 1 and a title shows the title, and any record without a title falls back
		// to actorsName.
		helper.setText(R.id.tv_actors, item.getType() == 0 && item.getSub() != 1
				|| TextUtils.isEmpty(item.getTitle()) ? item.getActorsName() : item.getTitle())
				.setText(R.id.tv_time, ChatDateTime.getNiceTime(item.getCreated()))
				.setText(R.id.tv_status, sb)
				.setTextColor(R.id.tv_actors, item.getState()
						== 3 ? Color.RED : AppUtil.getResColor(helper.itemView.getResources(), R.color.page_cell_value))
				.setTextColor(R.id.tv_status, AppUtil.getResColor(helper.itemView.getResources(),
						item.getState() == 1
						|| item.getState() == 2 ? R.color.title_wrap : R.color.page_cell_value))
				.setGone(R.id.iv_call_out, isCallOut)
				.setGone(com.zhihu.matisse.R.id.icon, !isHide);
	}

	public boolean isHide() { return isHide; }

	public void setHide(boolean hide) { isHide = hide; }

	private static final int ONE_MINUTE = 60;
	private static final int ONE_HOUR = 3600;

	/**
	 * 秒转时间
	 * @param second 秒
	 */
	public static String secToTime(int second) {
		// Zero or negative durations give an empty string, so the status shows only the direction.
		if (second <= 0) return "";
		int hour = 0, minute = 0;
		// Example: 3725 s gives hour 1 and remainder 125, then minute 2 and second 5, so
		// 1小时02分05秒; 65 s gives 1分05秒; 9 s gives 9秒 with no padding.
		if (second >= ONE_HOUR) {
			hour = second / ONE_HOUR;
			second = second % ONE_HOUR;
		}
		if (second >= ONE_MINUTE) {
			minute = second / ONE_MINUTE;
			second = second % ONE_MINUTE;
		}
		if(hour > 0) {
			return hour + "小时" + timeFormat(minute) + "分"+ timeFormat(second) + "秒";
		}
		else if (minute > 0){
			return minute  + "分"+ timeFormat(second) + "秒";
		}
		return second + "秒";
	}

	/**
	 * 保证时间区间为：00~59
	 */
	public static String timeFormat(int num){
		String retStr = "";
		// Only 0 to 9 get a leading zero; negatives and values of 10 or more come back as plain
		// digits.
		if(num>=0&&num<10){
			retStr = "0" + num;
		}
		else{
			retStr = "" + num;
		}
		return retStr;
	}
}
