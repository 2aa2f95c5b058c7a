/*
 * Each method does nothing by default and receives the dialog that closed; there is one method
 * each for the positive, negative and neutral buttons.
 */
package com.garvira.comm.view;

import android.content.DialogInterface;

/** Told which button closed an SPPopup; override the ones of interest. */
public abstract class SPPopupClosedListener {

    public void onDismissPositive(DialogInterface dialog) {
    }

    public void onDismissNegative(DialogInterface dialog) {
    }

    public void onDismissNeutral(DialogInterface dialog) {
    }
}
