/*
 * Validates strings against fixed or caller-supplied regular expressions, tests for Chinese-only
 * text and checks the check character of 18-character ID numbers. The regex methods compile their
 * pattern on every call and use matches, so the whole input must fit.
 */
package com.zentafen.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式
 */
public class RegexpUtils {

    private final static String TAG = "RegexpUtils";

    /**
     * 不包含中文的URL地址 必须以http://或https://开头
     */
    public static boolean checkHttpUrl(String url) {
        boolean isCorrect = false;
        Pattern pattern = Pattern
                .compile("^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~\\\\/])+$");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            isCorrect = true;
        }
        return isCorrect;
    }

    /**
     * 检测输入字符同时包含字母和数字，以及长度的正则表达式
     *
     * @param strPwd 待校验字符串
     * @param min    最少长度
     * @param max    最大长度
     * @return 验证后的布尔值
     */
    public static boolean checkPassword(String strPwd, int min, int max) {
        boolean isCorrect = false;
        // Lookaheads demand a digit and an ASCII letter anywhere; with min 6 and max 16, "abc123"
        // passes while "abcdef" and "abc12" fail.
        String regStr = String.format("^(?=.*[0-9])(?=.*[a-zA-Z])(.{%d,%d})$", min, max);
        Pattern r = Pattern.compile(regStr);
        Matcher m = r.matcher(strPwd);
        if (m.matches()) {
            isCorrect = true;
        }
        return isCorrect;
    }

    public static boolean checkPasswordChar(String strPwd, int min, int max) {
        boolean isCorrect = false;
        // Adds a third lookahead for a character outside letters and digits, e.g. "abc12!" passes
        // and "abc123" fails.
        String regStr = "^(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[^a-zA-Z0-9])(.{%d,%d})$";
        regStr = String.format(regStr, min, max);
        Pattern pattern = Pattern.compile(regStr);
        Matcher matcher = pattern.matcher(strPwd);
        if (matcher.matches()) {
            isCorrect = true;
        }
        return isCorrect;
    }

    public static boolean checkPwdByRegex(String strPwd, String regStr) {
        boolean isCorrect = false;
        // The caller's pattern must match the whole string, not just a part of it.
        Pattern r = Pattern.compile(regStr);
        Matcher m = r.matcher(strPwd);
        if (m.matches()) {
            isCorrect = true;
        }
        return isCorrect;
    }

    public static boolean verifyChinese(String cardname) { //验证中文

        // Only characters from U+4E00 to U+9FA5 count, so punctuation, digits and Latin letters
        // fail.
        String chinese = "[\u4E00-\u9FA5]";
        Pattern pattern = Pattern.compile(chinese);
        boolean isSuccess = false;
        // An empty string never enters the loop and returns false; the first non-matching
        // character ends it, e.g. "中文" is true and "中3" false.
        for (int i = 0; i < cardname.length(); i++) {
            String remainStr = "" + cardname.charAt(i);//得到每一个字符
            Matcher matcher = pattern.matcher(remainStr);//检查中文
            if (matcher.find()) {
                isSuccess = true;
                continue;
            } else {
                isSuccess = false;
                break;
            }
        }
        return isSuccess;
    }

    public static boolean verifyIdNum(String idNum) {//验证身份证号

        int length = idNum.length();
        if (length != 18) {
            return false;
        }
        //前十七位系数，对应位相乘相加后取模
        int[] coefficient = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        // Weighted sum of the first 17 digits; seventeen '1' digits sum to 100, and 100 % 11 = 1
        // selects '0', so that number ending in 0 passes.
        int check = 0;
        for (int i = 0; i < 17; i++) {
            // Non-digit characters in the first 17 positions are rejected.
            int idNumCharInt = idNum.charAt(i) - '0';
            if (idNumCharInt < 0 || idNumCharInt > 9) {
                return false;
            }
            check += idNumCharInt * coefficient[i];
        }
        //模的结果与第18位校验位比较
        String mod = "10X98765432";
        char modChar = mod.charAt(check % 11);
        // Case-sensitive, so a lowercase 'x' as the last character fails.
        if (modChar == idNum.charAt(17)) {
            return true;
        } else
            return false;
    }


}
