/*
 * Captures the screen as a PNG file and delivers it to an AjwxTask, either directly or after the
 * image editor. The JSON options are delay (3000 ms by default), edit and reuse. start either
 * reuses an existing capture file or starts a CameraCombiner, whose onImageAvailable callback
 * writes the file and continues with editImage. post later delivers the editor's output, or null.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;

import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.gallery.ImageEditor;
import com.elleno.util.AjwxTask;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 截取屏幕图片的任务类；
 * 数据格式：delay,edit,reuse，均可选；
 * 期望结果：截图（或编辑后图片）编码后的数据，可能为null
 */
public class CaptureTask implements CameraCombiner.Callback {
    private TaskActivity main;
    private AjwxTask task;
    private int delay;
    private boolean edit;
    private boolean reuse;
    public CaptureTask(TaskActivity main, JsonModal data, AjwxTask task){
        this.main = main;
        this.task = task;
        delay = data.optInt("delay", 3000);
        edit = data.optBoolean("edit", false);
        reuse = data.optBoolean("reuse", false);
    }

    private String encode(String path){
        byte[] bytes = DataUtil.readFrom(path);
        // Builds the text of a JavaScript object whose data is an Int8Array of the signed file
        // bytes. For example, the bytes {-1, 2} become "new Int8Array([-1, 2])". The mime is jpeg
        // when edit is on and png otherwise. The result is null when the file cannot be read.
        return bytes == null ? null : "{\"data\":new Int8Array(" + Arrays.toString(bytes) + ")" +
                ",\"mime\":'image/" + (edit ? "jpeg" : "png") + "'}";
    }

    private String getImage(){
        return AssistUtil.getWorkPath(main, "capture.png");
    }

    private void editImage(String path){
        if(edit){
            ImageEditor.launch(main, path);
        }else if(task != null){
            // Without edit, the encoded image goes straight to the task, and a null camera message
            // is then posted to the front.
            task.post(encode(path));
            main.baseLayout.postToFront(null, ChatCamera.MSG_CAMERA);
        }
    }

    @Override
    public void onResumed() {

    }

    @Override
    public boolean onImageAvailable(ByteBuffer buffer, int width, int height) {
        Bitmap bitmap = CameraCombiner.createBitmap(buffer, width, height);
        try {
            String dest = getImage();
            // The quality value 100 has no effect for PNG, which is lossless. A failure here is
            // only logged, and true is still returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(dest));
            editImage(dest);
        }catch(Exception e){
            main.log.d("capture screen error", e);
        }
        return true;
    }

    public void start(){
        // With reuse, an existing capture file skips the capture and its delay entirely.
        if(reuse){
            File image = new File(getImage());
            if(image.exists()){
                editImage(image.getAbsolutePath());
                return;
            }
        }
        new CameraCombiner(main, this, delay).startCapture();
    }

    public void post(String data){
        // A null result is passed on as null rather than encoded.
        if(data == null){
            task.post(null);
        }else{
            task.post(encode(data));
        }
    }
}
