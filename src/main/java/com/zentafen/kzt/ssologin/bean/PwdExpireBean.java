/*
 * Holds the password-expiry policy and decides, through needShowDialog, whether a reminder dialog
 * must be shown for a given day count. A forced change always wins, and with reminders off nothing
 * is shown. Otherwise a positive pwdEndTime selects the day-range policy string, and zero or less
 * selects the already-expired rule. The boolean constructor fills fixed presets, while the
 * no-argument one leaves every field at its Java default.
 */
package com.zentafen.kzt.ssologin.bean;

import android.text.TextUtils;

/**
 * 密码过期对象
 */
public class PwdExpireBean {
    /**
     * 是否强制修改密码
     */
    private boolean changePwd;
    /**
     * 密码过期提醒开关
     */
    private boolean changePwdHint;
    /**
     * 密码过期提醒标题
     */
    private String hintHeader;
    /**
     * 密码过期提醒信息
     */
    private String hintContent;
    /**
     * 用于判定密码是否还有几天到期
     */
    private int pwdEndTime;
    /**
     * 密码有效期天数
     */
    private int pwdValidTime;
    /**
     * 未到期提醒策略，以逗号分隔的天数
     */
    private String notExpireHintPolicy;
    /**
     * 已到期提醒策略
     */
    private int alreadyExpireHintPolicy;

    /**
     * Leaves both flags false, the strings null and the numbers 0, so needShowDialog on such a
     * bean returns false.
     */
    public PwdExpireBean() {}

    public int getAlreadyExpireHintPolicy() {
        return alreadyExpireHintPolicy;
    }

    public String getHintContent() {
        return hintContent;
    }

    public String getHintHeader() {
        return hintHeader;
    }

    public String getNotExpireHintPolicy() {
        return notExpireHintPolicy;
    }

    public int getPwdEndTime() {
        return pwdEndTime;
    }

    public int getPwdValidTime() {
        return pwdValidTime;
    }

    public boolean isChangePwd() {
        return changePwd;
    }

    public boolean isChangePwdHint() {
        return changePwdHint;
    }

    public void setAlreadyExpireHintPolicy(int alreadyExpireHintPolicy) {
        this.alreadyExpireHintPolicy = alreadyExpireHintPolicy;
    }

    public void setChangePwd(boolean changePwd) {
        this.changePwd = changePwd;
    }

    public void setChangePwdHint(boolean changePwdHint) {
        this.changePwdHint = changePwdHint;
    }

    public void setHintContent(String hintContent) {
        this.hintContent = hintContent;
    }

    public void setHintHeader(String hintHeader) {
        this.hintHeader = hintHeader;
    }

    public void setNotExpireHintPolicy(String notExpireHintPolicy) {
        this.notExpireHintPolicy = notExpireHintPolicy;
    }

    public void setPwdEndTime(int pwdEndTime) {
        this.pwdEndTime = pwdEndTime;
    }

    public void setPwdValidTime(int pwdValidTime) {
        this.pwdValidTime = pwdValidTime;
    }

    @Override
    public String toString() {
        return "PwdExpireBean{" +
                "changePwd=" + changePwd +
                ", changePwdHint=" + changePwdHint +
                ", hintHeader='" + hintHeader + '\'' +
                ", hintContent='" + hintContent + '\'' +
                ", pwdEndTime=" + pwdEndTime +
                ", pwdValidTime=" + pwdValidTime +
                ", notExpireHintPolicy='" + notExpireHintPolicy + '\'' +
                ", alreadyExpireHintPolicy=" + alreadyExpireHintPolicy +
                '}';
    }

    /**
     * 使用默认值构造一个对象
     *
     * @param defaultData true
     */
    public PwdExpireBean(boolean defaultData) {
        // The argument is not read; true and false produce the same presets.
        changePwd = false;
        changePwdHint = true;
        hintHeader = "密码更新提醒";
        hintContent = "您的登录密码已超过90天未更新。为不影响您的使用，请尽快完成密码修改。";
        pwdEndTime = 5;
        pwdValidTime = 30;
        notExpireHintPolicy = "7,3,0";
        alreadyExpireHintPolicy = 0;
    }

    /**
     * 是否需要展示密码过期提醒弹框。
     *
     * @param alreadyChangePwdDays 实际的修改过密码的天数或 距离上次修改过密码的天数。
     * @return true 表示需要第一步提示弹框
     */
    public boolean needShowDialog(int alreadyChangePwdDays) {
        if (changePwd) {
            return true;
        }
        if (!changePwdHint) {
            return false;
        }
        if (pwdEndTime > 0) {
            if (TextUtils.isEmpty(notExpireHintPolicy)) {
                return false;
            }
            // Entries must be plain integers: Integer.parseInt throws NumberFormatException on
            // text such as " 3" from "7, 3". A single entry such as "7" is rejected just below.
            String[] split = notExpireHintPolicy.split(",");
            int length = split.length;
            if (length <= 1) {
                return false;
            }
            int end, start;
            int i = 0;
            // Each index i forms the range (end, start] from split[i] and split[i+1], and the last
            // entry pairs with itself, giving an empty range. A range holding alreadyChangePwdDays
            // is skipped; otherwise a range holding pwdEndTime returns true. With the defaults
            // "7,3,0" and pwdEndTime 5: days 10 is not in (3,7], and 5 is, so the result is true.
            // Days 4 falls in (3,7] and is skipped, and no later range holds 5, so the result is
            // false.
            while (i < split.length) {
                start = Integer.parseInt(split[i]);
                end = length > ++i ? Integer.parseInt(split[i]) : start;
                if (start >= alreadyChangePwdDays && alreadyChangePwdDays > end) {
                    continue;
                }
                if (start >= pwdEndTime && pwdEndTime > end) {
                    return true;
                }
            }
            return false;
        } else {
            // With pwdEndTime 0 or less, any positive day count shows the dialog. Otherwise the
            // dialog is hidden only when alreadyChangePwdDays minus alreadyExpireHintPolicy is
            // below pwdEndTime. For example, 0, 0 and 0 give 0 < 0, which is false, so the result
            // is true.
            if (alreadyChangePwdDays > 0) {
                return true;
            }
            if (alreadyChangePwdDays - alreadyExpireHintPolicy < pwdEndTime) {
                return false;

            }
        }
        return true;
    }
}
