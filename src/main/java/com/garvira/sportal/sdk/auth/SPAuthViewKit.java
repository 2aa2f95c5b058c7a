/*
 * Gives the login screens one entry for message dialogs, passing title and text straight to
 * SPPopupMsgBox.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;

import com.garvira.comm.view.SPPopupMsgBox;

/** Dialogs of the SDK's login screens. */
public class SPAuthViewKit {

    public static void showMsgBox(Context context, String title, String message) {
        SPPopupMsgBox.popup(context, title, message);
    }
}
