/*
 * Deletes the current user's locally stored organization and contact rows and clears their
 * modified markers. Contacts are then either synced again or the cached list is dropped. run()
 * reads the user info from the activity settings and always asks for a reload.
 */
package com.elleno.onetalk.util;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.ContactUtil;
import com.elleno.sqlite.SQLiteHelper;

public class ContactReset implements Runnable {
    private CoreActivity main;
    public ContactReset(CoreActivity main) {
        this.main = main;
    }
    @Override
    public void run() {
        CoreInfo info = (CoreInfo)(main.getSetting());
        ContactReset.reset(main, info, true);
    }

    public static void reset(CoreActivity main, CoreInfo info, boolean reload) {
        String uid = info.getUid();
        SQLiteHelper.delete("org_t", "uid=?", new String[]{uid});
        SQLiteHelper.delete("org_c", "uid=?", new String[]{uid});
        SQLiteHelper.delete("contact", "uid=?", new String[]{uid});
        // Removing both modified markers leaves no stored stamp for the next organization or
        // contact sync.
        SharedPreferences.Editor ed = main.getUserEdit(uid);
        ed.remove("org_modified");
        ed.remove("contact_modified");
        ed.commit();
        if (reload) {
            ContactUtil.syncContacts(main, true);
        } else {
            info.setUserContacts(null);
        }
    }
}
