/*
 * Requests a set of Android runtime permissions and then runs whatever target was attached with
 * to(). check() only acts on API 23 and later: if fewer permissions are granted than were asked
 * for, it keeps the activity and posts this port through TaskDispatcher. run() may first show a
 * rationale, passing this port as the callback. It then stores the port in the activity's shared
 * slot "grant_port" and asks the system, using request code 0. onRequestPermissionsResult() works
 * out one pass/fail result, tells a FixCoreView target, runs a Runnable or reflective target only
 * on success, and then drops both targets so they fire at most once.
 */
package com.elleno.onetalk.fix;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.util.GrantPort;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

/**
 * Permission granting port of dangerous.
 **/
public class FixGrantPort implements Runnable, GrantPort {
    private boolean result = true;
    private String[] permissions;
    /**
     * Set the first time run() shows the rationale, so a later run() on this port skips the
     * rationale and goes straight to the system request.
     */
    private boolean asked;

    private CoreActivity main;
    private FixCoreView core;
    private Runnable task;
    private long delay;

    public FixGrantPort(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns true when the caller may go ahead at once: always below API 23, and otherwise only
     * when every listed permission is granted. For example, forCamera(true) with only CAMERA
     * granted gives num 1 against length 2, so a request is posted and false is returned. The
     * attached target then runs later, from the result callback.
     */
    public boolean check(CoreActivity main) {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int num = GrantPermission.isGranted(main, permissions);
            if (num != permissions.length) {
                this.main = main;
                TaskDispatcher.post(this);
                res = false;
            }
        }
        return res;
    }

    public void run() {
        if (GrantPermission.isVendorStrict() && !asked) {
            asked = true; // show rationale
            GrantPermission.showRationale(main, permissions, this);
        } else {
            main.setShared("grant_port", this);
            ActivityCompat.requestPermissions(main, permissions, 0);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // One denied entry fails the whole set, and result stays false for the life of this port.
        // An empty grantResults array is a cancelled request and also sets result false.
        if (grantResults.length == 0)
            result = false;
        // Each entry must equal 0, which is PackageManager.PERMISSION_GRANTED; any other value
        // fails the set.
        for (int i = 0; i < grantResults.length; i++)
            if (grantResults[i] != 0) {
                result = false;
                break;
            }
        // The view target is notified whether or not the request succeeded, and is then cleared so
        // a repeated result does not notify it twice.
        if (core != null) {
            core.onShowed();
            core = null;
        }

        if (task != null) {
            // A denied request drops the task without running it. Nothing retries it, so the
            // caller must call check() again.
            if (result) {
                // With a positive delay the task is posted after that many milliseconds; with zero
                // or a negative delay it runs inline inside the result callback.
                if (delay > 0) {
                    TaskDispatcher.post(task, delay);
                } else {
                    task.run();
                }
            }
            task = null;
        }
    }

    /**
     * Only affects Runnable and reflective targets; a FixCoreView target is notified without
     * delay. It must be set before the result arrives.
     */
    public FixGrantPort delay(long time) {
        delay = time;
        return this;
    }

    /**
     * Task target of granting port.
     * @param core view to be showed, or runnable to be executed, when permission been granted
     */
    public FixGrantPort to(Object core) {
        // A FixCoreView is given this port through setGrant and is notified on the result; a
        // Runnable becomes the task. Any other object is ignored silently. A view and a task can
        // both be set, and a later Runnable replaces an earlier one.
        if (core instanceof FixCoreView) {
            this.core = (FixCoreView) core;
            this.core.setGrant(this);
        } else if (core instanceof Runnable) {
            task = (Runnable) core;
        }
        return this;
    }
    /**
     * Wraps the receiver, method name, parameter types and arguments in a TaskReflex, replacing
     * any earlier Runnable target.
     */
    public FixGrantPort to(Object receiver, String method, Class<?>[] types, Object[] datas) {
        task = new TaskReflex(receiver, method, types, datas);
        return this;
    }

    public static FixGrantPort forCamera(boolean video) {
        String[] ss;
        // Video capture also needs RECORD_AUDIO, and a denial of either permission fails the whole
        // request.
        if (video) {
            ss = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        } else {
            ss = new String[]{Manifest.permission.CAMERA};
        }
        return new FixGrantPort(ss);
    }

    public static FixGrantPort forAudio() {
        String[] ss = new String[]{Manifest.permission.RECORD_AUDIO};
        return new FixGrantPort(ss);
    }

    public static FixGrantPort forStorage() {
        String[] ss = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        return new FixGrantPort(ss);
    }

    public static FixGrantPort forLocation() {
        // Both fine and coarse location are asked for together, so a denial of either one makes
        // the result false.
        String[] ss = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        return new FixGrantPort(ss);
    }
}
