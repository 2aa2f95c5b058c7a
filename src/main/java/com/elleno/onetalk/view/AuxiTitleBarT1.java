/*
 * Builds a title bar with a left button, centre text and optional right buttons added at run time.
 * A click posts the button's tag, or entry when it has none, through the modal. onMessage treats a
 * non-null target as a command. "show" and "hide" slide the bar and the front view, "long" adds a
 * long-press action on the title, and "left" and "right" configure buttons. "fetch" posts the
 * title text, and any other target replaces entry. A null target sets the title text.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressImageView;
import com.elleno.view.PressTextView;

//带左右动作按钮
public class AuxiTitleBarT1 implements AuxiPort, AuxiPost, View.OnClickListener {

	private AuxiModal modal;
	/**
	 * The fallback target posted by views without a tag. onMessage replaces it for any
	 * unrecognised target.
	 */
	private String entry;

	@Override
	public View onLoad(Object tag, int operate, int containerId, JsonModal data) {
		modal = new AuxiModal(tag);
		entry = data.optString("entry");
		AuxiLayout v = (AuxiLayout) modal.getScaledLayout(R.layout.title_bar_t1);
		v.setAgency(this);
		ImageView iv = (ImageView) v.findViewById(R.id.title_bar_t1_btn1);
		// The close flag swaps the left icon to the close image.
		if (data.optBoolean("close")) {
			iv.setImageResource(R.drawable.navi_close);
		}
		iv.setOnClickListener(this);
		String str = data.optString("text");
		if (str != null) {
			setText(v, str);
		}
		MainRootRender.setTitleColor(modal.getMain(), v);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Right buttons added by setRightButton carry their tag from the data string. Views with
		// no tag fall back to entry.
		if (v.getTag() != null) {
			modal.postOrBack(v.getTag().toString());
		} else {
			modal.postOrBack(entry);
		}
	}

	@Override
	public void onMessage(View view, String data, String target) {
		if (target != null) {
			if ("show".equals(target)) {
				View main = modal.getBase().getFrontPort();
				if (main != null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
					// Sliding in runs only while the front view's top margin is 0, meaning the bar
					// is not yet pushing it down.
					if (lp.topMargin == 0) {
						showWithAnimation(view, main);
					}
				}
			} else if ("hide".equals(target)) {
				View main = modal.getBase().getFrontPort();
				if (main != null) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
					// Hiding runs only while the front view is still pushed down, so repeated hide
					// messages do nothing.
					if (lp.topMargin > 0) {
						hideWithAnimation(view, main);
					}
				}
			} else if ("long".equals(target)) {

				// data is captured so that a later long press on the title posts the current title
				// text together with it to the active layer.
				final String call = data;
				view.findViewById(R.id.title_bar_t1_text).setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						TextView tv = (TextView)v ;
						CoreActivity main = modal.getMain() ;
						main.baseLayout.postToSpecial(main.activeLayer, tv.getText().toString(), call) ;
						return true;
					}

				});

			} else if ("right".equals(target)) {
				setRightButton(view, data);
			} else if ("left".equals(target)) {
				setLeftButton(view, data);
			} else if ("fetch".equals(target)) {
				// '*' is a placeholder for the title text. With title "Home", "go?t=*" is posted
				// as "go?t=Home" with a null second argument. Without '*', the title text is
				// posted with data as the second argument.
				if (data.indexOf('*') != -1) {
					String s = data.replace("*", getText(view));
					modal.post(s, null);
				} else {
					modal.post(getText(view), data);
				}
			} else {
				this.entry = data;
			}
		} else if (data != null) {
			setText(view, data);
		}
	}

	private void setText(View view, String text) {
		TextView tv = (TextView) view.findViewById(R.id.title_bar_t1_text);
		tv.setText(text);
		// Titles longer than 15 characters are fitted once. Margins of title_height are set on
		// both sides, and the text becomes one line with an end ellipsis. Because the ellipsize
		// check then fails, later texts skip this block.
		if (tv.getEllipsize() != TextUtils.TruncateAt.END && text.length() > 15) {
			ViewGroup.MarginLayoutParams vml = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
			vml.leftMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_height);
			vml.rightMargin = vml.leftMargin;
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	private String getText(View view) {
		TextView tv = (TextView) view.findViewById(R.id.title_bar_t1_text);
		return tv.getText().toString();
	}

	private void setLeftButton(View view, String data) {
		PressImageView btn1 = (PressImageView) view.findViewById(R.id.title_bar_t1_btn1);
		if (data == null) {
			btn1.setVisibility(View.INVISIBLE);
		} else {
			if ("<".equals(data)) {
				btn1.setImageResource(R.drawable.navi_back);
			} else if ("x".equals(data)) {
				btn1.setImageResource(R.drawable.navi_close);
			} else if (data.contains("://")) {
				if (data.startsWith("res://")) {
					int res = AppUtil.getResource(view.getContext(), "drawable." + data.substring(6));
					if (res > 0) btn1.setImageResource(res) ;
				} else {
					Glide.with(view.getContext()).load(data).into(btn1);
				}
			}
			if (btn1.getVisibility() == View.INVISIBLE)
				btn1.setVisibility(View.VISIBLE);
		}
	}

	private void setRightButton(View view, String data) {
		AuxiLayout l = (AuxiLayout) view;
		if (data == null) {
			// null removes every child after the first two, clearing all added right buttons while
			// keeping the left button and the text.
			if (l.getChildCount() > 2) {
				l.removeViews(2, l.getChildCount() - 2);
			}
		} else {
			CoreActivity main = modal.getMain();
			// data is "icon-or-label<TAB>tag" with an optional third field. sa[1] is read in both
			// branches, so at least one tab is required.
			String[] sa = data.split("\t");
			// A value containing "://" gives a square image button of title_height. Other text
			// gives a label button of title_item_width.
			if (sa[0].contains("://")) {
				PressImageView b = new PressImageView(main);
				if (sa[0].startsWith("res://")) {
					int res = AppUtil.getResource(main, "drawable." + sa[0].substring(6));
					if (res > 0) b.setImageResource(res);
				} else {
					Glide.with(main).load(sa[0]).into(b);
				}
				b.setBackgroundColor(Color.TRANSPARENT);
				b.setTag(sa[1]);
				b.setOnClickListener(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						main.getResources().getDimensionPixelSize(R.dimen.title_height),
						main.getResources().getDimensionPixelSize(R.dimen.title_height));
				lp.gravity = Gravity.RIGHT;
				l.addView(b, lp);
				MainRootRender.setButtonLight(main, b);
			} else {
				PressTextView b = new PressTextView(main);
				b.setGravity(Gravity.CENTER);
				b.setBackgroundColor(Color.TRANSPARENT);
				b.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						main.getResources().getDimensionPixelSize(R.dimen.title_edit_size));
				b.setTextColor(main.getResColor(R.color.title_text_select));
				b.setText(sa[0]);
				b.setTag(sa[1]);
				b.setOnClickListener(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						main.getResources().getDimensionPixelSize(R.dimen.title_item_width),
						main.getResources().getDimensionPixelSize(R.dimen.title_height));
				lp.gravity = Gravity.RIGHT;
				l.addView(b, lp);
				MainRootRender.setButtonLight(main, b);
			}
			// The optional third field is posted right away using the same '*' rule as "fetch".
			if (sa.length > 2) {
				if (sa[2].indexOf('*') != -1) {
					modal.post(sa[2].replace("*", getText(view)), null);
				} else {
					modal.post(getText(view), sa[2]);
				}
			}
		}
	}

	private void showWithAnimation(final View view, final View main) {
		// One animation instance moves the bar and the front view down by the bar's height
		// together.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, view.getHeight());
		animation.setDuration(350);//设置动画持续时间
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束
				view.clearAnimation();
				main.clearAnimation();
				// After the animation, the movement is made permanent. With a bar height of 120,
				// the front view gets topMargin 120 and the bar gets 0. Clearing the animations
				// first stops the views from being offset twice.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
				lp.topMargin = view.getHeight();
				main.setLayoutParams(lp);
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp2.topMargin = 0;
				view.setLayoutParams(lp2);
			}
		});
		view.startAnimation(animation);
		main.startAnimation(animation);
	}

	private void hideWithAnimation(final View view, final View main) {
		// The reverse of showing: both views slide up by the bar's height.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -view.getHeight());
		animation.setDuration(350);//设置动画持续时间
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画结束
				view.clearAnimation();
				main.clearAnimation();
				// The front view returns to margin 0, and the bar is parked above the top at minus
				// its own height, for example -120.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) main.getLayoutParams();
				lp.topMargin = 0;
				main.setLayoutParams(lp);
				RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp2.topMargin = -view.getHeight();
				view.setLayoutParams(lp2);
			}
		});
		view.startAnimation(animation);
		main.startAnimation(animation);
	}

}
