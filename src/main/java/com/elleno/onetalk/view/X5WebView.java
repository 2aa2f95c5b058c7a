/*
 * Auxiliary view port that shows a URL in either the X5 engine or a quick fallback web view.
 * onLoad resolves the URL and returns the X5 view at once when the engine is ready. Otherwise it
 * returns a placeholder icon that onRender later swaps for the real view. A missing engine
 * triggers a dialog offering install or continue. The choice is stored per user in the "_use_x5"
 * preference and mirrored in the static useX5 flag. Static helpers also open videos through the X5
 * player with the same install dialog.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsVideo;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebQuickRender;
import com.elleno.webview.WebX5Render;

import java.io.File;

public class X5WebView implements AuxiPort,WebX5Render.X5Render{
    private AuxiModal modal;
    /**
     * Non-null only while waiting for the engine; render clears it, so a later callback only logs
     * a warning.
     */
    private View placeholder;
    //暂存属性值
    private JsonModal extra;
    /**
     * When set, X5 is used regardless of useX5, and onRender does not overwrite the global flag.
     */
    private boolean force;

    public View onLoad(Object handle,int width,int height,JsonModal data){
        modal = new AuxiModal(handle);
        //未指定head时设置标题颜色
        if (!data.exist("head")) MainRootRender.setTitleColor(modal.getMain());

        extra = data.clone();

        //补全为绝对路径
        String url = extra.optString("x5");
        // The x5 URL is resolved against the parent web view so that both the X5 and quick views
        // receive an absolute address.
        WebCoreView parent = this.modal.getParent();
        extra.put("x5",parent.getAbsoluteUrl(url));

        force = extra.optBoolean("force");//如果是不强制要求，则可能被alert调整为quick

        View view;
        //内核未就绪时先显示placeholder视图，待onRender时替换
        if (force || useX5){
            // Makes the created X5 view use X5CoreData for its settings and error page.
            extra.put("dataClass",X5CoreData.class.getName());
            CoreActivity main = modal.getMain();
            // A true result means the engine is ready now and the view is built directly;
            // otherwise the result arrives later through onRender.
            if (WebX5Render.initX5(main,this,true)){
                view = WebX5Render.createX5(main,extra,extra.optString("x5"));
            }
            else {//内核没有安装需要下载
                // Logs the engine folder and its core_share timestamps to help trace install
                // state.
                File tbs = QbSdk.getTbsFolderDir(main);
                String msg = String.format("X5 folder %tF %<tT | %tF %<tT | %s",
                        tbs.lastModified(),new File(tbs,"core_share").lastModified(),tbs);
                Logger.t("WebX5Render",msg,Logger.LEVEL_INFO);
                FrameLayout frameLayout = new FrameLayout(main);
                frameLayout.setId(1);
                ImageView imageView = new ImageView(main);
                imageView.setImageResource(R.drawable.webapp);
                int size = main.getResources().getDimensionPixelSize(R.dimen.head_size);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size,size);
                // In MainActivity the icon sits one icon-height below the top; elsewhere it is
                // centered.
                if (main instanceof MainActivity){
                    p.topMargin = size;
                    p.gravity = Gravity.CENTER_HORIZONTAL;
                }
                else p.gravity = Gravity.CENTER;
                frameLayout.addView(imageView,p);
                view = frameLayout;

                placeholder = frameLayout;
            }
        }
        else view = useQuick();
        return view;
    }

    /** 是否使用了X5内核*/
    public static boolean useX5 = false;

    public void onRender(int result){
        // 0 means the engine is usable, 1 means it is not installed and the user is asked, and any
        // other value falls back to the quick view.
        boolean actualX5 = (result == 0);
        if (!force) useX5 = actualX5;
        final BaseLayout baseLayout = modal.getBase();
        if (baseLayout != null){
            if (placeholder == null){
                Logger.t("WebX5Render","X5 layout incorrect",Logger.LEVEL_WARN);
            }
            else if (result == 1) alert(baseLayout,placeholder);
            else render(baseLayout,placeholder,actualX5);
        }
    }//onRender
    /**
     * Both buttons share ck, which tells them apart by which: -2 is
     * DialogInterface.BUTTON_NEGATIVE, the continue button.
     */
    public static void alert(CoreActivity main,DialogInterface.OnClickListener ck,DialogInterface.OnCancelListener cc){
        AssistUtil.buildDialog(main)
                .setMessage("您系统没有安装增强内核，若继续运行小程序，则系统将使用默认内核。若您无法运行小程序，可以到设置的小程序里面开启增强引擎。")
                .setPositiveButton("安装",ck)
                .setNegativeButton("继续",ck)
                .setOnCancelListener(cc)
                .create()
                .show();
    }
    private void alert(final BaseLayout baseLayout,final View placeholder){
        DialogInterface.OnClickListener ck = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -2){//暂不安装，使用quick
                    X5WebView.useX5(baseLayout.main,false);
                    render(baseLayout,placeholder,false);
                }
                else {//安装内核
                    // Allows the engine download on mobile data, then runs initX5 again with this
                    // instance as the render callback.
                    QbSdk.setDownloadWithoutWifi(true);
                    WebX5Render.initX5(baseLayout.main,X5WebView.this,false);
                }
            }
        };
        DialogInterface.OnCancelListener cc = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {//关闭dialog等同于暂不安装
                // Saves the choice, so later loads go straight to the quick view.
                X5WebView.useX5(baseLayout.main,false);
                render(baseLayout,placeholder,false);
            }
        };
        alert(baseLayout.main,ck,cc);
    }

    private void render(BaseLayout baseLayout,View placeholder,boolean actualX5){
        // Cleared first, so a repeated callback cannot replace the view twice.
        this.placeholder = null;

        ViewGroup parent = (ViewGroup)placeholder.getParent();
        if (parent != null){
            ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
            // Removes the parent's last child, assuming the placeholder is still last. The
            // replacement inherits the placeholder's layout params, and nothing happens if the
            // placeholder was detached.
            parent.removeViewAt(parent.getChildCount() - 1);
            View view = actualX5 ?
                    WebX5Render.createX5(modal.getMain(),extra,extra.optString("x5")):
                    useQuick()
            ;
            parent.addView(view,layoutParams);
        }
    }

    //使用简易版的webView(非X5)显示网页内容
    private View useQuick(){
        String url = extra.optString("x5");
        CoreActivity main = modal.getMain();
        WebCoreView parent = main.getBaseLayout().getWebParent();
        // Stores the parent web view's data class name in the activity intent before the quick
        // view is created.
        if (parent != null)
            main.getIntent().putExtra("web_data_type",parent.coreData.getClass().getName());
        return WebQuickRender.createQuick(modal.getMain(),extra,url);
    }

    public static boolean canUseX5(CoreActivity main){
        CoreInfo coreInfo = (CoreInfo)main.getSetting();
        // "2" means use X5; with no saved value the default is "2" on API 19 and below, else "0".
        return "2".equals(main.getUserPref(coreInfo.getUid()).getString("_use_x5", isSuggestedX5() ? "2" : "0"));
    }
    public static void useX5(CoreActivity main,boolean flag){
        useX5 = flag;
        CoreInfo coreInfo = (CoreInfo)main.getSetting();
        // commit writes synchronously, so the choice survives an immediate restart.
        main.getUserEdit(coreInfo.getUid()).putString("_use_x5",useX5 ? "2" : "0").commit();
    }

    //Android 4.4 (API 19)及以下建议使用X5内核
    public static boolean isSuggestedX5(){
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    public static void clearCache(Context context){
        // Clears caches only when X5 is in use and its core has initialized.
        if (useX5 && QbSdk.isTbsCoreInited()){
            QbSdk.clearAllWebViewCache(context,true);
        }
    }

    private static void openVideo(final CoreActivity main,
        final String url,final boolean landscape,final WebX5Render.X5Render render){
        DialogInterface.OnClickListener ck = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continue falls back to FixUtil's player in the base layout's web parent; install
                // retries initX5 with the same render, so its result comes back into onRender.
                if (which == -2) FixUtil.openVideo(main.baseLayout.getWebParent(),url,landscape);
                else {//安装内核
                    QbSdk.setDownloadWithoutWifi(true);
                    WebX5Render.initX5(main,render,false);
                }
            }
        };
        DialogInterface.OnCancelListener cc = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {//关闭dialog等同于暂不安装
                FixUtil.openVideo(main.baseLayout.getWebParent(),url,landscape);
            }
        };
        alert(main,ck,cc);
    }
    public static void openVideo(final CoreActivity main,final String url,final boolean landscape) {
        WebX5Render.X5Render render = new WebX5Render.X5Render() {
            @Override
            public void onRender(int result) {
                // Ignores results that arrive after the activity began finishing.
                if (main.isFinishing()) return;
                if (result == 1) openVideo(main,url,landscape,this);
                else if (result == 0 && TbsVideo.canUseTbsPlayer(main)) {
                    Bundle bundle = null;
                    if (landscape){
                        bundle = new Bundle();
                        bundle.putBoolean("landscape",true);
                    }
                    TbsVideo.openVideo(main,url,bundle);
                }
                else CommonUtil.toast("视频组件初始失败");
            }
        };
        boolean suc = WebX5Render.initX5(main,render,true);
        // An immediate success calls onRender(0) directly, since no callback is needed in that
        // case.
        if (suc) render.onRender(0);
    }
}//X5WebView
