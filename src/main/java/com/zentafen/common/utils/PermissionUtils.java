/*
 * Checks, requests and reports Android runtime permissions, and shows dialogs that lead the user
 * either to request again or to the app's settings page. On Android R and later, the legacy
 * external storage read and write permissions are skipped in hasPermissions and
 * requestPermissions, and hasPermissions answers the all-files-access settings action through
 * isExternalStorageManager. requestPermissions asks the system only for what is still missing;
 * grant results handed to onRequestPermissionsResult are split into granted and denied lists and
 * delivered to PermissionCallbacks. somePermissionPermanentlyDenied and showDialogGoToAppSettting
 * cover the case where asking again has no effect.
 */
package com.zentafen.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Android R(API 30)及以上不再申请
 * android.permission.READ_EXTERNAL_STORAGE,
 * android.permission.WRITE_EXTERNAL_STORAGE;
 * 改为判断 MANAGE_ALL_FILES_ACCESS_PERMISSION
 */
public class PermissionUtils {
    /**
     * Request code for the settings screen, letting the activity recognise the return in
     * onActivityResult.
     */
    public static final int GOTO_SEETING_CODE = 152;

    /** 跳转权限所在界面 */
    public static void goToAppSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI makes the details screen open for this app rather than a list.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, GOTO_SEETING_CODE);
    }

    /**
     * 是否有该权限
     */
    public static boolean hasPermissions(Context context, String... perms) {
        // Always return true for SDK < M, let the system deal with the permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String perm : perms) {
            // 在R上申请访问所有文件权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Skipped on R and later, so these never cause a false result there.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(perm)) {
                    continue;
                }

                // This settings action is not a runtime permission, so isExternalStorageManager
                // answers it and ends the loop at once without checking later entries.
                if (Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(perm)) {
                    return Environment.isExternalStorageManager();
                }
            }
            boolean hasPerm = (ContextCompat.checkSelfPermission(context, perm) ==
                    PackageManager.PERMISSION_GRANTED);
            // The first missing permission decides the result.
            if (!hasPerm) {
                return false;
            }
        }
        // An empty perms array also reaches here and counts as granted.
        return true;
    }

    /**
     * 获取权限结果回调
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults,
                                                  PermissionCallbacks mPermissionCallbacks) {

        // Relies on permissions and grantResults being parallel arrays of equal length;
        // requestCode is passed through without filtering.
        List<String> mGrantedPermissions = new ArrayList<>();
        List<String> mDeniedPermissions = new ArrayList<>();
        // Make a collection of granted and denied permissions from the request.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mGrantedPermissions.add(perm);

            } else {
                mDeniedPermissions.add(perm);
            }
        }
        // 运行权限全都赋权
        if (mDeniedPermissions.isEmpty()) {
            // Empty result arrays also land here, reporting an empty granted list.
            mPermissionCallbacks.onPermissionsAllGranted(requestCode,
                    mGrantedPermissions, true);
        }
        // Report denied permissions, if any.
        if (!mDeniedPermissions.isEmpty()) {
            // The two conditions are exclusive, so each call delivers exactly one callback.
            mPermissionCallbacks.onPermissionsDenied(requestCode, mDeniedPermissions);
        }
    }


    /**
     * Callback pair for onRequestPermissionsResult: all granted, or the list of denied
     * permissions.
     */
    public interface PermissionCallbacks {
        // 权限全部赋权成功的结果回调
        void onPermissionsAllGranted(int requestCode, List<String> perms, boolean isAllGranted);

        // 权限被拒绝回调 列出全部被拒绝的权限
        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /** 请求最终运行时权限 */
    public static void requestPermissions(Activity host, int requestCode,
                                          String[] permissions) {
        // When every permission is already granted or skipped, nothing is requested and no result
        // callback arrives.
        String[] permissionList;
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if ((Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                continue;

            }
            if (ContextCompat.checkSelfPermission(host, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                list.add(permission);
            }
        }
        permissionList = list.toArray(new String[0]);
        if (!list.isEmpty()) {
            ActivityCompat.requestPermissions(host, permissionList, requestCode);
        }
    }

    /** 判断权限是否已被永久拒绝 */
    public static boolean permissionPermanentlyDenied(Activity activity,
                                                      String deniedPermission) {
        // shouldShowRequestPermissionRationale is also false for a permission never requested, so
        // that case reads as permanently denied too.
        return !ActivityCompat.shouldShowRequestPermissionRationale(activity, deniedPermission) ;
    }

    /** 弹窗提示跳转到权限设置界面 */
    public static void showDialogGoToAppSettting(Activity activity) {
        // Not cancelable, so the user must choose: settings, or cancel, which finishes the
        // activity.
        new AlertDialog.Builder(activity)
                .setTitle("权限设置")
                .setMessage("应用缺乏必要的权限，是否前往手动授予该权限？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 去调取权限
                        goToAppSetting(activity);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭Actvity
                        activity.finish();
                    }
                }).setCancelable(false)
                .show();
    }

    /** 展示手机所需权限 */
    public static void showPermissionReason(int requestCode, Activity activity, String[] permission,
                                            String reason) {
        // One confirm button and not cancelable, so closing the dialog always goes on to
        // requestPermissions with the same request code.
        new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage(reason)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.requestPermissions(activity, requestCode, permission);

                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * True at the first permanently denied entry; an empty list gives false.
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity,
                                                          List<String> deniedPermissions) {
        for (String deniedPermission : deniedPermissions) {
            if (permissionPermanentlyDenied(activity, deniedPermission)) {
                return true;
            }
        }
        return false;
    }

}
