/*
 * A text span that, when tapped, opens its stored url as a web app inside the web parent of the
 * activity returned by CoreActivity.getActivity(-1).
 */
package com.elleno.onetalk.util;

import android.text.style.ClickableSpan;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixUtil;

public class EasyClickableSpan extends ClickableSpan {
    private String url;
    public EasyClickableSpan(String url) {
        this.url = url;
    }

    @Override
    public void onClick(View widget) {
        CoreActivity main = CoreActivity.getActivity(-1);
        FixUtil.openWebApp(main.baseLayout.getWebParent(), url, null, false);
    }
}
