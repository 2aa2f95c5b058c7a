/*
 * Shows a modal chooser for video, audio or cancel and reports the choice to the host through
 * core.post, with the configured entry as target: "0" for video, "1" for audio, null for cancel or
 * a tap on the backdrop. onLoad sets a tint shadow that destroy resets to 0. The static layout
 * method asks the "fix.layout" task to build this class under the entry "talk_chooser". In fix
 * mode with an experiment flag or log URL, a long press sets the shared "talk_view" flag before
 * making the same choice.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;
import com.elleno.view.OnShowEvent;

public class AuxiTalkChooser implements AuxiPort, CoreFree, OnShowEvent, View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
	private CoreModal core;
	private String entry;
	private EasyTouchEvent tap;

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data) {
		core = new CoreModal(handle);
		// Every post uses this entry as its target; only the backdrop tap skips posting when it is
		// null.
		entry = data.getString("entry");
		core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
		tap = new EasyTouchEvent();
		AuxiLayout view = (AuxiLayout) core.getScaledLayout(R.layout.auxi_talk_chooser);
		view.setAgency(this);
		// The touch listener sits on the whole root, so a tap recognized by EasyTouchEvent
		// anywhere outside the child click targets dismisses the chooser.
		view.setOnTouchListener(this);
		initView(view);
		return view;
	}
	private void initView(View view) {
		View video = view.findViewById(R.id.ll_video);
		View audio = view.findViewById(R.id.ll_audio);
		TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
		video.setOnClickListener(this);
		audio.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		AppUtil.setBackgroundDrawable(video, new ButtonColor());
		AppUtil.setBackgroundDrawable(audio, new ButtonColor());
		AppUtil.setBackgroundDrawable(tvCancel, new ButtonColor());
		if (core.fromFix()) {
			CoreInfo info = (CoreInfo) core.getMain().getSetting();
			// The flag is first cleared to null, so a plain click afterwards leaves it unset and
			// only a long press sets it.
			if (info.isExperiment() || info.getLogUrl() !=  null) {
				CoreActivity.setAppShared("talk_view", null);
				video.setOnLongClickListener(this);
				audio.setOnLongClickListener(this);
			}
		}
	}
	@Override
	public void onShow(View view) {
		// Runs on every show, rechecking camera permission with false as the second argument.
		GrantPermission.checkCamera(core.getMain(), false);
	}
	public void destroy() {
		core.getBase().setTintShadow(0);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (tap != null && tap.touchEvent(event)) {
			if (this.entry != null) {
				core.post(null, entry);
			}
		}
		// Returning true consumes every touch event on the root.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				core.post(null, entry);
				break;
			case R.id.ll_video:
				core.post("0", entry);
				break;
			case R.id.ll_audio:
				core.post("1", entry);
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The flag is written before delegating to onClick, so it is already set when the choice
		// is posted.
		CoreActivity.setAppShared("talk_view", true);
		onClick(v);
		return true;
	}

	public static void layout(FixCoreView core) {
		// The same entry string is passed as "entry" and read back in onLoad, and it is also given
		// to pushBack. The "key" carries this class's simple name.
		String entry = "talk_chooser";
		JsonModal data = new JsonModal(false);
		data.put("type", "$t");
		data.put("entry", entry);
		data.put("key", AuxiTalkChooser.class.getSimpleName());
		AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
		core.pushBack(core, null, entry);
	}
}
