/*
 * Builds its whole view in code as a vertical LinearLayout, using a style bean that may be swapped
 * before showing. The owner creates it with newInstance, chains setActionListener and
 * setDialogStyle, and later calls setTip to report each touch. The buttons dismiss the dialog and
 * then notify the listener. Every dismissal also ends in the listener's onDismiss.
 */
package com.zentafen.biometric.fingerprint;

import android.app.DialogFragment;
import android.os.Bundle;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.zentafen.biometric.fingerprint.bean.VerificationDialogStyleBean;

/**
 * The fingerprint prompt below Android P (FingerprintCompat): title, texts, a tip line that tells
 * how the last touch went, and the cancel and use-password buttons.
 */
public class FingerprintDialog extends DialogFragment {

    /**
     * onDismiss fires on any dismissal, including the ones the buttons cause. Cancel and
     * use-password therefore reach the listener as two callbacks each.
     */
    public interface OnDialogActionListener {
        void onDismiss();

        void onCancle();

        void onUsepwd();
    }

    private OnDialogActionListener actionListener;
    /**
     * Starts with a fresh bean so onCreateView never reads a null style. setDialogStyle keeps this
     * bean when handed null.
     */
    private VerificationDialogStyleBean dialogStyle = new VerificationDialogStyleBean();
    /**
     * Null until onCreateView runs, so setTip called earlier does nothing.
     */
    private TextView tipView;

    public static FingerprintDialog newInstance() {
        return new FingerprintDialog();
    }

    /**
     * Returns this so setup chains, e.g. newInstance().setActionListener(l).setDialogStyle(s).
     */
    public FingerprintDialog setActionListener(OnDialogActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }

    public FingerprintDialog setDialogStyle(VerificationDialogStyleBean dialogStyle) {
        if (dialogStyle != null) {
            this.dialogStyle = dialogStyle;
        }
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Sixteen density-independent pixels converted to pixels: at density 3.0 that is 48, cast
        // down to an int.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        String title = dialogStyle.getTitle();
        // An empty or null title falls back to the library's verification string. An empty
        // subtitle or description is hidden instead.
        addText(root, TextUtils.isEmpty(title) ? getString(R.string.lib_device_fingerprint_verification) : title);
        addText(root, dialogStyle.getSubTitle());
        addText(root, dialogStyle.getDescription());
        // The tip line is always added, so later setTip calls have a view to change. The style's
        // fingerprintColor colours this text, and 0 keeps the theme colour.
        tipView = addText(root, getString(R.string.lib_device_fingerprint_touch));
        if (dialogStyle.getFingerprintColor() != 0) {
            tipView.setTextColor(dialogStyle.getFingerprintColor());
        }

        Button cancel = new Button(getActivity());
        String cancelText = dialogStyle.getCancelBtnText();
        // An empty cancel text falls back to the library's cancel string.
        cancel.setText(TextUtils.isEmpty(cancelText) ? getString(R.string.lib_device_cancel) : cancelText);
        if (dialogStyle.getCancelTextColor() != 0) {
            cancel.setTextColor(dialogStyle.getCancelTextColor());
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancle();
                }
            }
        });
        root.addView(cancel);

        // The use-password button exists only when the style asks for it. Its text always comes
        // from the resource, never from the style.
        if (dialogStyle.isUsepwdVisible()) {
            Button usePassword = new Button(getActivity());
            usePassword.setText(R.string.lib_device_use_password);
            if (dialogStyle.getUsepwdTextColor() != 0) {
                usePassword.setTextColor(dialogStyle.getUsepwdTextColor());
            }
            usePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (actionListener != null) {
                        actionListener.onUsepwd();
                    }
                }
            });
            root.addView(usePassword);
        }
        return root;
    }

    private TextView addText(LinearLayout root, String text) {
        TextView view = new TextView(getActivity());
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        // An empty or null text is still added but set to GONE, so it takes no space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        root.addView(view);
        return view;
    }

    /**
     * Shows the tip in the given colour resource.
     */
    public void setTip(String tip, int colorId) {
        if (tipView == null) {
            return;
        }
        tipView.setText(tip);
        // colorId is a colour resource id, not a colour value, and is resolved here through the
        // resources.
        tipView.setTextColor(getResources().getColor(colorId));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (actionListener != null) {
            actionListener.onDismiss();
        }
    }
}
