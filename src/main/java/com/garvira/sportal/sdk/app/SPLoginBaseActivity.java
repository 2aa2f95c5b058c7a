/*
 * Base login activity for the SDK. commitLogin returns RESULT_OK with the caller's argument
 * bundle. updateAppSelf first shows a message box naming the new package's file and commits only
 * from that box's positive button.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPUserDataInfo;

import android.content.DialogInterface;

/**
 * Base of the SDK's login screen: ends the screen with the login (RESULT_OK and the arguments
 * vpn_username / vpn_password), offering a newer app package first when the gateway has one.
 */
public class SPLoginBaseActivity extends Activity {

    /** The banner keeps its picture's proportions across the screen's width. */
    protected void optimizeBannerView(View root, ImageView banner) {
        // adjustViewBounds lets the view's height follow the picture's aspect ratio, and
        // FIT_CENTER scales the picture without cropping.
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /** Ends the screen with the login; closure runs first. */
    protected void commitLogin(SPUserDataInfo userdata, Bundle args, Runnable closure) {
        // closure runs before the result is set and finish is called.
        if (closure != null) closure.run();
        Intent data = new Intent();
        // A null args bundle still gives RESULT_OK, just with no extras.
        if (args != null) data.putExtras(args);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Tells of the newer package and where to get it, then ends the screen with the login. */
    protected void updateAppSelf(final SPUserDataInfo userdata, final Bundle args, final Runnable closure) {
        // userdata.pkg_appinfo must be set, because its appfile text becomes the message body.
        SPPopupMsgBox.msgbox(this, "发现新版本", userdata.pkg_appinfo.appfile, new SPPopupClosedListener() {
            @Override
            public void onDismissPositive(DialogInterface dialog) {
                // Only the positive dismissal commits the login.
                commitLogin(userdata, args, closure);
            }
        }, "确定", null, null);
    }
}
