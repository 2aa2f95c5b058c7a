/*
 * Starts a photo or video capture for a TaskActivity and reports the resulting file path as a
 * MSG_CAMERA front message. launch and record delete any old output file and install a ChatCamera
 * holding the expected path as the activity's TaskPort. They then open the camera, the system
 * video recorder or AuxiRecordPage with the REQUEST_CAMERA code. response clears the TaskPort and
 * posts the path if the file exists, optionally prefixed by an ext string when meta is on, or null
 * otherwise. cancel and any failure to open a recorder also post null.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.RecordActivity;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.view.AuxiRecordPage;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.File;

/**
 * 调用Camera引发的消息；
 * 期望结果：失败返回NULL，成功返回文件路径（可带ext前缀）。
 */
public class ChatCamera implements TaskPort {
    public static final String MSG_CAMERA = "camera";

    //-------------逻辑部件-------------//
    private TaskActivity main; // 类型转换了的主任务activity
    private String src;
    private boolean meta; // 录视频的时候，是否包含meta，默认true

    //-------------逻辑方法-------------//
    private ChatCamera(TaskActivity main, String src, boolean meta){
        this.main = main;
        this.src = src;
        this.meta = meta;
    }
    private ChatCamera(TaskActivity main, String src){
        this(main, src, true);
    }
    /** 拍照的容器，拍照后通过消息获取结果 */
    public static void launch(CoreActivity main, String src){
        // For any other activity type, nothing opens and no message is posted.
        if(!(main instanceof TaskActivity)){
            return;
        }
        TaskActivity task = (TaskActivity) main;
        File file = new File(src);
        // Deleting first ensures the existence check in response cannot mistake an old file for a
        // new capture.
        DataUtil.deleteFile(file, false);
        ChatCamera cc = new ChatCamera(task, src);
        // Registered before the camera opens, so the activity result can reach response.
        task.setTaskPort(cc);
        try{
            AppUtil.openCamera(main, CropTaskPort.REQUEST_CAMERA, src);
        }catch(Exception e){
            // On failure the port is removed and null is posted, so the code waiting for
            // MSG_CAMERA still gets an answer.
            CommonUtil.toast(R.string.error_opening);
            task.setTaskPort(null);
            main.baseLayout.postToFront(null, MSG_CAMERA);
        }
    }
    public static void launch(CoreActivity main){
        String src = AppUtil.getFilePath(main, main.getString(R.string.file_camera_take));
        launch(main, src);
    }

    //调用Camera进行视频录制
    private static void openRecord(Activity main, String src, int quality){
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri path = Uri.fromFile(new File(src));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, path);//存储路径
        // The caller's quality, 0 or 1, is passed directly as the MediaStore video quality.
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);//视频质量
        main.startActivityForResult(intent, CropTaskPort.REQUEST_CAMERA);
    }

    //调用AuxiRecordPage进行视频录制
    private static String openRecord(int quality, AjwxPort main, String src, JsonModal extra){
        // The quality here is the caller's value minus 2. Case 0 strips the extension ("/x/r.mp4"
        // becomes "/x/r") and deletes "/x/r.jpg". Case 1 switches to "/x/r.jpg" and deletes it.
        // Any other value keeps src unchanged.
        switch (quality){
            case 0: {
                int pos = src.lastIndexOf('.');
                src = src.substring(0, pos);
                DataUtil.deleteFile(new File(src + ".jpg"), false);
                break;
            }case 1: {
                int pos = src.lastIndexOf('.');
                src = src.substring(0, pos) + ".jpg";
                DataUtil.deleteFile(new File(src), false);
                break;
            }
        }
        // Opens AuxiRecordPage in RecordActivity with post_code REQUEST_CAMERA so that its result
        // reaches response. src is put between push and pop, so it is written under extra.
        JsonModal json = new JsonModal(false);
        json.put("key", AuxiRecordPage.class.getSimpleName());
        json.put("intent", RecordActivity.class.getSimpleName());
        json.put("fadeIn", true);
        json.put("fadeOut", true);
        json.put("post_code", CropTaskPort.REQUEST_CAMERA);
        json.push("extra", extra == null ? false : extra);
        json.put("src", src);
        json.pop();
        AjwxUtil.runAjwxTask(main, "open", json, null);
        return src;
    }

    /**
     * 录像的容器，录像后通过消息获取结果
     * @param quality 视频质量，大于1时使用AuxiRecordPage录制
     * @param meta 文件是否包含meta数据
     * @param limitation 传给录制页面的额外参数
     */
    public static void record(CoreActivity main, int quality, boolean meta, JsonModal limitation){
        if(!(main instanceof TaskActivity)){
            return;
        }
        TaskActivity task = (TaskActivity) main;

        String src = AppUtil.getFilePath(main, main.getString(R.string.file_camera_record));
        DataUtil.deleteFile(new File(src), false);
        ChatCamera cc = new ChatCamera(task, src, meta);
        task.setTaskPort(cc);

        // Values 0 and 1 use the system recorder, while 2 and 3 use AuxiRecordPage with modes 0
        // and 1.
        if(quality <= 1){
            try {
                openRecord(main, src, quality);
            }catch (Exception e){
                CommonUtil.toast(R.string.error_opening);
                task.setTaskPort(null);
                main.baseLayout.postToFront(null, MSG_CAMERA);
            }
        }else{
            try {
                AjwxPort page = main.baseLayout.getWebParent();
                String tmp = openRecord(quality - 2, page, src, limitation); // 从0开始
                // This is a reference comparison. openRecord returns a new string only when its
                // switch changed the path, that is in modes 0 and 1.
                if(tmp != src){
                    cc.src = tmp;
                }
            }catch (Exception e){
                CommonUtil.toast(R.string.error_opening);
                task.setTaskPort(null);
                main.baseLayout.postToFront(null, MSG_CAMERA);
            }
        }
    }
    /**
     * This overload defaults meta to false, while the shorter overloads default it to true.
     */
    public static void record(CoreActivity main, int quality, JsonModal limitation){
        record(main, quality, false, limitation);
    }
    public static void record(CoreActivity main, int quality, boolean meta){
        record(main, quality, meta, null);
    }
    public static void record(CoreActivity main, int quality){
        record(main, quality, true, null);
    }

    /**
     * 检测视频的时长，需要API=10
     * @param path 视频文件路径
     * @return 视频时长的毫秒数
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static int getDuration(String path){
        String time = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            retriever.setDataSource(path);
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }catch(Exception e){
            Logger.t("ChatCamera", "get duration error", e);
        }
        try { retriever.release(); } catch (java.io.IOException e) { Logger.t("ChatCamera", "release error", e); }
        // The duration is 0 when the metadata is missing or reading it failed.
        return LangUtil.isEmpty(time) ? 0 : Integer.parseInt(time);
    }

    /**
     * 检测视频的时长、方向，需要API=17
     * @param path 视频文件路径
     * @return 视频时长的毫秒数与旋转角度
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int[] getVideoMeta(String path){
        String time = null;
        String orientation = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            retriever.setDataSource(path);
            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The rotation key is read only from API 17 on; on older systems the rotation stays 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            }
        }catch(Exception e){
            Logger.t("ChatCamera", "get video meta error", e);
        }
        try { retriever.release(); } catch (java.io.IOException e) { Logger.t("ChatCamera", "release error", e); }
        // The array holds the duration in milliseconds and the rotation in degrees; either is 0
        // when missing.
        int[] result = new int[]{0, 0};
        if(LangUtil.hasLength(time)){
            result[0] = Integer.parseInt(time);
        }
        if(LangUtil.hasLength(orientation)){
            result[1] = Integer.parseInt(orientation);
        }
        return result;
    }

    //-------实现TaskPort接口-------//
    @Override
    public void cancel(){
        main.baseLayout.postToFront(null, MSG_CAMERA);
    }
    @Override
    public void response(int requestCode, int resultCode, Intent data) {
        // Cleared first, so no later activity result is routed to this instance.
        main.setTaskPort(null);
        String result = null;
        if (resultCode == Activity.RESULT_OK) {
            if(data != null){
                // A src returned by the recording page replaces the expected path.
                String src = data.getStringExtra("src");
                if(src != null){
                    this.src = src;
                    // With meta on and an ext present, the result is ext followed by the path, or
                    // null if the file is missing. In either case it is posted at once.
                    if(meta){
                        String ext = data.getStringExtra("ext");
                        if(ext != null){
                            if(new File(this.src).isFile()){
                                result = ext + this.src;
                            }
                            main.baseLayout.postToFront(result, MSG_CAMERA);
                            return;
                        }
                    }
                }
            }
            // Otherwise the path is posted only if the file exists; a non-OK result posts null.
            if(new File(this.src).isFile()){
                result = this.src;
            }
        }
        main.baseLayout.postToFront(result, MSG_CAMERA);
    }
}
