/*
 * Asks the user for Android runtime permissions and, when asked to, blocks the caller until the
 * answer arrives. check does nothing below API 23 or when every permission is already held.
 * Otherwise it posts a GrantPermission task, which first shows an explanatory dialog for known
 * permission groups and then calls requestPermissions after storing itself as "grant_port" on the
 * activity. The result callback applies the matched bit mask and posts onCountDown, which releases
 * the CountDownLatch that check waits on for up to five minutes. grant is a separate, non-blocking
 * path that leaves the outcome to a GrantPort listener.
 */
package com.elleno.onetalk.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.task.GrantSomeTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GrantPermission implements Runnable, GrantPort {
    private CoreActivity main;
    private String[] permissions;
    /**
     * Bit mask over permissions: bit i set means permissions[i] must be granted for result to stay
     * true. Zero means any outcome counts as success.
     */
    private int matched;
    /**
     * Starts true and is only ever cleared, either by a denied required permission or by an empty
     * result array.
     */
    private boolean result = true;
    private CountDownLatch latch;
    /**
     * Set on the first run, so the rationale dialog is shown at most once per task.
     */
    private boolean asked;
    public GrantPermission(CoreActivity main, String[] permissions,
                           int matched, CountDownLatch latch) {
        this.main = main;
        this.permissions = permissions;
        this.matched = matched;
        this.latch = latch;
    }

    /**
     * The first call shows the rationale dialog. For a permission with no rationale text,
     * showRationale returns false, and the recursive run sees asked set and requests directly. A
     * positive answer in the dialog reposts this task, which likewise goes straight to the
     * request.
     */
    @Override
    public void run() {
        if (isVendorStrict() && !asked) {
            asked = true;
            if (!showRationale(main, permissions, this)) run();
        } else {
            main.setShared("grant_port", this);
            ActivityCompat.requestPermissions(main, permissions, 0);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (matched != 0) {
            // matched is a bit mask of the permissions that must be granted
            if (grantResult.length == 0) result = false;
            for (int idx = 0; idx < grantResult.length; idx++) {
                // Example: matched 0b11 with results {GRANTED, DENIED} passes index 0, then hits
                // index 1, whose bit is set and which is denied, so result becomes false. With
                // matched 0b01 the same array passes because bit 1 is clear.
                if (((matched >>> idx) & 1) != 0
                        && grantResult[idx] != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }
        // Releases the caller waiting in check by posting onCountDown instead of counting down
        // inline; result is final by this point.
        TaskDispatcher.post(new TaskReflex(this, "onCountDown"));
    }
    public void onCountDown() {
        latch.countDown();
    }

    /**
     * Always returns true, so run always shows the rationale first and check refuses MainActivity
     * callers. The brand-code test in _isVendorStrict is true only for code 2.
     */
    public static boolean isVendorStrict() {
        return true;
    }
    public static boolean _isVendorStrict() {
        switch (AppUtil.getBrandCode()) {
            case 2: return true;
            default: return false;
        }
    }

    /**
     * Chooses the title and message from permissions[0] only, covering camera, audio, storage,
     * fine location and contacts. Any other first permission returns false with no dialog. The
     * dialog cannot be cancelled, so its two buttons are the only way out. The negative button
     * reports every permission as denied to target as a GrantPort, and the positive button posts
     * target as a Runnable, so target must implement both.
     */
    public static boolean showRationale(final CoreActivity main,
                                        final String[] permissions, final Object target) {
        String message, title;
        if (permissions[0].equals(Manifest.permission.CAMERA)) {
            title = "相机和录音";
            message = "拍照和录制视频功能需要相机和录音权限";
        } else if (permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
            title = "录音";
            message = "录制音频功能需要录音权限";
        } else if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            title = "手机存储";
            message = "选择照片、媒体内容和文件功能需要手机存储权限";
        } else if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            title = "定位";
            message = "获取位置信息功能需要定位权限";
        } else if (permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
            title = "读取联系人";
            message = "邀请朋友功能需要读取联系人权限";
        } else {
            return false;
        }
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    int[] grantResult = new int[permissions.length];
                    Arrays.fill(grantResult, PackageManager.PERMISSION_DENIED);
                    ((GrantPort)target).onRequestPermissionsResult(0, permissions, grantResult);
                } else {
                    TaskDispatcher.post(((Runnable)target));
                }
            }
        };
        AssistUtil.buildDialog(main).setTitle(title).setMessage(message)
                .setCancelable(false).setNegativeButton("拒绝", onClick)
                .setPositiveButton("授权", onClick).show();
        return true;
    }
    /**
     * Counts the leading granted permissions and stops at the first missing one; for example,
     * camera granted and audio denied gives 1. A result equal to the array length means all are
     * granted, and an empty array gives 0, which equals its length.
     */
    public static int isGranted(CoreActivity main, String[] permissions) {
        int idx = 0;
        while (idx < permissions.length) {
            int granted = ContextCompat.checkSelfPermission(main, permissions[idx]);
            if (granted != PackageManager.PERMISSION_GRANTED) break;
            idx++;
        }
        return idx;
    }

    /**
     * Returns true at once below API 23 or when every permission is held. With wait false, the
     * request is still posted but false is returned immediately. A timeout or an interrupt also
     * gives false.
     */
    @TargetApi(9)
    private static boolean check(CoreActivity main, String[] permissions,
                                 int matched, boolean wait) {
        if (Build.VERSION.SDK_INT < 23) return true;
        if (isGranted(main, permissions) == permissions.length) return true;
        // Because isVendorStrict returns true, a MainActivity caller with any permission missing
        // gets false here and no request is made.
        if ((main instanceof MainActivity) &&
                (isVendorStrict() || !GrantSomeTask.isSafe(main))) {
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1);
        GrantPermission task = new GrantPermission(main, permissions, matched, latch);
        TaskDispatcher.post(task);
        try {
            if (wait) {
                boolean res = latch.await(5, TimeUnit.MINUTES);
                if (res) return task.result;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * The isGranted methods only test the current state, while the matching check methods may
     * prompt the user. Mask 0b11 requires both camera and audio to be granted.
     */
    public static boolean isGrantedCamera(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return true;
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        return isGranted(main, permissions) == permissions.length;
    }
    public static boolean checkCamera(CoreActivity main, boolean wait) {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        return check(main, permissions, 0b11, wait);
    }

    public static boolean isGrantedAudio(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return true;
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };
        return isGranted(main, permissions) == permissions.length;
    }
    public static boolean checkAudio(CoreActivity main, boolean wait) {
        String[] permissions = new String[]{
                Manifest.permission.RECORD_AUDIO
        };
        return check(main, permissions, 0b1, wait);
    }

    @TargetApi(16)
    public static boolean isGrantedStorage(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return true;
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return isGranted(main, permissions) == permissions.length;
    }
    @TargetApi(16)
    public static boolean checkStorage(CoreActivity main, boolean wait) {
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        return check(main, permissions, 0b11, wait);
    }

    /**
     * Mask 0b11 requires both fine and coarse location to be granted.
     */
    public static boolean checkLocation(CoreActivity main, boolean wait) {
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        return check(main, permissions, 0b11, wait);
    }

    /**
     * checkContacts, checkOutgoing and checkIncoming always block and wait for the answer.
     */
    public static boolean checkContacts(CoreActivity main) {
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        return check(main, permissions, 0b1, true);
    }

    public static boolean isGrantedOutgoing(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return true;
        final String[] permissions = new String[] {
                Manifest.permission.PROCESS_OUTGOING_CALLS
        };
        return isGranted(main, permissions) == permissions.length;
    }
    public static boolean checkOutgoing(CoreActivity main) {
        String[] permissions = new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS};
        return check(main, permissions, 0b1, true);
    }

    public static boolean isGrantedIncoming(CoreActivity main) {
        if (Build.VERSION.SDK_INT < 23) return true;
        final String[] permissions = new String[] {
                Manifest.permission.READ_CALL_LOG
        };
        return isGranted(main, permissions) == permissions.length;
    }
    public static boolean checkIncoming(CoreActivity main) {
        String[] permissions = new String[]{Manifest.permission.READ_CALL_LOG};
        return check(main, permissions, 0b1, true);
    }

    /**
     * Returns true only when everything is already granted; otherwise it returns false and the
     * outcome goes to listener. When tip is non-null and the system advises a rationale for the
     * first missing permission, no request is made. In that case a non-empty tip is shown as a
     * toast, and on API 23 and above listener is called with null arrays. Otherwise, on API 23 and
     * above the listener is stored as "grant_port", and the request is sent with requestCode.
     */
    public static boolean grant(CoreActivity main, String[] permissions, int requestCode,
                                String tip, GrantPort listener) {
        try {
            int index = isGranted(main, permissions);
            if (index == permissions.length) {
                return true;
            } else if (tip != null && ActivityCompat.shouldShowRequestPermissionRationale(
                    main, permissions[index]
            )) {
                if (tip.length() > 0) {
                    CommonUtil.toast(tip);
                }
                if (listener != null && Build.VERSION.SDK_INT >= 23) {
                    listener.onRequestPermissionsResult(requestCode, null, null);
                }
            } else {
                if (listener != null && Build.VERSION.SDK_INT >= 23) {
                    main.setShared("grant_port", listener);
                }
                ActivityCompat.requestPermissions(main, permissions, requestCode);
            }
        } catch (Exception e) {
            main.log.d("grant permission error", e);
        }
        return false;
    }
}
