/*
 * Carries the texts and colours FingerprintDialog reads in onCreateView. Nothing is required:
 * empty texts fall back or are hidden, and a colour of 0 leaves that view's default.
 */
package com.zentafen.biometric.fingerprint.bean;

/**
 * How the fingerprint dialog looks: texts, and the colours of the cancel and use-password buttons and the fingerprint icon (0 keeps the default).
 */
public class VerificationDialogStyleBean {
    /**
     * Empty or null makes the dialog show its built-in verification title instead.
     */
    private String title;
    /**
     * Together with description, an empty or null value hides that line rather than leaving a
     * blank row.
     */
    private String subTitle;
    private String description;
    /**
     * Empty or null makes the dialog show its built-in cancel text.
     */
    private String cancelBtnText;
    private int cancelTextColor;
    private int usepwdTextColor;
    /**
     * FingerprintDialog applies this colour to the tip line's text when it is not 0.
     */
    private int fingerprintColor;
    /**
     * False by default, so the use-password button is left out unless this is set to true.
     */
    private boolean usepwdVisible;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCancelBtnText() {
        return cancelBtnText;
    }

    public void setCancelBtnText(String cancelBtnText) {
        this.cancelBtnText = cancelBtnText;
    }

    public int getCancelTextColor() {
        return cancelTextColor;
    }

    public void setCancelTextColor(int cancelTextColor) {
        this.cancelTextColor = cancelTextColor;
    }

    public int getUsepwdTextColor() {
        return usepwdTextColor;
    }

    public void setUsepwdTextColor(int usepwdTextColor) {
        this.usepwdTextColor = usepwdTextColor;
    }

    public int getFingerprintColor() {
        return fingerprintColor;
    }

    public void setFingerprintColor(int fingerprintColor) {
        this.fingerprintColor = fingerprintColor;
    }

    public boolean isUsepwdVisible() {
        return usepwdVisible;
    }

    public void setUsepwdVisible(boolean usepwdVisible) {
        this.usepwdVisible = usepwdVisible;
    }

}
