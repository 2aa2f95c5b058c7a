/*
 * Describes the password rules sent by the server: required character classes, length bounds, a
 * regular expression, a separate input-check expression and an error tip. Only checkPwdRole acts
 * on the data, and it validates a password through regularExp alone. The remaining fields are
 * carried for callers to read.
 */
package com.zentafen.kzt.ssologin.bean;

import com.zentafen.common.utils.RegexpUtils;

import java.util.List;

/**
 * 密码校验规则对象
 */
public class PwdPolicyBean {
    /**
     * 大写字母
     */
    private static final String CONTAIN_UPPER_CASE = "CONTAIN_UPPER_CASE";
    /**
     * 小写字母
     */
    private static final String CONTAIN_LOWER_CASE = "CONTAIN_LOWER_CASE";
    /**
     * 数字
     */
    private static final String CONTAIN_NUMBER = "CONTAIN_NUMBER";
    /**
     * 特殊字符
     */
    private static final String CONTAIN_SPECIAL_CHARACTER = "CONTAIN_SPECIAL_CHARACTER";

    /**
     * 密码须包含的字符规则
     */
    private List<String> secretContainCharacterRules;

    /**
     * 密码规则编号
     */
    private int characterRuleNumber;
    /**
     * 特殊字符个数
     * (弃用)
     */
    @Deprecated
    private int specialCharacterNumber;
    /**
     * 密码最小长度
     */
    private int secretMinimumLength;
    /**
     * 密码最大长度
     */
    private int secretMaximumLength;
    /**
     * 密码正则规则
     */
    private String regularExp;

    /**
     * 输入的正则校验规则
     */
    private String checkingRegularExpForInput;

    /**
     * 错误提示：出错的提示信息
     */
    private String errorTip;

    /**
     * 获取输入的校验规则
     */
    public String getCheckingRegularExpForInput() {
        // Kept apart from regularExp; checkPwdRole never consults this expression, so input
        // checking and final validation can follow different patterns.
        return checkingRegularExpForInput;
    }

    /**
     * 设置输入的校验规则
     *
     * @param checkingRegularExpForInput 输入校验规则
     */
    public void setCheckingRegularExpForInput(String checkingRegularExpForInput) {
        this.checkingRegularExpForInput = checkingRegularExpForInput;
    }

    /**
     * Returned as the stored list reference, so edits made by the caller change this bean.
     */
    public List<String> getSecretContainCharacterRules() {
        return secretContainCharacterRules;
    }

    public int getCharacterRuleNumber() {
        return characterRuleNumber;
    }

    /**
     * 已经弃用
     */
    public int getSpecialCharacterNumber() {
        return specialCharacterNumber;
    }

    public int getSecretMinimumLength() {
        return secretMinimumLength;
    }

    public int getSecretMaximumLength() {
        return secretMaximumLength;
    }

    public String getRegularExp() {
        return regularExp;
    }

    public String getErrorTip() {
        return errorTip;
    }

    /**
     * 与 {@link #getErrorTip()} 相同
     */
    public String getPwdRuleTip() {
        // Reads the same errorTip field as getErrorTip, so setErrorTip changes both results.
        return errorTip;
    }

    public void setSecretContainCharacterRules(List<String> secretContainCharacterRules) {
        this.secretContainCharacterRules = secretContainCharacterRules;
    }

    public void setCharacterRuleNumber(int characterRuleNumber) {
        this.characterRuleNumber = characterRuleNumber;
    }

    public void setSpecialCharacterNumber(int specialCharacterNumber) {
        this.specialCharacterNumber = specialCharacterNumber;
    }

    public void setSecretMinimumLength(int secretMinimumLength) {
        this.secretMinimumLength = secretMinimumLength;
    }

    public void setSecretMaximumLength(int secretMaximumLength) {
        this.secretMaximumLength = secretMaximumLength;
    }

    public void setRegularExp(String regularExp) {
        this.regularExp = regularExp;
    }

    public void setErrorTip(String errorTip) {
        this.errorTip = errorTip;
    }

    /**
     * Passes the password and regularExp straight to RegexpUtils.checkPwdByRegex. The length
     * bounds, rule list and input expression take no part here, so any length limit has to be
     * expressed inside regularExp itself.
     */
    public boolean checkPwdRole(String pwd) {
        return RegexpUtils.checkPwdByRegex(pwd, regularExp);
    }

    @Override
    public String toString() {
        // Leaves out checkingRegularExpForInput and errorTip, so log output does not show them.
        return "PwdPolicyBean{" +
                "secretContainCharacterRules=" + secretContainCharacterRules +
                ", characterRuleNumber=" + characterRuleNumber +
                ", specialCharacterNumber=" + specialCharacterNumber +
                ", secretMinimumLength=" + secretMinimumLength +
                ", secretMaximumLength=" + secretMaximumLength +
                ", regularExp='" + regularExp + '\'' +
                '}';
    }
}
