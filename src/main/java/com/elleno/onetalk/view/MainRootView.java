/*
 * The main WebRootView. It loads a URL with a MainCoreData bound to itself. When loading finishes,
 * it logs the user agent and asks the hosting activity's timeline to verify. Its activity must be
 * a MainActivity, because onLoaded casts main to that type.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;

import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.view.WebRootView;

public class MainRootView extends WebRootView {
    public MainRootView(Context context) {
        super(context);
    }

    public MainRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onLoad(String url, boolean ifMock)
    {
        super.onLoad(url, ifMock, true, false, null, null, new MainCoreData(this), null);
    }

    @Override
    public void onLoaded()
    {
        String agent = getSettings().getUserAgentString();
        log.d(agent);

        MainActivity main = (MainActivity) this.main;
        main.getTimeline().onVerify();
    }

    @Override
    public void destroy()
    {
        super.destroy();
        log.d("main view is destroyed");
    }
}
