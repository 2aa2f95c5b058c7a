/*
 * Builds a title bar with two buttons and centre text. The layout is picked by the "resId" option.
 * Both clicks post through the modal, and every message, whatever its target, replaces the title
 * text.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

//带中间按钮
public class AuxiTitleBarT2 implements AuxiPort, AuxiPost, View.OnClickListener {

	private AuxiModal modal;
	private String entry;

	@Override
	public View onLoad(Object tag, int operate, int containerId, JsonModal data) {
		modal = new AuxiModal(tag);
		entry = data.optString("entry");
		AuxiLayout v ;
		// Only the string "10" selects the alternate layout. Both layouts must contain the same
		// view ids used below.
		if("10".equals(data.optString("resId"))) {
			v = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t10);
		}else{
			v = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t2);
		}
		v.setAgency(this);
		v.findViewById(R.id.title_bar_t2_btn1).setOnClickListener(this);
		ImageView btn2 = (ImageView)v.findViewById(R.id.title_bar_t2_btn2) ;
		btn2.setOnClickListener(this);
		String str ;
		str = data.optString("button");
		if(str!=null){
			// "button" names a drawable, and the icon changes only if the lookup returns a
			// positive id.
			int res = AppUtil.getResource(modal.getMain(), "drawable."+str) ;
			if(res>0) btn2.setImageResource(res) ;
		}
		str = data.optString("text");
		if(str!=null){
			setText(v, str) ;
		}
		MainRootRender.setTitleColor(modal.getMain(), v);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The clicked view's tag and entry are both passed, and postOrBack decides which is used.
		modal.postOrBack(v.getTag(), entry);
	}

	@Override
	public void onMessage(View view, String data, String target) {
		// data must be non-null, since setText reads its length.
		setText(view, data);
	}

	private void setText(View view, String text) {
		TextView tv = (TextView) view.findViewById(R.id.title_bar_t2_text);
		tv.setText(text);
		// The one-time fitting here starts above 12 characters, compared with 15 in
		// AuxiTitleBarT1.
		if (tv.getEllipsize() != TextUtils.TruncateAt.END && text.length() > 12) {
			ViewGroup.MarginLayoutParams vml = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
			vml.leftMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_height);
			vml.rightMargin = vml.leftMargin;
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

}
