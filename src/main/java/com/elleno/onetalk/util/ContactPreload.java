/*
 * Loads or syncs the org contact list in the background. With no cached list, it loads contacts
 * when there is no task, or reports "[0]" to the task. With a cached list and a task, it syncs and
 * reports "[1]" if the list was replaced, else "[0]". With neither, it runs fixOrgRoot.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;

public class ContactPreload implements Runnable {
    private CoreActivity main;
    private AjwxTask task;

    public ContactPreload(CoreActivity main, AjwxTask task) {
        this.main = main;
        this.task = task;
    }

    public void run() {
        CoreInfo info = (CoreInfo) main.getSetting();
        if (info == null) return;
        JsonModal ori = info.getPerList();
        if (ori == null) {
            if (task == null) {
                JsonModal mod = OrgUtil.loadContacts(main, info.getUid());
                if (mod != null) info.setOrgContacts(mod);
            } else task.post("[0]");
        } else if (task != null) {
            main.setShared("org_modified", true);
            // The org_modified flag is set only while the sync runs.
            OrgUtil.syncContacts(main, true);
            main.setShared("org_modified", null);
            // Compares references, so only a replaced list object counts as a change.
            if (info.getPerList() != ori) {
                task.post("[1]");
            } else task.post("[0]");
        } else info.fixOrgRoot();
    }
}
