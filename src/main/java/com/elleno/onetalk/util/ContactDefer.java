/*
 * Walks a contact list and runs an avatar check for each entry whose avatar_type is above 0,
 * stopping if the activity is finishing; run drops its references when done.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.social.AccountUtil;
import com.elleno.util.JsonModal;

public class ContactDefer implements Runnable {
    private CoreActivity main;
    private JsonModal list;
    private int mode;

    public ContactDefer(CoreActivity main, JsonModal list, int mode) {
        this.main = main;
        this.list = list;
        this.mode = mode;
    }

    public void run() {
        defer(main, list, mode);
        main = null;
        list = null;
    }

    public static void defer(CoreActivity main, JsonModal list, int mode) {
        for (int i = 0, Len = list.length(); i < Len; i++) {
            // ofModal enters entry i so the reads below use its fields; pop returns to the list.
            list.ofModal(i);
            if (list.optInt("avatar_type") > 0) {
                String  uid = list.getString("rel_uid");
                AccountUtil.checkAvatar(main, uid, list, mode);
                if (main.isFinishing()) return;
            }
            list.pop();
        }
    }
}
