/*
 * Runs a phone-number registration form: onLoad builds the layout and initView wires the fields,
 * the password-strength bar and the agreement links. Tapping the code button validates the phone
 * and sends a code request; a successful reply starts a 60-second resend countdown. Tapping
 * register checks the agreement box, the phone and code formats, that the phone still matches the
 * one the code went to, and password strength, then submits. The isLock flag is set before each
 * request and cleared in onAuthCode or onRegister, so repeated taps are ignored while a reply is
 * pending.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;

import java.util.Locale;
import java.util.regex.Pattern;

public class AuxiRegisterPage implements AuxiPort, CoreFree, View.OnClickListener, TextWatcher {

    private EditText mEtPhone;
    private EditText mEtAuthCode;
    private EditText mEtPassword;
    private CheckedTextView mTvCheck;

    /**
     * Bar inside fl_level whose width and colour show the current password strength; levelBg is
     * its background, recoloured in afterTextChanged.
     */
    private View levelView;
    private GradientDrawable levelBg;

    private CoreActivity main;
    private CoreModal modal;
    private CountDownTimer mCountDownTimer;

    /**
     * Phone number the last code request was sent to; registration is refused unless the typed
     * phone still equals it, and it is reset to null when a code request fails.
     */
    private String rightPhone;
    /**
     * True while a code or register request is pending; both click paths do nothing while it is
     * set.
     */
    private boolean isLock;
    private boolean isShowPassword;

    /**
     * Strength colours indexed by calcPwdStrength's 0 to 3 result.
     */
    private static final int STRENGTH0 = 0xffeeeeee;    // 空
    private static final int STRENGTH1 = 0xffee0000;    // 弱
    private static final int STRENGTH2 = 0xffeeee00;    // 中
    private static final int STRENGTH3 = 0xff4CAF50;    // 强

    /**
     * Registration needs the top score of 3: length of at least 8 plus a digit, both letter cases
     * and a non-alphanumeric character.
     */
    private static final int DEFAULT_PWD_STRENGTH = 3;  // 默认密码强度
    private static final String PWD_STRENGTH_ALERT =
            "1、密码长度最少为8位；\n" +
            "2、密码包含大写字母、小写字母、数字、特殊符号。";

    @Override
    public View onLoad(Object activity, int w, int h, JsonModal json) {
        modal = new CoreModal(activity);
        main = modal.getMain();

        // setAgency(this) hands this page to the layout, whose destroy() cancels the countdown.
        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_register_page);
        view.setAgency(this);
        initView(view);

        return view;
    }

    private void initView(View rootView) {
        mEtPhone = (EditText) rootView.findViewById(R.id.et_phone);
        mEtAuthCode = (EditText) rootView.findViewById(R.id.et_auth_code);
        mEtPassword = (EditText) rootView.findViewById(R.id.et_password);
        mTvCheck = (CheckedTextView) rootView.findViewById(R.id.tv_check);

        FrameLayout flLevel = (FrameLayout) rootView.findViewById(R.id.fl_level);
        levelView = flLevel.getChildAt(0);
        TextView tvRegAgreement = (TextView) rootView.findViewById(R.id.tv_reg_agreement);

        // Compiled before the text watcher is attached further down, because afterTextChanged uses
        // these fields through calcPwdStrength(String).
        patDigit = Pattern.compile("[0-9]");
        patLetterLower = Pattern.compile("[a-z]");
        patLetterUpper = Pattern.compile("[A-Z]");
        patCharacter = Pattern.compile("[^0-9a-zA-Z]");

        levelBg = new GradientDrawable();
        levelBg.setColor(STRENGTH0);
        // Rounded corners keep the bar pill-shaped at any width it is given.
        levelBg.setCornerRadius(modal.getScaledSize(15));
        AppUtil.setBackgroundDrawable(levelView, levelBg);

        rootView.findViewById(R.id.tv_auth_code).setOnClickListener(this);
        rootView.findViewById(R.id.iv_pwd_mask).setOnClickListener(this);
        rootView.findViewById(R.id.btn_register).setOnClickListener(this);
        mTvCheck.setOnClickListener(this);
        mEtPassword.addTextChangedListener(this);

        // Builds the agreement sentence with two tappable phrases; "同意 用户" is 5 characters, so the
        // first link spans 5 to 9, "和" takes index 9, and the second link spans 10 to 14.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("同意 用户");
        int before = ssb.length();
        ssb.append("注册协议");
        int after = ssb.length();
        ssb.setSpan(new UnderlineSpan(), before, after, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Opens the agreement page with id 1; the privacy link below uses id 3.
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                FixUtil.openWebPage(
                        modal.getWeb(), AssistUtil.getAgreeUrl(1), "注册协议", null);
            }
        }, before, after, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(
                main.getResColor(R.color.title_wrap)), before, after, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("和");
        before = ssb.length();
        ssb.append("隐私协议");
        after = ssb.length();
        ssb.setSpan(new UnderlineSpan(), before, after, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                FixUtil.openWebPage(
                        modal.getWeb(), AssistUtil.getAgreeUrl(3), "隐私协议", null);
            }
        }, before, after, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(
                main.getResColor(R.color.title_wrap)), before, after, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvRegAgreement.setText(ssb);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvRegAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_auth_code: // 验证码
                if (!isLock) {
                    // The phone is recorded and the old code cleared before validation, so a bad
                    // number still replaces rightPhone.
                    rightPhone = mEtPhone.getText().toString();
                    mEtAuthCode.setText("");
                    if (checkPhone(rightPhone)) {
                        // Locked before the request so a second tap cannot send another code;
                        // onAuthCode clears the lock.
                        isLock = true;
                        JsonModal req = new JsonModal(false);
                        req.put("svcCode", "bind");
                        req.put("authType", 1);
                        req.put("address", rightPhone);
                        // onAuthCode, whose name the task string carries, handles the reply.
                        AjwxUtil.runAjwxTask(modal.getWeb(),
                                "onAuthCode@user.authcode", req, this);
                    } else {
                        showAlert("手机号码格式错误");
                    }
                }
                break;
            case R.id.tv_check: // 同意注册协议
                mTvCheck.setChecked(!mTvCheck.isChecked());
                break;
            case R.id.iv_pwd_mask:  // 密码掩码
                // Flips between plain and masked input and swaps the eye icon to match.
                isShowPassword = !isShowPassword;
                ((ImageView) v).setImageResource(
                        isShowPassword ? R.drawable.pwd_on : R.drawable.pwd_off);
                if (isShowPassword) {
                    mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Changing the input type can reposition the cursor, so it is put back at the end
                // of the text.
                mEtPassword.setSelection(mEtPassword.length()); // 设置光标在最后
                break;
            case R.id.btn_register: // 注册
                if (!isLock) {
                    // The agreement check comes first and returns, so no field is validated until
                    // the box is ticked.
                    if (!mTvCheck.isChecked()) {
                        DialogReflex.build(main)
                                .setMessage("请先同意用户注册协议和隐私协议")
                                .setPositiveButton(android.R.string.ok, null).show();
                        return;
                    }
                    String phone = mEtPhone.getText().toString();
                    String authCode = mEtAuthCode.getText().toString();
                    String password = mEtPassword.getText().toString();
                    if (!checkPhone(phone)) {
                        showAlert("手机号码格式错误");
                    } else if (!checkAuthCode(authCode)) {
                        showAlert("验证码格式错误");
                        mEtAuthCode.setText("");
                    } else if (!TextUtils.equals(rightPhone, phone)) {
                        showAlert("手机号码已改变，请重新获取验证码");
                        mEtAuthCode.setText("");
                        stopTimer(); // 停止计时
                    } else if (calcPwdStrength(password) < DEFAULT_PWD_STRENGTH) {
                        showAlert(PWD_STRENGTH_ALERT);
                        mEtPassword.setText("");
                    } else {
                        // Locked until onRegister runs; the request sends rightPhone, which equals
                        // the typed phone at this point.
                        isLock = true;
                        JsonModal req = new JsonModal(false);
                        req.put("idt", 2);
                        req.put("id", rightPhone);
                        req.put("authCode", authCode);
                        req.put("pswd", password);
                        AjwxUtil.runAjwxTask(main,
                                "onRegister@user.register", req, this);
                    }
                }
                break;
        }
    }

    // 开始计时
    private void startTimer() {
        // Only one countdown runs; a second successful send while it is active leaves the running
        // timer alone.
        if (mCountDownTimer == null) {
            final TextView t = (TextView) main.findViewById(R.id.tv_auth_code);
            if (t != null) {
                // Ticks every second for 60 seconds: with 45000 ms left the button reads
                // "重新发送(45)" and stays disabled.
                mCountDownTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        t.setEnabled(false);
                        t.setTextColor(ContextCompat.getColor(main, R.color.page_cell_value_light));
                        t.setText(String.format(Locale.getDefault(),
                                "重新发送(%d)", millisUntilFinished / 1000));
                    }

                    @Override
                    public void onFinish() {
                        // Clearing the field lets the next successful send start a fresh timer.
                        mCountDownTimer = null;
                        t.setEnabled(true);
                        t.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
                        t.setText(R.string.register_auth_code);
                    }
                };
                mCountDownTimer.start();
            }
        }
    }

    // 停止计时
    private void stopTimer() {
        // Cancels early and restores the button's enabled state, colour and label that onFinish
        // would otherwise set.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
            final TextView t = (TextView) main.findViewById(R.id.tv_auth_code);
            if (t != null) {
                t.setEnabled(true);
                t.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
                t.setText(R.string.register_auth_code);
            }
        }
    }

    private void showAlert(String s) {
        DialogReflex.build(main).setMessage(s)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false).show();
    }

    // 验证手机号码
    public static boolean checkPhone(String num) {
        // Accepts exactly 11 digits: "12345678901" passes, a 10-digit string or one with a "+"
        // fails.
        return !TextUtils.isEmpty(num) && num.length() == 11 && num.matches("^\\d+$");
    }

    // 验证密码
    public static boolean checkPassword(String num) {
        return !TextUtils.isEmpty(num) && num.length() >= 3;
    }

    // 验证验证码
    public static boolean checkAuthCode(String num) {
        // Any run of at least 3 digits is accepted; the server decides whether the code is
        // correct.
        return !TextUtils.isEmpty(num) && num.length() >= 3 && num.matches("^\\d+$");
    }

    // 发送验证码结果
    public void onAuthCode(Object result) {
        if (result instanceof String) {
            String s = (String) result;
            // "[0]" means the code was sent: the lock is released, the countdown starts and the
            // method returns early so rightPhone is kept.
            if ("[0]".equals(s)) {
                isLock = false;
                startTimer();   // 开始计时
                CommonUtil.toast("发送成功");
                return;
            } else if ("[1]".equals(s)) {
                CommonUtil.toast("发送失败，请核对再试");
            } else {
                CommonUtil.toast("网络好像有问题，请稍后再试");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // Any failure forgets the phone, so a later register attempt asks for a new code.
        rightPhone = null;
        isLock = false;
    }

    // 提交注册结果
    public void onRegister(Object result) {
        // 0 is success; 1 to 7 and -2 map to specific alerts; any other integer or a non-integer
        // result gets the network toast.
        if (result instanceof Integer) {
            int i = (Integer) result;
            switch (i) {
                case 0:// 注册成功
                    // Stops the countdown before moving on to the next registration step.
                    stopTimer();    // 停止计时
                    AssistUtil.openRegNext(main);
                    break;
                case 1:
                    showAlert("无效的验证码");
                    break;
                case 2:
                    showAlert("验证码已过期");
                    break;
                case 3:
                    showAlert(PWD_STRENGTH_ALERT);
                    break;
                case 4:
                    showAlert("手机号码已经被注册");
                    break;
                case 5:
                    showAlert("手机号码无效");
                    break;
                case 6:
                    showAlert("手机号码已被绑定");
                    break;
                case 7:
                    showAlert("系统不开放注册，请联系管理员获取账号");
                    break;
                case -2:    // 系统异常
                    showAlert("系统异常，请关闭再试");
                    break;
                default: CommonUtil.toast("网络好像有问题，请稍后再试");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // The lock is released on every outcome, including success.
        isLock = false;
    }

    /**
     * Set in initView; calcPwdStrength(String) needs them, so it must not run before initView.
     */
    private Pattern patDigit;
    private Pattern patLetterLower;
    private Pattern patLetterUpper;
    private Pattern patCharacter;

    /**
     * Scores 0 for empty text, 1 for 1 to 7 characters, and otherwise one point each for a digit,
     * for both a lower- and an upper-case letter, and for any non-alphanumeric character;
     * "abcdefgh" scores 0, "abcdefg1" 1, "Abcdefg1" 2, "Abcdefg1!" 3.
     */
    private static int calcPwdStrength(Pattern pd, Pattern pl, Pattern pu, Pattern pc, String s) {
        int level = 0;
        if (s.length() == 0) {
            level = 0;
        } else if (s.length() < 8) {
            level = 1;
        } else {
            if (pd.matcher(s).find()) {
                level++;
            }
            if (pl.matcher(s).find() && pu.matcher(s).find()) {
                level++;
            }
            if (pc.matcher(s).find()) {
                level++;
            }
        }
        return level;
    }

    // 判断密码强度
    private int calcPwdStrength(String s) {
        // Instance form that reuses the patterns compiled in initView.
        return calcPwdStrength(patDigit, patLetterLower, patLetterUpper, patCharacter, s);
    }

    // 判断密码安全性
    public static boolean isPwdUnsafe(String pwd) {
        // Static form for callers without a page instance; it compiles its own patterns on each
        // call.
        Pattern pd = Pattern.compile("[0-9]");
        Pattern pl = Pattern.compile("[a-z]");
        Pattern pu = Pattern.compile("[A-Z]");
        Pattern pc = Pattern.compile("[^0-9a-zA-Z]");
        return calcPwdStrength(pd, pl, pu, pc, pwd) < DEFAULT_PWD_STRENGTH;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Rescores on every edit and resizes the bar against its parent's width; with a 300 px
        // parent, level 1 gives 100 px in the weak colour, level 2 gives 200 px, and levels 0 and
        // 3 fill all 300 px, in the empty and strong colours.
        int level = calcPwdStrength(s.toString());
        ViewGroup.LayoutParams lp = levelView.getLayoutParams();
        int w = ((View) levelView.getParent()).getWidth();
        if (level == 0) {
            levelBg.setColor(STRENGTH0);
            lp.width = w;
        } else if (level == 1) {
            levelBg.setColor(STRENGTH1);
            lp.width = w / 3;
        } else if (level == 2) {
            levelBg.setColor(STRENGTH2);
            lp.width = w * 2 / 3;
        } else if (level == 3) {
            levelBg.setColor(STRENGTH3);
            lp.width = w;
        }
        levelView.setLayoutParams(lp);
    }

    @Override
    public void destroy() {
        // Only the timer is cancelled here; the button label is left as it is.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
