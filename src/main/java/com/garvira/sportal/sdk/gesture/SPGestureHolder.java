/*
 * Builds the gesture pad in code as a tip line, a 3×3 grid of point buttons and a confirm button,
 * and runs it as either a verify session or a set session. Each point tap goes through touch into
 * mPoints, the confirm button judges the string in finish, and close ends the session and then
 * reports to the callback. At most one pad is registered at a time: sPopup holds it, and
 * sFingerprint holds the fingerprint read tied to it. The methods popup, clearPopup and close keep
 * those two static fields in step.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvira.comm.view.SPPopup;

/**
 * The gesture pad: nine points touched in order make the gesture. In verify mode it is a
 * full-screen popup that closes when the saved gesture (or an enrolled fingerprint) is given; in
 * set mode it takes a new gesture twice and saves it.
 */
public class SPGestureHolder {

    public interface OnSPGestureCallback {
        /** 0 when verified or set, 1 when closed without it. */
        void OnGestureClose(int result);
    }

    /**
     * The pad shown now, or null; close and the fingerprint callback act on it.
     */
    private static SPGestureHolder sPopup;
    /**
     * Non-null while a fingerprint read is pending for sPopup. It is cleared on success, on
     * cancel, and when authenticate throws SecurityException.
     */
    private static CancellationSignal sFingerprint;

    private final boolean mVerify;
    private final OnSPGestureCallback mCallback;
    /**
     * The touched points as digits joined by "-"; for example, touching 0, then 4, then 8 gives
     * "0-4-8".
     */
    private final StringBuilder mPoints = new StringBuilder();
    private final Button[] mButtons = new Button[9];
    /**
     * Used in set mode only: the first drawing, waiting for its repeat. It is null before the
     * first drawing and again after a mismatch.
     */
    private String mFirst;
    private TextView mTip;
    private View mView;
    private Dialog mDialog;

    private SPGestureHolder(boolean verify, OnSPGestureCallback callback) {
        mVerify = verify;
        mCallback = callback;
    }

    public static SPGestureHolder build(Activity activity, boolean verify, OnSPGestureCallback callback) {
        SPGestureHolder holder = new SPGestureHolder(verify, callback);
        holder.createView(activity);
        return holder;
    }

    public View view() {
        return mView;
    }

    private void createView(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        mTip = new TextView(context);
        mTip.setText(mVerify ? "请绘制手势密码" : "请设置手势密码");
        box.addView(mTip);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        for (int i = 0; i < 9; i++) {
            final int point = i;
            mButtons[i] = new Button(context);
            mButtons[i].setText("○");
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button captured its own index in point, so a tap adds exactly that
                    // point.
                    touch(point);
                }
            });
            grid.addView(mButtons[i]);
        }
        box.addView(grid);
        Button done = new Button(context);
        done.setText("确定");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(v.getContext());
            }
        });
        box.addView(done);
        mView = box;
    }

    private void touch(int point) {
        // Each point counts once, so a repeat tap is ignored. Points are single digits from 0 to
        // 8, so the substring search cannot mistake one point for another.
        if (mPoints.indexOf(String.valueOf(point)) >= 0) return;
        mPoints.append(mPoints.length() > 0 ? "-" : "").append(point);
        mButtons[point].setText("●");
    }

    private void reset(String tip) {
        // Clears only the current drawing; mFirst is kept, so a set session still waits for its
        // repeat.
        mPoints.setLength(0);
        for (Button one : mButtons) one.setText("○");
        mTip.setText(tip);
    }

    private void finish(Context context) {
        String gesture = mPoints.toString();
        // Four points make seven characters, as in "0-1-2-3". So "0-4-8", of length 5, is rejected
        // and the pad is cleared.
        if (mPoints.length() < 7) { // fewer than 4 points
            reset("至少连接4个点，请重新绘制");
        } else if (mVerify) {
            if (SPGestureData.checkPassword(context, gesture)) {
                close(0);
            } else {
                reset("手势密码错误，请重新绘制");
            }
        } else if (mFirst == null) {
            // First drawing in set mode: it is kept and the pad is cleared for the repeat.
            mFirst = gesture;
            reset("请再次绘制手势密码");
        } else if (mFirst.equals(gesture)) {
            SPGestureData.setPassword(context, gesture);
            close(0);
        } else {
            // A mismatch drops the first drawing too, so the user must draw both again.
            mFirst = null;
            reset("两次绘制不一致，请重新设置");
        }
    }

    private void close(int result) {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        // A verified unlock sets the stored background time to 0, its value for none.
        if (mVerify && result == 0) SPGestureData.setLastTime(0);
        // Only the registered pad clears sPopup and stops the fingerprint read. Closing a pad that
        // was already replaced therefore leaves the newer pad and its read alone.
        if (sPopup == this) {
            sPopup = null;
            fpCancel();
        }
        // The callback runs last, after the dialog and the static state are cleared.
        if (mCallback != null) mCallback.OnGestureClose(result);
    }

    /** Shows the pad over the activity, full screen; it cannot be dismissed by back. */
    public void popup(Activity activity) {
        // Any pad already up is dismissed first, without its callback being called, so only this
        // one stays registered.
        clearPopup();
        mDialog = new Dialog(activity, SPPopup.themeFS());
        // Not cancelable, so back cannot close the pad without a gesture or fingerprint.
        mDialog.setCancelable(false);
        mDialog.setContentView(mView);
        mDialog.show();
        sPopup = this;
        // Must come after sPopup is set, since openFingerPrint returns at once when no pad is
        // registered.
        openFingerPrint(activity);
    }

    /** Moves the pad to a new activity; without timeout only a pad already shown moves. */
    public static void replacePopup(Activity activity, boolean timeout, OnSPGestureCallback callback) {
        // With timeout true, a new verify pad always appears. Otherwise a pad appears only when
        // one was showing, which popup then dismisses. The new pad always verifies and uses the
        // new callback; the old pad's callback is never called.
        if (timeout || sPopup != null) {
            build(activity, true, callback).popup(activity);
        }
    }

    public static void clearPopup() {
        if (sPopup != null) {
            SPGestureHolder old = sPopup;
            sPopup = null;
            if (old.mDialog != null && old.mDialog.isShowing()) old.mDialog.dismiss();
        }
        fpCancel();
    }

    public static boolean isPopuping() {
        return sPopup != null;
    }

    /** Lets an enrolled fingerprint unlock the pad shown; nothing without one. */
    @SuppressWarnings("deprecation")
    public static void openFingerPrint(Activity activity) {
        // Returns early with no pad shown, or when a read is already pending, so at most one read
        // exists.
        if (sPopup == null || sFingerprint != null) return;
        FingerprintManager fm = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        try {
            if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) return;
            sFingerprint = new CancellationSignal();
            // Starts a read with no crypto object, flags 0 and no handler. Only success is acted
            // on; other outcomes leave the pad waiting for a gesture.
            fm.authenticate(null, sFingerprint, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // Cleared before close, so the fpCancel inside close does not cancel a read
                    // that has already finished.
                    sFingerprint = null;
                    if (sPopup != null) sPopup.close(0);
                }
            }, null);
        } catch (SecurityException e) {
            // Thrown when the fingerprint permission is missing; the pad then works by gesture
            // alone.
            sFingerprint = null;
        }
    }

    public static void fpCancel() {
        if (sFingerprint != null) {
            sFingerprint.cancel();
            sFingerprint = null;
        }
    }
}
