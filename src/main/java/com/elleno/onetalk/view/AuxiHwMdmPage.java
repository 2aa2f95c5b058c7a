/*
 * Shows a consent page for turning on HwMdm, with statement and license text rendered from HTML
 * strings. Back and Cancel close the activity with a fade. Agree first asks for device admin if it
 * is not active; if HwMdm.waitAdminActive returns true, the page waits for an "onAdminActive"
 * message that clicks Agree again. A successful enable stores true and closes the page. A failed
 * one stores false, swaps in the unavailable and manual texts, and sets failure so the next Agree
 * creates an AppLifecycle and closes. The check box stores whether the page should be shown again.
 */
package com.elleno.onetalk.view;

import android.content.res.Resources;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.task.GrantDozeTask;
import com.elleno.onetalk.util.AppLifecycle;
import com.elleno.onetalk.util.HwMdm;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.OnShowEvent;

public class AuxiHwMdmPage implements AuxiPort, AuxiPost,
        OnShowEvent, View.OnTouchListener, View.OnClickListener, View.OnKeyListener {

    private AuxiModal modal;
    private TextView mTvContent;
    private Button mBtnAgree;
    private CheckedTextView mTvCheck;

    private HwMdm hwMdm;
    /**
     * Set after hwMdm.enable() fails. From then on Agree skips enabling and only creates an
     * AppLifecycle and finishes.
     */
    private boolean failure;

    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_hw_mdm_page);
        view.setAgency(this);
        // Touches that no child takes are consumed here, so they are not passed further up.
        view.setOnTouchListener(this);

        // Key events only arrive while the view has focus, which onShow requests.
        view.setOnKeyListener(this);
        Resources resources = modal.getMain().getResources();
        modal.getBase().setTintShadow(AppUtil.getResColor(resources, R.color.alert_shadow));
        MainRootRender.setTitleColor(modal.getMain());

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnAgree = view.findViewById(R.id.btn_agree);
        AppUtil.setBackgroundDrawable(btnCancel, new ButtonDrawable(
                AppUtil.getResDrawable(resources, R.drawable.round_button_bg_gray)));
        AppUtil.setBackgroundDrawable(btnAgree, new ButtonDrawable(
                AppUtil.getResDrawable(resources, R.drawable.round_button_bg)));
        btnCancel.setOnClickListener(this);
        btnAgree.setOnClickListener(this);
        mBtnAgree = btnAgree;

        CharSequence string = Html.fromHtml(resources.getString(R.string.hw_mdm_read_statement));
        TextView textContent = view.findViewById(R.id.tv_content);
        textContent.setText(string);
        mTvContent = textContent;

        string = Html.fromHtml(resources.getString(R.string.hw_mdm_read_license));
        TextView textAgreement = view.findViewById(R.id.tv_reg_agreement);
        textAgreement.setText(string);
        textAgreement.setOnClickListener(this);

        mTvCheck = view.findViewById(R.id.tv_check);
        mTvCheck.setOnClickListener(this);
        // A checked box means "don't show again", matching the tv_check case, which stores show as
        // the opposite of checked.
        if (!HwMdm.canShow(modal.getMain(), 0)) {
            mTvCheck.setChecked(true);
        }

        hwMdm = new HwMdm(modal.getMain());
        return view;
    }
    /**
     * Sets the shared static fade flag before finishing, so the close uses the fade transition.
     */
    private void finish() {
        CoreActivity.TRANSITION_FINISH_FADE = true;
        modal.getMain().finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel: // 取消使用 MDM.
                finish();
                break;
            case R.id.btn_agree: // 同意启用 MDM
                if (failure) {
                    new AppLifecycle(modal.getMain());
                    finish();
                    break;
                }
                // If waitAdminActive returns true, the click stops here and reruns when the
                // "onAdminActive" message arrives. If it returns false, enabling is still tried.
                if (!HwMdm.isAdminActive(modal.getMain())) {
                    if (HwMdm.waitAdminActive(modal.getMain(), "onAdminActive")) {
                        break;
                    }
                }
                if (hwMdm.enable()) {
                    CommonUtil.toast(R.string.hw_mdm_enable);
                    HwMdm.setEnable(modal.getMain(), true);
                    finish();
                } else {
                    String message = modal.getMain().getString(R.string.hw_mdm_unavailable);
                    mTvContent.setText(Html.fromHtml(message));
                    message = modal.getMain().getString(R.string.hw_mdm_manual);
                    mBtnAgree.setText(message);
                    failure = true;
                    HwMdm.setEnable(modal.getMain(), false);
                }
                break;
            case R.id.tv_check:
                // Toggles the box and then stores the opposite of its new state as the show
                // preference.
                mTvCheck.setChecked(!mTvCheck.isChecked());
                HwMdm.setShow(modal.getMain(), !mTvCheck.isChecked());
                break;
            case R.id.tv_reg_agreement:
                HwMdm.showAgreement(modal.getMain());
                break;
        }
    }

    @Override
    public void onShow(View holder) {
        // Focus is needed so that onKey receives the back key.
        holder.setFocusable(true);
        holder.setFocusableInTouchMode(true);
        holder.requestFocus();
    }

    @Override
    public void onMessage(View holder, String data, String type) {
        if ("onActivityStopped".equals(type)) {
            // Posts a GrantDozeTask on the main activity's parent when the activity-stopped
            // message arrives.
            TaskDispatcher.post(new GrantDozeTask(modal.getMain().parent));
        } else if ("onAdminActive".equals(type)) {
            mBtnAgree.performClick();
        }
    }
}
