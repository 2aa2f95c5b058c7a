/*
 * Runs the first login page, where the gateway host and port are typed. It prefills both from the
 * model and passes them to vpnConnect.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garvira.comm.utils.SPStringUtil;

/**
 * type_id = 0, the gateway's address and port; connecting asks the gateway for its portal.
 */
public class SPLoginPageConnect extends SPLoginPageHolder {
    private EditText mHostText;
    private EditText mPortText;

    @Override
    public int index() {
        return 0;
    }

    @Override
    protected String layoutResName(Context activity) {
        return "sportal_page_login_connect";
    }

    @Override
    protected void onInflatedView() {
        mHostText = (EditText) findSubView("sportal_login_edit_host");
        mPortText = (EditText) findSubView("sportal_login_edit_port");
        mSubmitBtn = (Button) findSubView("sportal_login_btn_connect");
        mSubmitBtn.setOnClickListener(this);
    }

    @Override
    public void setPageActived(boolean isactived) {
        // The last gateway used (or the package's) is offered again.
        if (isactived && TextUtils.isEmpty(mHostText.getText())) {
            // Host and port come from the same source: the saved record when its host is set,
            // otherwise the model's own values. A record port is therefore never paired with a
            // model host.
            String host = !TextUtils.isEmpty(mAuthModel.record.vpn_host) ? mAuthModel.record.vpn_host : mAuthModel.vpn_host;
            int port = !TextUtils.isEmpty(mAuthModel.record.vpn_host) ? mAuthModel.record.vpn_port : mAuthModel.vpn_port;
            mHostText.setText(SPStringUtil.opt(host));
            // A port of 0 or less is shown as 443.
            mPortText.setText(String.valueOf(port > 0 ? port : 443));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSubmitBtn) {
            String host = mHostText.getText().toString().trim();
            // Any text that does not give a positive port falls back to 443 below.
            int port = SPStringUtil.parseInt(mPortText.getText().toString());
            // An empty host is ignored, and nothing is sent.
            if (host.length() > 0) {
                mAuthModel.vpnConnect(host, port > 0 ? port : 443);
            }
        }
    }
}
