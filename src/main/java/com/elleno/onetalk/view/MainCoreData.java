/*
 * Supplies the app's settings and hooks for a WebCoreView. customize registers the configured
 * domain and sets WebView options, and hasViewport and hasZoom choose scaling. onReceivedError
 * replaces the system error page with an inflated layout whose text reloads the home URL, and
 * getShowData reports an attached mouse or keyboard. Views of the three Auxi types count as wide:
 * they get a fixed initial scale, zoom, a loadCount of 1000 and, in console mode, a started_script
 * message. Settings are read from the view's activity at construction.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.EasyReceivedError;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCoreView;

public class MainCoreData extends WebCoreData {
    /**
     * Null after the no-arg constructor. In that case hasCache returns true, and customize skips
     * the domain and console steps.
     */
    private CoreInfo info;
    /**
     * Static, so the device JSON is built once per process and shared by every instance; devices
     * attached later are not reported.
     */
    private static String showData;

    public MainCoreData() {
    }

    public MainCoreData(WebCoreView core) {
        super(core);
        info = (CoreInfo) core.main.getSetting();
    }

    @Override
    public WebCoreData createWebCoreData(WebCoreView core)
    {
        return new MainCoreData(core);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void customize(JsonModal extra)
    {
        // Defaults to true, so a null extra or a missing key still registers the domain; only an
        // explicit false skips it.
        boolean has = true;
        if (extra != null)
            has = extra.optBoolean("hasDomain", has);
        if (has && info != null && info.getWebDomain() != null)
            core.regDomain(info.getWebDomain(), info.getWebRoot());

        // https 页面中的 http 子资源按兼容模式处理（不加载脚本等主动内容）
        if (Build.VERSION.SDK_INT >= 21) {
            core.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // api 在17以上才能控制播放
        if (Build.VERSION.SDK_INT >= 17) {
            core.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // 开启存储空间
        core.getSettings().setDomStorageEnabled(true);
        if (isWide())
            core.loadCount = 1000;

        if (info != null && info.isConsole() && isWide())
            core.onMessage(core, null, "started_script");
    }

    @Override
    public boolean hasCache()
    {
        return info == null || !info.isNoCache();
    }

    private boolean isWide()
    {
        return core instanceof AuxiThirdView || core instanceof AuxiWebInnerView
                || core instanceof AuxiWebRapidView;
    }

    @Override
    public boolean hasViewport()
    {
        // Has side effects on the view: initial scale 100 percent and no on-screen zoom buttons,
        // while hasZoom returns true for the same views.
        if (isWide()) {
            core.setInitialScale(100);
            core.getSettings().setDisplayZoomControls(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasZoom()
    {
        return isWide();
    }

    @Override
    public Intent getNotifyIntent()
    {
        return AssistUtil.createIntent(core.main);
    }

    @Override
    public boolean onReceivedError(EasyReceivedError error)
    {
        core.log.d("received error: " + error.toString(), Logger.LEVEL_ERROR);
        // SSL errors carry a handler and are cancelled. Otherwise the error page is shown only
        // when the error has no request detail, no home URL is set, or the home URL itself failed,
        // so sub-resource failures leave the page alone. setErrorPage runs later through
        // TaskDispatcher by reflection.
        if (error.handler != null)
            error.handler.cancel(); // 拒绝存在SSL问题的连接
        else if (error.error == null || core.homeUrl == null || core.homeUrl.equals(error.error.getUrl()))
            TaskDispatcher.post(new TaskReflex(this, "setErrorPage", new Class[] { String.class }, new Object[] { error.getBrief() }));
        return true; // 不使用系统错误页面
    }

    public void setErrorPage(String brief)
    {
        // The clickable root keeps taps from reaching the web content below it.
        ViewGroup root = (ViewGroup) core.getScaledLayout(R.layout.view_network_error_page);
        root.setClickable(true);
        TextView tv = (TextView) root.findViewById(R.id.tv_text);
        tv.setOnClickListener(new EventReflex(this, "onErrorClick"));
        tv.setText(brief);

        // The page needs the icon height plus 65 scaled units for the text. If the measured view
        // is shorter, only the first child's width is scaled by viewHeight over its layout height.
        // For example, a 300 px view and a 400 px high child give 0.75, so a 400 px width becomes
        // 300. If the view is shorter even than the text space, the text is centred with no bottom
        // margin.
        int height = core.getResources().getDimensionPixelSize(R.dimen.network_error_icon_height);
        int bottom = core.getScaledSize(65);
        height += bottom;
        int viewHeight = core.getHeight();
        if (height > viewHeight && viewHeight > 0) {
            View base = root.getChildAt(0);
            FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) base.getLayoutParams();
            float scale = viewHeight / (float) fp.height;
            fp.width *= scale;
            if (viewHeight < bottom) {
                fp = (FrameLayout.LayoutParams) tv.getLayoutParams();
                fp.bottomMargin = 0;
                fp.gravity = Gravity.CENTER;
            }
        }

        // Before layout, when the height is 0, the width comes from the base layout or else the
        // screen width, with full height. With no width known, the page is added with its own
        // params.
        if (viewHeight > 0) {     // core.height > 0
            AppUtil.addView(core, root, 0, 0, core.getWidth(), core.getHeight());
        } else {
            int root_width;
            if (core.main.baseLayout != null)
                root_width = core.main.baseLayout.getWidth();
            else
                root_width = CoreActivity.SCREEN_WIDTH;
            if (root_width > 0)
                AppUtil.addView(core, root, 0, 0, root_width, ViewGroup.LayoutParams.MATCH_PARENT);
            else
                core.addView(root);
        }
    }

    public void onErrorClick(View view)
    {
        // The clicked text's parent is taken as the error page root; without a home URL the tap
        // does nothing.
        if (core.homeUrl != null) {
            View root = (View) view.getParent();
            core.removeView(root);
            core.loadUrl(core.homeUrl);
        }
    }

    @Override
    public String getShowData()
    {
        if (showData == null) {
            JsonModal data = new JsonModal(false);
            // A device counts as a mouse only with mouse source bits and "Mouse" in its name;
            // keyboards are matched the same way. A device matched as a mouse is not checked for a
            // keyboard. Keys are written only when a device is found, so a missing key means none
            // was seen.
            for (int deviceId : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(deviceId);
                if (device != null && !device.isVirtual()) {
                    if ((device.getSources() & InputDevice.SOURCE_MOUSE) != 0
                            && device.getName().contains("Mouse")) {
                        core.log.d("mouse device: " + device, Logger.LEVEL_INFO);
                        data.put("hasMouse", true);
                    } else if ((device.getSources() & InputDevice.SOURCE_KEYBOARD) != 0
                            && device.getName().contains("Keyboard")) {
                        core.log.d("keyboard device: " + device, Logger.LEVEL_INFO);
                        data.put("hasKeyboard", true);
                    }
                }
            }
            showData = data.toString();
        }
        return showData;
    }

}
