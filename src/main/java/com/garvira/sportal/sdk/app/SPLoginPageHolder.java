/*
 * Base of each login page. inflate stores the activity and SPAuthModel, inflates the layout named
 * by the subclass, and then calls onInflatedView to bind views by name. The activity then calls
 * setPageActived, setBusy, onActivityResult and onAuthModelAuthChanged on the page. Subclasses
 * fill mSubmitBtn and the SecID fields so this shared code can act on them.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthModel;

/**
 * One page of the SDK's login screen (connect, user and password, verify code), made from its
 * layout by name; the page with SecID fields takes the token the SecID app sends back.
 */
public abstract class SPLoginPageHolder implements View.OnClickListener {
    protected Activity mActivity;
    protected SPAuthModel mAuthModel;
    protected View mRootView;
    protected Button mSubmitBtn;
    protected EditText mSecIDUnameText;
    protected EditText mSecIDTokenText;

    /**
     * The page's position among the login pages: the connect page returns 0 and the auth page
     * returns 1.
     */
    public abstract int index();

    protected abstract String layoutResName(Context activity);

    protected abstract void onInflatedView();

    public View inflate(Activity activity, SPAuthModel model) {
        mActivity = activity;
        mAuthModel = model;
        // mActivity and mAuthModel are set first, and mRootView before onInflatedView, because
        // subclass binding calls findSubView on the root and may read the model.
        mRootView = SPResourseKit.inflateByName(activity, layoutResName(activity));
        onInflatedView();
        return mRootView;
    }

    public View rootView() {
        return mRootView;
    }

    protected View findSubView(String name) {
        return SPResourseKit.findViewByName(mRootView, name);
    }

    public void setPageActived(boolean isactived) {
    }

    /** While the gateway works the page's submit button is off. */
    public void setBusy(boolean busy) {
        // A page without a submit button ignores this call.
        if (mSubmitBtn != null) mSubmitBtn.setEnabled(!busy);
    }

    /** Takes the SecID app's token into the page's fields; false for any other result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for the SecID request even when the user cancelled, so the caller treats it
        // as handled. Other request codes, or a missing intent, return false.
        if (requestCode != LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN || data == null) return false;
        if (resultCode == Activity.RESULT_OK) {
            String username = data.getStringExtra(LibSecIDSDKLite.KEY_SECID_USERNAME);
            // An empty or missing user name keeps whatever is already in the field.
            if (mSecIDUnameText != null && username != null && username.length() > 0) {
                mSecIDUnameText.setText(username);
            }
            if (mSecIDTokenText != null) {
                // The token replaces the field's text whenever the page has a token field.
                mSecIDTokenText.setText(data.getStringExtra(LibSecIDSDKLite.KEY_SECID_TOTP_TOKEN));
            }
        }
        return true;
    }

    public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo server) {
    }
}
