/*
 * Runs an avatar change for a web view task. The user picks a gallery image or takes a photo,
 * crops it to a square, and the result is uploaded and reported back to the task as a small JSON
 * array. launch registers this port with the CropActivity and opens the picker. response then
 * receives the activity results, chains the camera or gallery step into the crop request, and
 * finally schedules onResp for the upload. The step field tracks the phase among RUNNING, CROPPING
 * and SENDING, and src and dst are fixed temp file paths shared by every stage.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.CropActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.AccountUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.net.URLConnection;

public class CropTaskPort {
    public static final int REQUEST_GALLERY = 241;
    public static final int REQUEST_CAMERA = 242;
    public static final int REQUEST_CROP = 243;
    public static final int CROP_SIZE = 640;

    public static final int STEP_RUNNING = 1;
    public static final int STEP_CROPPING = 2;
    public static final int STEP_SENDING = 3;

    public static final int CODE_ERROR = -1;
    public static final int CODE_CROP_OK = 0;
    public static final int CODE_CROP_CANCEL = 1;
    public static final int CODE_CROP_ERROR = 2;

    private WebCoreView core;
    private AjwxTask task;
    private int type;
    private String src, dst;
    private int step;

    public CropTaskPort(WebCoreView core, JsonModal data, AjwxTask task) {
        // When the host activity is not a CropActivity the fields stay unset, so validate returns
        // false and the port is not used.
        if (!(core.main instanceof CropActivity)) return;
        this.core = core;
        this.task = task;
        // type 0 selects the gallery; any other value selects the camera, which also decides the
        // permission checked in validate.
        type = data.getInt("type");
    }

    public boolean validate() {
        if (core == null) return false;
        if (type == 0) {
            return GrantPermission.checkStorage(core.main, true);
        } else {
            return GrantPermission.checkCamera(core.main, true);
        }
    }

    public void launch() {
        src = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_take));
        dst = AppUtil.getFilePath(core.main, core.main.getString(R.string.file_camera_crop));
        // Files left by an earlier run are removed so that the later isFile checks only succeed on
        // fresh camera or crop output.
        DataUtil.deleteFile(new File(src), false);
        DataUtil.deleteFile(new File(dst), false);
        step = STEP_RUNNING;
        ((CropActivity)(core.main)).setCropTaskPort(this);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (type == 0) {
                        AppUtil.openGallery(core.main, REQUEST_GALLERY);
                    } else {
                        AppUtil.openCamera(core.main, REQUEST_CAMERA, src);
                    }
                } catch (Exception ex) {
                    ((CropActivity)(core.main)).setCropTaskPort(null);
                    // A failure while opening the picker unregisters the port and posts the
                    // crop-error code as "[2]".
                    task.post("[" + CODE_CROP_ERROR + "]");
                }
            }
        });
    }

    public boolean isRunning() {
        // A pending CROPPING step is consumed once: the first call after the crop screen opens
        // returns false and moves back to RUNNING. Later calls return true until the SENDING step,
        // after which this returns false.
        if (step == STEP_CROPPING) {
            step = STEP_RUNNING;
            return false;
        }
        return (step == STEP_RUNNING);
    }

    public void response(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GALLERY:
                if (resultCode != Activity.RESULT_OK) break;
                Uri uri = data.getData();
                String mediaPath = AppUtil.getMediaPath(core.main, uri);
                // The picked image is copied to src so the crop works on a local file; if the
                // media path can't be resolved or the copy fails, nothing further happens.
                if (mediaPath != null && DataUtil.copyFile(mediaPath, src)) {
                    BitmapFactory.Options options = AppUtil.decodeBitmapOptionsFromFile(src);
                    int size = Math.min(options.outWidth, options.outHeight);
                    // The crop output side is the shorter image side capped at CROP_SIZE: a
                    // 1920x1080 image gives min(1080, 640) = 640, and a 480x600 image gives 480.
                    size = Math.min(size, CROP_SIZE);
                    core.log.d("gallery: " + options.outWidth + "*"
                            + options.outHeight + ", " + options.outMimeType);
                    step = STEP_CROPPING;
                    AppUtil.openCrop(core.main, REQUEST_CROP, 1, 1, size, src, dst);
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode != Activity.RESULT_OK) break;
                // A missing src file means the camera wrote nothing, so no crop is started.
                if (!(new File(src).isFile())) break;
                BitmapFactory.Options options = AppUtil.decodeBitmapOptionsFromFile(src);
                int size = Math.min(options.outWidth, options.outHeight);
                size = Math.min(size, CROP_SIZE);
                core.log.d("camera: " + options.outWidth + "*"
                        + options.outHeight + ", " + options.outMimeType);
                step = STEP_CROPPING;
                AppUtil.openCrop(core.main, REQUEST_CROP, 1, 1, size, src, dst);
                break;
            case REQUEST_CROP:
                if (resultCode != Activity.RESULT_OK) break;
                // When both the external path and the public uri are set, the crop output is moved
                // into dst first, and only then is dst checked.
                if (AppUtil.externalPath != null && AppUtil.uriOfPublic != null) {
                    ExternalFileHelper.moveUri(core.main, dst);
                }
                if (!(new File(dst).isFile())) break;
                step = STEP_SENDING;
                ((CropActivity)(core.main)).setCropTaskPort(null);
                TaskDispatcher.push(new Runnable() {
                    @Override
                    public void run() {
                        onResp();
                    }
                });
                break;
        }
    }

    public void cancel() {
        task.post("[" + CODE_CROP_CANCEL + "]");
    }

    public void onResp() {
        BitmapFactory.Options options = AppUtil.decodeBitmapOptionsFromFile(dst);
        core.log.d("crop: " + options.outWidth + "*"
                + options.outHeight + ", " + options.outMimeType);
        core.corePort.toast("头像上传中...", 1, 0, 0, 0);
        String api = "user.avatar";
        NetReqBody mod = new NetReqBody("POST", new File(dst),
                URLConnection.guessContentTypeFromName(dst));
        // Sends the cropped file as the POST body to the user.avatar API; a null response leaves
        // the error code in place.
        JsonModal respMod = core.main.getMainHttp().reqModal(api, null, mod);
        int code = CODE_CROP_ERROR;
        String url = null;
        if (respMod != null) {
            core.log.d("avatar upload success");
            core.corePort.toast("头像更新中...", 1, 0, 0, 0);
            CoreInfo ci = (CoreInfo)(core.main.getSetting());
            JsonModal user = ci.getUserInfo();
            String[] array = AccountUtil.checkAvatar(core.main, ci.getUid(), user, 2);
            // Success needs a url in the second slot of the avatar check. The server's
            // avatarModified time is then stored in the user info and in the per-user preferences
            // as avatar_modified.
            if (array[1] != null) {
                long mtm = respMod.getLong("avatarModified");
                user.put("avatarType", 1);
                user.put("avatarModified", mtm);
                core.main.getUserEdit(ci.getUid()).putLong("avatar_modified", mtm).commit();
                code = CODE_CROP_OK;
                url = array[1];
            }
        }
        // With code 0 and url "u" this posts [0,"u"]; on failure url is still null, so the text
        // becomes [2,"null"].
        task.post("[" + code + ",\"" + url + "\"]");
    }
}
