/*
 * Runs the login page with the user-name and password form. onInflatedView binds the views and
 * points the SecID fields at the user and password boxes, so a SecID token lands in them.
 * setPageActived and onAuthModelAuthChanged refill the form from SPAuthModel whenever the page
 * shows or the server changes. onClick sends the login, moves to the next server or goes back.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.sdk.auth.SPAuthModel;

/**
 * type_id = 1, user name and password for the auth server chosen (tapping its name moves to the
 * next one of the portal); "remember" keeps the password for the next login.
 */
public class SPLoginPageAuth extends SPLoginPageHolder {
    private TextView mServerText;
    private EditText mUserText;
    private EditText mPassText;
    private CheckBox mRemember;
    private View mBackBtn;

    @Override
    public int index() {
        return 1;
    }

    @Override
    protected String layoutResName(Context activity) {
        return "sportal_page_login_auth";
    }

    @Override
    protected void onInflatedView() {
        mServerText = (TextView) findSubView("sportal_login_text_server");
        mUserText = (EditText) findSubView("sportal_login_edit_username");
        mPassText = (EditText) findSubView("sportal_login_edit_password");
        mRemember = (CheckBox) findSubView("sportal_login_check_remember");
        mSubmitBtn = (Button) findSubView("sportal_login_btn_login");
        mBackBtn = findSubView("sportal_login_img_back");
        // Sharing these boxes with the base class lets its onActivityResult put the SecID user
        // name and token into this page's form.
        mSecIDUnameText = mUserText;
        mSecIDTokenText = mPassText;
        mServerText.setOnClickListener(this);
        mSubmitBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void setPageActived(boolean isactived) {
        if (isactived) {
            showServer(mAuthModel.currentAuthServer());
            mRemember.setChecked(mAuthModel.record.auto_login);
        }
    }

    @Override
    public void onAuthModelAuthChanged(SPAuthModel model, SPAuthServerInfo server) {
        showServer(server);
    }

    private void showServer(SPAuthServerInfo server) {
        if (server == null) return;
        mServerText.setText(server.name);
        // Switching servers refills both boxes from the model, replacing anything the user typed.
        mUserText.setText(mAuthModel.getUsername());
        mPassText.setText(mAuthModel.getPassword());
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            // remember is set before vpnAuth, so the model sees the checkbox state for this login.
            mAuthModel.remember = mRemember.isChecked();
            // The user name is trimmed, but the password is sent as typed, spaces included.
            mAuthModel.vpnAuth(mUserText.getText().toString().trim(), mPassText.getText().toString(), "", null, null);
        } else if (v == mServerText) {
            int count = mAuthModel.portalInfo.authList.size();
            // Example: with 3 servers and the current one at index 2, next is (2+1)%3 = 0. A
            // current server not in the list gives index -1 and so 0. Math.max keeps the modulo
            // from dividing by zero when the list is empty.
            int next = (mAuthModel.portalInfo.authList.indexOf(mAuthModel.currentAuthServer()) + 1) % Math.max(1, count);
            // With one server or none, tapping the name does nothing.
            if (count > 1) mAuthModel.setAuthServer(next);
        } else if (v == mBackBtn) {
            mAuthModel.goBack();
        }
    }
}
