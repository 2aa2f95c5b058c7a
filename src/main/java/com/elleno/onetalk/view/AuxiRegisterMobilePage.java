/*
 * Collects a phone number and a verification code to complete a registration whose details come
 * from WXAuthPort.getWxReg. Tapping the code label sends a code request and remembers the number
 * in rightPhone; onAuthCode then starts a 60-second countdown that keeps the label disabled.
 * Tapping bind checks both fields and that the number still equals rightPhone, adds them to the
 * registration info and pushes a task that runs onRegisterStart and hands its status to
 * onRegisterEnd. isLock is shared by both actions, so neither starts while a request from the
 * other is pending.
 */
package com.elleno.onetalk.view;

import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.WXAuthPort;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;

import java.util.Locale;

public class AuxiRegisterMobilePage implements AuxiPort,
        CoreFree, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private boolean isLock;
    private EditText mEtPhone;
    private EditText mEtAuthCode;
    /**
     * Number the last code was requested for; cleared when the request fails, and compared on bind
     * so a code cannot be used with a different number.
     */
    private String rightPhone;
    /**
     * Loaded in onLoad; when null, initView is skipped, so the buttons get no listeners.
     */
    private JsonModal mRegInfo;
    /**
     * Non-null only while a countdown runs; startTimer does nothing while it is set.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = this.modal.getMain();
        mRegInfo = WXAuthPort.getWxReg(main);
        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_register_mobile_page);
        view.setAgency(this);
        if (mRegInfo != null) {
            initView(view);
        }
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.btn_bind).setOnClickListener(this);
        view.findViewById(R.id.tv_auth_code).setOnClickListener(this);
        this.mEtPhone = (EditText) view.findViewById(R.id.et_phone);
        this.mEtAuthCode = (EditText) view.findViewById(R.id.et_auth_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_auth_code:
                // Locked while a code request or register request is pending.
                if (!this.isLock) {
                    this.rightPhone = this.mEtPhone.getText().toString();
                    // Any earlier code is cleared because a new one is being requested.
                    this.mEtAuthCode.setText("");
                    if (AuxiRegisterPage.checkPhone(rightPhone)) {
                        // The lock is taken only for a valid number and is released in onAuthCode.
                        this.isLock = true;
                        JsonModal jsonModal = new JsonModal(false);
                        jsonModal.put("svcCode", "bind");
                        jsonModal.put("authType", 1);
                        jsonModal.put("address", rightPhone);
                        AjwxUtil.runAjwxTask(this.modal.getWeb(),
                                "onAuthCode@user.authcode", jsonModal, this);
                    } else {
                        showAlert("手机号码格式错误");
                    }
                }
                break;
            case R.id.btn_bind:
                if (!this.isLock) {
                    String phone = this.mEtPhone.getText().toString();
                    String authCode = this.mEtAuthCode.getText().toString();

                    if (!AuxiRegisterPage.checkPhone(phone)) {
                        showAlert("手机号码格式错误");
                        return;
                    }

                    if (!AuxiRegisterPage.checkAuthCode(authCode)) {
                        showAlert("验证码格式错误");
                        this.mEtAuthCode.setText("");
                        return;
                    }

                    // A code is only accepted for the number it was sent to; if the field was
                    // edited since, the countdown is stopped so a new code can be requested right
                    // away.
                    if (!TextUtils.equals(rightPhone, phone)) {
                        showAlert("手机号码已改变，请重新获取验证码");
                        this.mEtAuthCode.setText("");
                        this.stopTimer();
                        return;
                    }

                    isLock = true;
                    //注册
                    this.mRegInfo.put("idt", 2);
                    this.mRegInfo.put("id", phone);
                    this.mRegInfo.put("authCode", authCode);

                    // The one-element array returned by onRegisterStart matches the single int
                    // parameter declared for onRegisterEnd.
                    TaskDispatcher.push(new TaskSafeRef(this, "onRegisterStart",
                            new Class<?>[]{JsonModal.class}, new Object[]{this.mRegInfo},
                            "onRegisterEnd", new Class<?>[]{int.class}));
                }
                break;
        }
    }

    public Object onRegisterStart(JsonModal regInfo) {
        int status = WXAuthPort.register(this.main, regInfo);
        return new Object[]{status};
    }

    public void onRegisterEnd(int status) {
        // Every status ends by releasing the lock, including success; 4 and 6 share one message,
        // and codes not listed fall to the network toast.
        switch (status) {
            case 0:
                // On success the countdown stops, the app activity gets a post for user.home, and
                // the profile edit page opens.
                stopTimer();
                //登录
                this.main.getAppActivity().setPost("ajwx('user.home')", null);
                FixUtil.openPage(this.modal.getWeb(),
                        AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
                break;

            case 1: //错误的验证码
                showAlert("无效的验证码");
                break;

            case 2: //验证码已过期
                showAlert("验证码已过期");
                break;

            case 3: //密码不符合安全要求
                showAlert("密码不符合安全要求");
                break;

            case 4: //已绑定其它邮箱/手机号码
            case 6:
                showAlert("手机号码已被绑定");
                break;

            case 5: //不合法的邮箱/手机号码
                showAlert("手机号码无效");
                break;

            case 7: //系统不许开放注册
                showAlert("系统不开放注册，请联系管理员获取账号");
                break;

            case -2: //系统异常
                showAlert("系统异常，请关闭再试");
                break;

            default: //未知
                CommonUtil.toast("网络好像有问题，请稍后再试");
                break;
        }

        this.isLock = false;
    }

    //开启验证码倒计时
    private void startTimer() {
        if (this.mCountDownTimer == null) {
            final TextView textView = (TextView) this.main.findViewById(R.id.tv_auth_code);
            this.mCountDownTimer =
                    new CountDownTimer(60000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            textView.setEnabled(false);
                            textView.setTextColor(ContextCompat.getColor(main, R.color.page_cell_value_light));
                            textView.setText(String.format(Locale.getDefault(),
                                    "重新发送(%d)", millisUntilFinished / 1000));
                        }

                        public void onFinish() {
                            // Clearing the field when the countdown ends lets startTimer create a
                            // new one for the next request.
                            AuxiRegisterMobilePage.this.mCountDownTimer = null;
                            textView.setEnabled(true);
                            textView.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
                            textView.setText(R.string.register_auth_code);
                        }
                    };
            this.mCountDownTimer.start();
        }
    }

    private void stopTimer() {
        if (this.mCountDownTimer != null) {
            this.mCountDownTimer.cancel();
            this.mCountDownTimer = null;

            // Restores the label the same way onFinish does, since a cancelled CountDownTimer does
            // not call onFinish.
            final TextView textView = (TextView) this.main.findViewById(R.id.tv_auth_code);
            textView.setEnabled(true);
            textView.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
            textView.setText(R.string.register_auth_code);
        }
    }

    private void showAlert(String message) {
        // The dialog cannot be cancelled, so the message has to be dismissed with OK.
        DialogReflex.build(main)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
    }

    public void onAuthCode(Object object) {
        // A non-string result, or a string other than [0] and [1], is treated as a network
        // problem.
        if (object instanceof String) {
            String box = (String) object;
            if ("[0]".equals(box)) {		  //成功
                // Only success keeps rightPhone, so bind can later check the number against it.
                this.isLock = false;
                this.startTimer();
                CommonUtil.toast("发送成功");
                return;

            } else if ("[1]".equals(box)) {	//发送失败
                CommonUtil.toast("发送失败，请核对再试");

            } else {
                CommonUtil.toast("网络好像有问题，请稍后再试");
            }

        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }

        // Every failure forgets the number, so bind is refused until a code is sent again.
        this.rightPhone = null;
        this.isLock = false;
    }

    @Override
    public void destroy() {
        // Cancelling here stops ticks from updating the label after the page is gone.
        if (this.mCountDownTimer != null) {
            this.mCountDownTimer.cancel();
            this.mCountDownTimer = null;
        }
    }
}
