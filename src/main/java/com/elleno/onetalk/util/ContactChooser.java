/*
 * Opens the system contact picker and gives the chosen contact to an AjwxTask. launch registers
 * the chooser as the TaskPort, and TaskDispatcher runs it to open the picker. response builds name
 * plus numbers when all is set, or name plus one number otherwise. A cancel, an empty lookup or an
 * error posts null.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.social.ContactUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

@SuppressWarnings({"unused"})
public class ContactChooser implements TaskPort, Runnable {
    private TaskActivity main;
    private boolean all;
    private AjwxTask task;

    private ContactChooser(TaskActivity main, AjwxTask task, boolean all) {
        this.main = main;
        this.task = task;
        this.all = all;
    }

    public static void launch(CoreActivity main, AjwxTask task, boolean all) {
        if (!(main instanceof TaskActivity)) return;
        TaskActivity act = (TaskActivity) main;
        ContactChooser chooser = new ContactChooser(act, task, all);
        act.setTaskPort(chooser);
        // postIfNot posts the chooser to run, which opens the picker.
        TaskDispatcher.postIfNot(chooser);
    }

    public void run() {
        ContactUtil.openContactChooser(main, 0);
    }

    public void cancel() {
        task.post(null);
    }

    public void response(int requestCode, int resultCode, Intent data) {
        // The port is removed first, so later results do not reach this chooser.
        this.main.setTaskPort(null);
        JsonModal modal = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();
                if (all) {
                    ArrayList<String> numbers = new ArrayList<String>();
                    String name = ContactUtil.getContact(main, uri, numbers);
                    // A result is built when either a name or at least one number was found.
                    if (name != null || numbers.size() > 0) {
                        modal = new JsonModal(false);
                        modal.put("name", name);
                        modal.put("numbers", numbers);
                    }
                } else {
                    String[] ret = ContactUtil.getContact(main, uri);
                    if (ret != null) {
                        modal = new JsonModal(false);
                        // ret holds the name first, then the number.
                        modal.put("name", ret[0]);
                        modal.put("number", ret[1]);
                    }
                }
            } catch (Exception e) {
                main.log.d("get contact error", e);
            }
        }
        task.post(modal);
    }
}
