/*
 * Builds an AuxiRootPager on the layout's main object, loads it with the view and extra data, then
 * adds it to the layout with the given parameters.
 */
package com.elleno.onetalk.view;

import android.widget.RelativeLayout;

import com.elleno.util.JsonModal;
import com.elleno.view.BaseLayout;
import com.elleno.view.QuickRender;
import com.elleno.view.WebQuickView;

public class AuxiRootRender implements QuickRender {
	public void onRender(BaseLayout layout, WebQuickView view, RelativeLayout.LayoutParams params, JsonModal extra) {
		AuxiRootPager root = new AuxiRootPager(layout.main);
		root.load(view ,extra);
        layout.putView(root, params);
	}
}
