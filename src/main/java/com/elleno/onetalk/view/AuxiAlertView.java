/*
 * Builds a two-button alert page from a layout and reports the user's choice through core.post to
 * the entry key. A button click posts the button's tag, and a tap on the background, detected by
 * EasyTouchEvent, posts "-1". onMessage can later replace the message or a button label. onLoad
 * sets a shadow tint when the layout is an AuxiLayout, and destroy clears it again.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;
import com.elleno.view.EasyTouchEvent;

public class AuxiAlertView implements AuxiPort, AuxiPost, CoreFree,
	View.OnTouchListener, View.OnClickListener
{
	private CoreModal core;
	private String entry;
	private EasyTouchEvent tap;

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data)
	{
		core = new CoreModal(handle);
		entry = data.optString("entry");
		View view = core.getScaledLayout(R.layout.view_alert_page);
		if (view instanceof AuxiLayout) {
			((AuxiLayout)view).setAgency(this);
			core.getBase().setTintShadow(core.getMain().getResColor(R.color.alert_shadow));
		}
		tap = new EasyTouchEvent();
		view.setOnTouchListener(this);
		((ViewGroup)view).getChildAt(0).setOnClickListener(this);
		String message = data.optString("message");
		if (message != null) {
			((TextView)view.findViewById(R.id.alert_text)).setText(message);
		}
		TextView tvc = view.findViewById(R.id.alert_cancel);
		tvc.setOnClickListener(this);
		AppUtil.setBackgroundDrawable(tvc, new ButtonColor());
		TextView tvo = view.findViewById(R.id.alert_ok);
		tvo.setOnClickListener(this);
		AppUtil.setBackgroundDrawable(tvo, new ButtonColor());
		// Zero means no color was given, so the layout's own text color stays.
		int color = data.optInt("cancelColor");
		if (color != 0) {
			tvc.setTextColor(color);
		}
		String button = data.optString("cancelButton");
		if (button != null) {
			tvc.setText(button);
		}
		color = data.optInt("okColor");
		if (color != 0) {
			tvo.setTextColor(color);
		}
		button = data.optString("okButton");
		if (button != null) {
			tvo.setText(button);
		}
		return view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (tap != null && tap.touchEvent(event)) {
			if (entry != null) { core.post("-1", entry); }
		}
		// Returning true consumes every touch on the root, so nothing beneath the alert receives
		// it.
		return true;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getTag() != null && entry != null) {
			core.post(v.getTag().toString(), entry);
		}
	}

	@Override
	public void onMessage(View view, String data, String target)
	{
		if ("ok".equals(target)) {
			TextView tv = view.findViewById(R.id.alert_ok);
			tv.setText(data);
		}
		else if ("cancel".equals(target)) {
			TextView tv = view.findViewById(R.id.alert_cancel);
			tv.setText(data);
		}
		else {
			TextView tv = view.findViewById(R.id.alert_text);
			tv.setText(data);
		}
	}

	@Override
	public void destroy()
	{
		core.getBase().setTintShadow(0);
	}
}
