/*
 * Shows the SDK's built-in login screen. It hosts three page holders (connect, auth, verify) in
 * one frame and shows the one that matches the SPAuthModel stage. Setup waits until the banner
 * view is posted. If the tunnel is stopped or there is no login, the session is cleared and the
 * pages are built. Otherwise login is committed straight away with the stored session credentials.
 * Model callbacks then drive the waiting dialog, error boxes, page switches and the final login or
 * app update.
 */
package com.garvira.sportal.sdk.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.auth.SPAuthModel;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;
import com.garvira.sportal.service.PortalSession;

/***
 * SDK内置统一的登录页面
 * */
public class SPLoginActivity extends SPLoginBaseActivity
        implements SPAuthModel.OnAuthModelCallback, View.OnClickListener {

    /**
     * The page-holder fields keep their array order: index 0 is connect, 1 is auth and 2 is
     * verify. changePage and mPageIndex depend on this order.
     */
    private View mRootView;
    private ImageView mTopBanner;
    private FrameLayout mPageBox;
    private SPLoginPageHolder[] mPageHolders;
    private SPLoginPageHolder mConnPage;
    private SPLoginPageAuth mAuthPage;
    private SPLoginPageVerify mVerifyPage;
    private AlertDialog mWaiting;
    private int mPageIndex;
    /**
     * Last stage shown. onAuthModelStageChanged compares against it to skip redundant page
     * switches.
     */
    private int mStage;
    private SPAuthModel mAuthModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this, SPResourseKit.getResId(this, "layout", "sportal_activity_login"), null);
        mRootView = view;
        setContentView(view);

        mTopBanner = (ImageView) SPResourseKit.findViewByName(view, "sportal_login_banner");
        mPageBox = (FrameLayout) SPResourseKit.findViewByNameEx(view, "sportal_login_frag_container");

        mConnPage = new SPLoginPageConnect();
        mAuthPage = new SPLoginPageAuth();
        mVerifyPage = new SPLoginPageVerify();
        mPageHolders = new SPLoginPageHolder[]{mConnPage, mAuthPage, mVerifyPage};

        // 推迟到视图就绪后再检查隧道状态并初始化页面
        mTopBanner.post(new Runnable() {
            @Override
            public void run() {
                PortalSession session = PortalSession.instance(SPLoginActivity.this);
                // The auth pages are built only when there is no usable tunnel or session.
                // mAuthModel stays null on the other path.
                if (SPVPNClient.getTunnelStatus().isStoped() || !session.isLogin()) {
                    session.cleanup();
                    mAuthModel = new SPAuthModel(SPLoginActivity.this, SPLoginActivity.this, true);
                    // Adds holders in reverse, so the connect page ends up last in the frame.
                    // Visibility is set explicitly by changePage afterwards.
                    for (int i = mPageHolders.length - 1; i >= 0; --i) {
                        mPageBox.addView(mPageHolders[i].inflate(SPLoginActivity.this, mAuthModel), -1, -1);
                    }
                    //调整头部横幅
                    optimizeBannerView(mRootView, mTopBanner);
                    changePage();
                    SPNotifyManager.showNotification(SPLoginActivity.this,false);
                    return;
                }
                PLog.v("SPLoginActivity.onCreate() %s", SPVPNClient.getTunnelStatus().toString());
                Bundle args = new Bundle();
                args.putString("vpn_username", session.username);
                args.putString("vpn_password", session.password);
                // Resumes the existing session by passing the stored username and password to
                // commitLogin, with no completion closure.
                commitLogin(session.userdata(), args,null);
            }
        });
    }


    /** Readies the SDK (application context, engine) for a screen that uses it. */
    public static void initSecurePortal(Context context) {
        SPApplication.setAppContext(context);
        SPLibBridge.initLibrary(context.getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives the active page the first chance to handle the result, and falls back to the
        // default handling only when that page returns false.
        if (!mPageHolders[mPageIndex].onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private SPLoginPageHolder changePage() {
        mStage = mAuthModel.stage;
        // With auto-login, the pages stay hidden unless the stage is verification-code entry,
        // which needs user input.
        if (mAuthModel.pkgconfig.auth_autologin && mStage != SPAuthModel.STAGE_AUTH_VCODE) {
            mPageBox.setVisibility(View.INVISIBLE);
        } else {
            mPageBox.setVisibility(View.VISIBLE);
        }
        mPageIndex = 0;
        // Maps the stage to a holder index: the username stage shows the auth page, the
        // verification-code stage the verify page, and any other stage the connect page.
        switch (mStage) {
            case SPAuthModel.STAGE_AUTH_UNAME: mPageIndex = 1; break;
            case SPAuthModel.STAGE_AUTH_VCODE: mPageIndex = 2; break;
            default: mPageIndex = 0; break;
        }
        for (int i = 0; i < mPageHolders.length; ++i) {
            mPageHolders[i].rootView().setVisibility(i == mPageIndex ? View.VISIBLE : View.GONE);
            mPageHolders[i].setPageActived(i == mPageIndex);
        }
        return mPageHolders[mPageIndex];
    }

    @Override
    public void onAuthModelBusy(SPAuthModel model, boolean busy, String message) {
        if (busy) {
            // The dialog is created once and reused. Its cancel button aborts the VPN attempt
            // through the model.
            if (mWaiting == null) {
                mWaiting = SPPopupWaiting.create(this, "", new SPPopupClosedListener() {
                    @Override
                    public void onDismissNegative(DialogInterface dialog) {
                        super.onDismissNegative(dialog);
                        mAuthModel.vpnAbort();
                    }
                }, null, "取消", null).dialog();
            }
            mWaiting.setMessage(message);
            mWaiting.show();
        } else if (mWaiting != null) {
            mWaiting.dismiss();
        }
        // Passes the busy state on to the active page too.
        mPageHolders[mPageIndex].setBusy(busy);
    }

    @Override
    public void onAuthModelError(SPAuthModel model, int errcode, String errmsg) {
        SPAuthViewKit.showMsgBox(this, "错误", errmsg);
    }

    @Override
    public void onAuthModelStageChanged(SPAuthModel model, int stage) {
        if (stage == SPAuthModel.STAGE_AUTH_OVER) {
            // Authentication is finished: tracks are saved, and the session credentials are handed
            // on. The closure deactivates the current page once the next step completes.
            model.saveTracks();

            PortalSession session = PortalSession.instance(this);
            Bundle args = new Bundle();
            mPageHolders[mPageIndex].setBusy(false);
            args.putString("vpn_username", session.username);
            args.putString("vpn_password", session.password);
            Runnable closure = new Runnable() {
                @Override public void run() { mPageHolders[mPageIndex].setPageActived(false); }
            };

            // When the user data carries package app info, the app-update path runs instead of a
            // direct login commit.
            if (model.userdata.pkg_appinfo != null) {
                updateAppSelf(model.userdata, args, closure);
            } else {
                commitLogin(model.userdata, args, closure);
            }

            return;
        }
        if (mStage != stage) {
            changePage();
        }
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo server) {
        mPageHolders[mPageIndex].onAuthModelAuthChanged(model, server);
    }

    @Override
    public void onClick(View v) {
    }
}
