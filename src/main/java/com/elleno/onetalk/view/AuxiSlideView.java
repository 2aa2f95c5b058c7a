/*
 * Builds a centered horizontal row of square dots, one per configured count, with the selected dot
 * in the select color at full opacity and the others in the normal color at reduced alpha. onLoad
 * creates the row and stores the colors, alpha and selected index in fields. onMessage later reads
 * those fields to grow or shrink the row or move the highlight. It expects the view that onLoad
 * returned, whose first child is the row.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BoxBlankView;
import com.elleno.view.CascadeCanvas;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiSlideView implements AuxiPort, AuxiPost {
	private CoreModal core;
	private int normalColor;
	private int selectColor;
	private float alpha;
	private int select;

	@Override
	public View onLoad(Object handle, int width, int height, JsonModal data) {
		core = new CoreModal(handle);
		CoreActivity main = core.getMain();
		AuxiLayout view = new AuxiLayout(main);
		view.setAgency(this);
		//1. read config
		int count = data.optInt("count");
		// The selected index is not checked against count here; if it falls outside 0..count-1, no
		// dot starts highlighted.
		this.select = data.optInt("select");
		this.selectColor = data.optInt("selectColor", 0xff1c82d3);
		this.normalColor = data.optInt("normalColor", 0xff000000);
		this.alpha = data.optFloat("alpha", 0.5f);
		if (count >= 0) {
			LinearLayout linear = new LinearLayout(main);
			for (int i = 0; i < count; i++) {
				BoxBlankView bv = new BoxBlankView(main);
				CascadeCanvas cc = new CascadeCanvas();
				cc.setType(2);
				cc.setColor(i == this.select ? this.selectColor : this.normalColor);
				// Each dot's drawing area and layout size are height by height, so n dots span
				// n*height plus (n-1)*height of gaps; for example, count 3 at height 20 gives a
				// row 100 pixels wide.
				RectF rf = new RectF(0, 0, height, height);
				cc.setArea(rf);
				bv.setCascadeCanvas(cc);
				if (i != this.select) {
					bv.setAlpha(this.alpha);
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
				// Only dots after the first get the one-height left margin, so gaps appear only
				// between dots.
				if (i > 0) {
					lp.leftMargin = height;
				}
				linear.addView(bv, lp);
			}
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			view.addView(linear, lp);
		}
		return view;
	}
	@Override
	public void onMessage(View view, String data, String target) {
		if (data == null) {
			return;
		}
		// The data string carries an integer: the new dot count when target is "count", otherwise
		// the index to select.
		int i = Integer.parseInt(data);
		// When count was negative at load, no row was added, so the first child is null and the
		// message is ignored.
		LinearLayout linear =  (LinearLayout) ((ViewGroup)view).getChildAt(0);
		if (linear == null) {
			return;
		}
		if ("count".equals(target)) {//change count
			if (i == linear.getChildCount()) {
				return;
			}
			if (i < linear.getChildCount()) {
				// Shrinking drops every dot from index i onward; for example, 5 dots and i=2
				// removes 3 views, leaving indices 0 and 1.
				linear.removeViews(i, linear.getChildCount() - i);
				// If the selected dot was removed, the selection moves to the new last dot, or to
				// 0 when all were removed; for example, select 4 with i=2 becomes 1. With i=0 no
				// child exists, so nothing is repainted.
				if (this.select >= i) {
					this.select = i > 0 ? i - 1 : 0;
					BoxBlankView bv = (BoxBlankView) linear.getChildAt(this.select);
					if (bv != null) {
						CascadeCanvas cc = bv.getCascadeCanvas();
						cc.setColor(this.selectColor);
						// Only when the canvas already holds a paint is that paint recolored and
						// the view redrawn.
						if (cc.getPaint() != null) {
							cc.getPaint().setColor(cc.getColor());
							bv.invalidate();
						}
						bv.setAlpha(1.0f);
					}
				}
				return;
			}
			//add
			CoreActivity main = core.getMain();
			// New dots take their size from the row's current laid-out height. Each one is
			// unselected and always gets the one-height left margin.
			int height = linear.getHeight();
			for (int n = linear.getChildCount(); n < i; n++) {
				BoxBlankView bv = new BoxBlankView(main);
				CascadeCanvas cc = new CascadeCanvas();
				cc.setType(2);
				cc.setColor(this.normalColor);
				RectF rf = new RectF(0, 0, height, height);
				cc.setArea(rf);
				bv.setCascadeCanvas(cc);
				bv.setAlpha(this.alpha);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(height, height);
				lp.leftMargin = height;
				linear.addView(bv, lp);
			}
			return;
		}
		//select
		if (i >= linear.getChildCount()) {
			return;
		}
		if (i == this.select) {
			return;
		}
		// The new dot is highlighted before the old one is dimmed, and select changes only when
		// the old dot is found.
		BoxBlankView bv = (BoxBlankView) linear.getChildAt(i);
		if (bv != null) {
			CascadeCanvas cc = bv.getCascadeCanvas();
			cc.setColor(this.selectColor);
			if (cc.getPaint() != null) {
				cc.getPaint().setColor(cc.getColor());
				bv.invalidate();
			}
			bv.setAlpha(1.0f);

			BoxBlankView bv1 = (BoxBlankView) linear.getChildAt(this.select);
			if (bv1 != null) {
				cc = bv1.getCascadeCanvas();
				cc.setColor(this.normalColor);
				if (cc.getPaint() != null) {
					cc.getPaint().setColor(cc.getColor());
					bv1.invalidate();
				}
				bv1.setAlpha(this.alpha);
				this.select = i;
			}
		}
	}
}
