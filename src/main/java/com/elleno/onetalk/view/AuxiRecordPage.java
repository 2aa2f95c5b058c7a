/*
 * Runs a full-screen camera page that either takes one JPEG photo or records a short MP4 clip,
 * then returns the saved path to the calling activity. onLoad picks photo-only, video-only or
 * switchable mode from the extension of the "src" path and sets up the surface, which opens the
 * camera once it exists. Taps on the start and stop buttons, long presses, finger release,
 * "orientation" and "activate" messages and the camera callbacks all act on one shared set of
 * flags (start, stop, take, mode, ext, captureRotation). Picture and recorder callbacks hand their
 * follow-up work back through TaskDispatcher.post(this), so run() re-enters onClick on the stop
 * button. The recorder must be stopped before the camera is released, and the camera must be
 * unlocked before each recording starts.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.RecordActivity;
import com.elleno.onetalk.gallery.ImageEditor;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class AuxiRecordPage
        implements AuxiPort, AuxiPost, View.OnClickListener, View.OnLongClickListener,
        View.OnTouchListener, SurfaceHolder.Callback, Camera.PictureCallback,
        Camera.AutoFocusCallback, MediaRecorder.OnErrorListener,
        CircleView.Callback, Runnable, Comparator<Camera.Size> {

    /**
     * Passed to mCircle.start each time a recording starts or restarts.
     */
    private static final int MAX_DURATION = 10000;

    public static final String EXT_MP4 = ".mp4";
    public static final String EXT_JPG = ".jpg";

    /**
     * Host activity; used for strings, logging, setResult and finish.
     */
    private CoreActivity main;
    /**
     * start is set once a shot or recording begins; stop marks the paused-video or retake state
     * (see onClick); isLandscape holds the display shape measured in onLoad.
     */
    private boolean front, start, stop, isLandscape;
    /** take: 0=ready, 1=taking, 2=taken **/
    private int take, mode, captureRotation;
    /**
     * ext is null when src already ends in .mp4 or .jpg; otherwise it holds the extension that is
     * appended to src for the output file.
     */
    private String src, ext;
    /**
     * Portrait-oriented screen size: x is the short side and y the long side, whatever the current
     * orientation.
     */
    private Point cameraSize;
    private WatermarkView mWatermark;
    private Camera mCamera;
    private MediaRecorder mediaRecorder;
    private SurfaceHolder mSurfaceHolder;
    private CircleView mCircle;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // Builds the view from the layout and wires every button to this object, so all clicks are
        // handled by onClick.
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_record_page);

        view.findViewById(R.id.cam_cancel).setOnClickListener(this);
        view.findViewById(R.id.cam_start).setOnClickListener(this);
        view.findViewById(R.id.cam_stop).setOnClickListener(this);
        view.findViewById(R.id.cam_edit).setOnClickListener(this);
        view.setAgency(this);

        mCircle = (CircleView) view.findViewById(R.id.cam_time);
        mCircle.setCallback(this);

        DisplayMetrics dm = new DisplayMetrics();
        Display displayer = main.getWindowManager().getDefaultDisplay();
        displayer.getRealMetrics(dm);
        // Real metrics include system bars, so the whole physical screen is compared here.
        isLandscape = dm.widthPixels > dm.heightPixels;
        cameraSize = new Point(isLandscape? dm.heightPixels : dm.widthPixels,
                isLandscape? dm.widthPixels: dm.heightPixels);

        src = data.optString("src");
        front = data.optBoolean("front");
        // A ".mp4" src fixes video mode with ext left null, and a ".jpg" src fixes photo mode.
        // Only an extension-less src gets the long-press and touch listeners that allow switching.
        if (src.endsWith(EXT_MP4)) mode = 2;
        else if (src.endsWith(EXT_JPG)) {
            mode = 1; //图像拍摄
            ((ImageView) view.findViewById(R.id.cam_start))
                    .setImageResource(R.drawable.cam_take_off);
        } else {
            mode = 1; //图像拍摄
            ext = EXT_JPG;
            ((ImageView) view.findViewById(R.id.cam_start))
                    .setImageResource(R.drawable.cam_take_off);

            View iv = view.findViewById(R.id.cam_start);
            iv.setOnLongClickListener(this); //允许切换拍摄模式
            iv.setOnTouchListener(this); //录像时可释放

            TextView tv = (TextView) view.findViewById(R.id.cam_tip);
            tv.setVisibility(View.VISIBLE);
            tv.setText(R.string.camera_switch);
        }

        SurfaceView surfaceView = (SurfaceView) view.findViewById(R.id.cam_surface);
        surfaceView.setOnClickListener(this);
        mSurfaceHolder = surfaceView.getHolder();
        // The camera opens in surfaceCreated, after this callback is registered, because
        // setPreviewDisplay needs a live surface.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.addCallback(this);

        if (main instanceof RecordActivity) {
            //启动传感器开始定向
            ((RecordActivity) main).startOrientation();
        }

        // The watermark view is inserted just above the surface view so it shows over the preview.
        JsonModal watermark = data.asModal("watermark");
        if (watermark != null) {
            mWatermark = new WatermarkView(main);
            mWatermark.setOptions(data); //加载水印
            view.addView(mWatermark, view.indexOfChild(surfaceView)+1);
            data.pop(); //移出参数水印
        }
        return view;
    }

    /**
     * Builds the "ext" extra as "progress,degrees". For example, back camera in portrait with
     * captureRotation 1 gives -90 + 90 = 0, and front camera in portrait with captureRotation 0
     * gives 0 - 90 = -90, which becomes 270.
     */
    private String getVideoMeta() {
        StringBuilder buf = new StringBuilder();
        if (mCircle != null) buf.append(mCircle.getProgress());
        else buf.append(0);

        // Quarter turns run in opposite directions for the front and back lens, and portrait adds
        // a fixed quarter-turn offset; configRecord uses the same formula.
        int degree = captureRotation * (front? 90: -90);
        degree += isLandscape? 0: (front? -90: 90);
        if (degree < 0) degree += 360;
        buf.append(",").append(degree);

        return buf.toString();
    }

    /**
     * Returns the output path as "src" and, in video mode, the timing and orientation metadata,
     * then closes the activity.
     */
    private void setResult() {
        if (ext != null) {
            Intent it = new Intent();
            it.putExtra("src", src + ext);
            if (mode == 2) it.putExtra("ext", getVideoMeta());
            main.setResult(Activity.RESULT_OK, it);
        } else {
            Intent it = new Intent();
            it.putExtra("src", src);
            if (mode == 2) it.putExtra("ext", getVideoMeta());
            main.setResult(Activity.RESULT_OK, it);
        }
        main.finish();
    }

    /**
     * Full output path: src plus ext when an extension was appended.
     */
    private String getResult() {
        if (ext != null) return (src + ext);
        else return src;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cam_cancel:
                main.finish();
                return;
            // A tap on the preview asks for a one-off autofocus; the result only reaches the log
            // in onAutoFocus.
            case R.id.cam_surface:
                if (mCamera != null) {
                    try {
                        mCamera.autoFocus(this);
                    } catch (Exception ex) {
                        main.log.d("auto focus error", ex);
                    }
                }
                return;
            case R.id.cam_edit:
                ImageEditor.launch(main, getResult());
                return;
            default:
                break;
        }
        // The stop button has three jobs: pausing or resuming video, retake after a photo, and
        // switching between the front and back lens before anything starts.
        if (v.getId() == R.id.cam_stop) {
            //我们使用stop来标识录像暂停/重录状态 ！！！
            if (start) {
                if (mode == 2) {
                    // Video-only page: stopping ends the file and shows OK; resuming calls
                    // startRecord again, which writes to the same output path.
                    if (ext == null) {
                        stop = !stop;
                        ((ImageView) v).setImageResource(stop ? R.drawable.cam_stop_on : R.drawable.cam_stop_off);
                        if (stop) {
                            mCircle.setMessage(main.getString(android.R.string.ok));
                            mCircle.stop();
                            stopRecord();
                        } else {
                            startRecord();
                            mCircle.start(MAX_DURATION);
                            mCircle.setMessage(null);
                        }
                    } else {
                        stop = !stop;
                        ((ImageView) v).setImageResource(stop ? R.drawable.cam_stop_on : R.drawable.cam_switch);
                        if (stop) {
                            mCircle.setMessage(main.getString(android.R.string.ok));
                            mCircle.stop();
                            stopRecord();
                        } else {
                            mCircle.setMessage(null);
                            if (captureRotation != 0) {
                                setViewRotation((ImageView) v, captureRotation);
                            }
                            //从视频录像模式，切换回拍照模式
                            ViewGroup group = (ViewGroup) v.getParent();
                            ((ImageView) group.findViewById(R.id.cam_start))
                                    .setImageResource(R.drawable.cam_take_off);
                            start = false; mode = 1; ext = EXT_JPG;
                        }
                    }
                } else if (take == 2) { //已经完成拍照后状态
                    stop = !stop;
                    ((ImageView) v).setImageResource(stop ? R.drawable.cam_stop_re : R.drawable.cam_switch);

                    ViewGroup group = (ViewGroup) v.getParent();
                    ((ImageView) group.findViewById(R.id.cam_start))
                            .setImageResource(stop? R.drawable.cam_take_on: R.drawable.cam_take_off);
                    ((ImageView) group.findViewById(R.id.cam_edit))
                            .setVisibility(stop? View.VISIBLE: View.INVISIBLE);
                    if (stop) {
                        stopCamera();
                    } else {
                        if (captureRotation != 0) {
                            setViewRotation((ImageView) v, captureRotation);
                        }
                        start = false; startCamera();
                    }
                }
            } else { //录像前切换状态
                front = !front;
                startCamera();
            }
            return;
        }
        if (v.getId() == R.id.cam_start) {
            // A second tap on start finishes. Video stops the recorder and returns the result, a
            // taken photo returns its path, and a photo still being captured (take 1) just closes
            // the page.
            if (start) { //正在录像中
                if (mode == 2) {
                    mCircle.stop();
                    stopRecord();
                    setResult();
                } else if (take == 2) { //拍照结束状态(take表示完成)
                    setResult();
                } else { //正在拍照中
                    main.finish();
                }
                return;
            }
            // With no camera open (none found or open failed), the tap does nothing and start
            // stays false.
            if (mCamera == null) {
                return; //相机未打开成功，不允许录像或拍照
            } //拍照 or 录像前

            start = true;
            ViewGroup group = (ViewGroup) v.getParent();
            ImageView iv = group.findViewById(R.id.cam_stop);

            // When rotated, the stop button is swapped for a fresh ImageView with the same id,
            // index and layout params, which drops the rotation that setViewRotation animated onto
            // the old view.
            if (captureRotation != 0) {
                int index = group.indexOfChild(iv);
                group.removeViewAt(index);

                ImageView n = new ImageView(main);
                n.setId(R.id.cam_stop);
                n.setImageResource(R.drawable.cam_switch);
                n.setOnClickListener(this);
                group.addView(n, index, iv.getLayoutParams());
                iv = n;
            }

            // Video path: the start icon is cleared, the stop button shows pause, and recording
            // and its timer begin together.
            if (mode == 2) { //录像前状态(重录激活)
                ((ImageView) v).setImageDrawable(null);
                iv.setImageResource(R.drawable.cam_stop_off);

                startRecord();
                mCircle.start(MAX_DURATION);
            } else { //拍照前状态
                takePicture();
            }
        }
    }

    /**
     * Toggles photo/video only before anything starts. Switching into video immediately runs
     * onClick on the same start button, so holding the button starts recording.
     */
    @Override //长按启用视频录像(前提未启动)
    public boolean onLongClick(View v) {
        if (!start) {
            if (mode == 2) {
                mode = 1;
                ext = EXT_JPG;
            } else {
                mode = 2;
                ext = EXT_MP4;
            }
            ((ImageView) v).setImageResource(mode == 2 ?
                    R.drawable.cam_start : R.drawable.cam_take_off);
            if (mode == 2) { //切换为视频录像，则启动录像
                onClick(v);
            }
        }
        return true;
    }

    /**
     * Returning false lets click and long-press handling still see the event. Lifting the finger
     * while recording in video mode and not paused goes through onStop, which posts run and so
     * presses the stop button.
     */
    @Override //松开时复位(视频录像情况下)
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (start && mode == 2 && !stop) onStop();
        }
        return false;
    }

    /**
     * Returns the index of the first camera facing the way the front flag asks, or -1 when there
     * is none.
     */
    private int getCameraId() {
        int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int c = -1;
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (front) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    c = i;
                    break;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    c = i;
                    break;
                }
            }
        }
        return c;
    }

    //判断两个比值的接近程度
    private boolean diffClose(float deltaRatio, float deltaRatioMin, boolean useSame) {
        if (Math.abs(deltaRatio - deltaRatioMin) < 0.0001f) { //误差极小(视为完全相同)
            return useSame; //选择同时，是否使用尺寸相同的resize?
        }
        if (deltaRatio < deltaRatioMin)
            return true; //比最小误差更小，则返回更新
        if (deltaRatio < 0.005f && useSame) {
            //使用尺寸相同的resize?是否适当放大分辨率(获取更清晰的图像)
            return true; //分辨率放大
        }
        return false;
    }

    //按高度升序排序后选取最接近的尺寸
    private Camera.Size getCloselySize(int surfaceWidth, int surfaceHeight, List<Camera.Size> list) {
        Collections.sort(list, this); //保证size.height 升序

        int pre = 1090;
        // Screen ratio is short/long, and camera sizes are compared as height/width, which is also
        // short/long for landscape sizes.
        float reqRatio = ((float) surfaceWidth) / surfaceHeight;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size max = null;
        for (Camera.Size s : list) {
            // The first size no taller than the cap becomes the starting best, whatever its ratio.
            if (max == null) {
                if (s.height > pre) continue;
                max = s;
                float curRatio = ((float) s.height) / s.width;
                deltaRatioMin = Math.abs(reqRatio - curRatio);
            }
            else if (s.height > max.height) {
                if (s.height > pre) continue;
                float curRatio = ((float) s.height) / s.width;
                float deltaRatio = Math.abs(reqRatio - curRatio);
                if (diffClose(deltaRatio, deltaRatioMin, true)) {
                    deltaRatioMin = deltaRatio;
                    max = s;
                }
            } else if (s.height == max.height) {
                float curRatio = ((float) s.height) / s.width;
                float deltaRatio = Math.abs(reqRatio - curRatio);
                if (diffClose(deltaRatio, deltaRatioMin, false)) {
                    deltaRatioMin = deltaRatio;
                    max = s;
                }
            }
        }
        // Null when every size is taller than 1090.
        return max; //返回最接近的
    }

    private void setPreviewSize(Camera.Parameters params, int cameraId) {
        List<Camera.Size> list = params.getSupportedPreviewSizes();
        if (list != null && list.size() > 0) { //设置适当的预览尺寸
            Camera.Size s = getCloselySize(cameraSize.x, cameraSize.y, list);
            if (s != null) { //选择合适的相机预览尺寸
                // A 720-high preview on the front camera is applied only when getProfile returns a
                // profile for it; otherwise the device keeps its default preview size.
                if (front && s.height == 720) {
                    if (getProfile(cameraId, 720) == null) {
                        //前置摄像头720预览尺寸缺少对应的CamcorderProfile时，
                        //不设置预览尺寸，让设备自行选择
                    } else {
                        params.setPreviewSize(s.width, s.height);
                        main.log.d(String.format(Locale.US, "preview: %d*%d", s.width, s.height), Logger.LEVEL_INFO);
                    }
                } else {
                    params.setPreviewSize(s.width, s.height);
                    main.log.d(String.format(Locale.US, "preview: %d*%d", s.width, s.height), Logger.LEVEL_INFO);
                }
            }
        }
        // In portrait the preview is turned a quarter turn so the landscape sensor image appears
        // upright.
        if (!isLandscape) {
            mCamera.setDisplayOrientation(90); //竖屏预览旋转90°
        }
    }

    /**
     * Continuous-video focus is set only when the camera lists it; otherwise the current focus
     * mode is left as is.
     */
    private void setFocusMode(Camera.Parameters params) {
        List<String> list = params.getSupportedFocusModes();
        if (list != null && list.size() > 0) {
            for (String m : list) {//无法指定，则不识别/设置
                if (m.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO); //录像获得焦点
                    break;
                }
            }
        }
    }

    /**
     * Chooses the saved picture size with the same screen-fit rule as the preview.
     */
    private void setPictureSize(Camera.Parameters params) {
        List<Camera.Size> list = params.getSupportedPictureSizes();
        if (list != null && list.size() > 0) { //设置适当的保存尺寸
            Camera.Size s = getCloselySize(cameraSize.x, cameraSize.y, list); //适屏
            if (s != null) { //设置保存尺寸
                params.setPictureSize(s.width, s.height);
                main.log.d(String.format(Locale.US, "picture: %d*%d", s.width, s.height), Logger.LEVEL_INFO);
            }
        }
        params.setPictureFormat(PixelFormat.JPEG); //其实为:ImageFormat.JPEG
        params.setJpegQuality(80); //设置JPEG图像质量(0,100)
        // In portrait the JPEG gets a rotation of 270 for the front camera and 90 for the back.
        // onPictureTaken checks the bounds of the returned data to see whether this was applied.
        if (!isLandscape) { //竖屏时设置图像旋转角度
            params.setRotation(front ? 270: 90);
        }
    }

    /**
     * All settings are collected on one Parameters object and applied once. Any failure is only
     * logged, so the camera stays open with its default settings.
     */
    private void configCamera(int cameraId) {
        try {
            Camera.Parameters params = mCamera.getParameters();
            setFocusMode(params); //设置对焦模式
            setPictureSize(params);
            setPreviewSize(params, cameraId);
            params.setRecordingHint(true); //录像提示
            if (params.isVideoStabilizationSupported())
                params.setVideoStabilization(true); //视频防抖
            mCamera.setParameters(params); //生效参数
        } catch (Exception ex) {
            main.log.d("config camera error", ex);
        }
    }

    /**
     * Any open camera is released before reopening. When no camera matches, mCamera stays null,
     * which blocks the start button.
     */
    private void startCamera() {
        if (mCamera != null) stopCamera();
        try {
            int c = getCameraId();
            if (c == -1) {
                return; //没有相机(不支持拍照)?
            }
            mCamera = Camera.open(c);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            configCamera(c);
            mCamera.startPreview();
        } catch (Exception ex) {
            main.log.d("start camera error", ex);
        }
    }

    /**
     * Releases the camera and clears the field, so later null checks treat it as closed.
     */
    private void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns null when the query throws or the camera reports no separate video sizes; hasQuality
     * treats null as supporting every size.
     */
    private List<Camera.Size> getSupportedVideoSizes() {
        List<Camera.Size> list = null;
        try {
            Camera.Parameters params = mCamera.getParameters();
            list = params.getSupportedVideoSizes();
        } catch (Exception ig) {}
        return list;
    }

    private boolean hasQuality(List<Camera.Size> list, int quality) {
        if (list == null) return true; //未提供视频尺寸列表，视为支持
        if (list.size() > 0) {
            for (Camera.Size x : list) {
                if (x.height == quality) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Picks a starting camcorder quality from the screen's short side. Under 480 it falls from
     * 720P to 480P to QVGA by listed video heights; under 720 it uses 480P when 720 is not listed;
     * otherwise it uses 720P.
     */
    private int getQuality() {
        if (cameraSize.x < 480) {
            List<Camera.Size> list = getSupportedVideoSizes();
            if (!hasQuality(list, 720)) {
                if (hasQuality(list, 480)) return CamcorderProfile.QUALITY_480P;
                else return CamcorderProfile.QUALITY_QVGA;
            }
        } else if (cameraSize.x < 720) {
            List<Camera.Size> list = getSupportedVideoSizes();
            if (!hasQuality(list, 720)) {
                return CamcorderProfile.QUALITY_480P;
            }
        }
        return CamcorderProfile.QUALITY_720P;
    }

    /**
     * Next lower quality tried by getProfile: 720P then 480P then QVGA, with 0 ending the search.
     */
    private int getQuality(int quality) {
        switch (quality) {
            case CamcorderProfile.QUALITY_720P:
                return CamcorderProfile.QUALITY_480P;
            case CamcorderProfile.QUALITY_480P:
                return CamcorderProfile.QUALITY_QVGA;
            default:
                return 0;
        }
    }

    /**
     * Returns null instead of throwing when the camera has no profile for that quality.
     */
    private CamcorderProfile getProfile(int cameraId, int quality) {
        try {
            return CamcorderProfile.get(cameraId, quality);
        } catch (Exception ignored) {} return null;
    }

    /**
     * Walks down from getQuality until CamcorderProfile returns a profile. Example: if 720P and
     * 480P fail but QVGA succeeds, QVGA is used; if QVGA fails too, the result is null.
     */
    private CamcorderProfile getProfile() {
        int c = getCameraId();
        int q = getQuality();
        while (true) {
            CamcorderProfile mProfile = getProfile(c, q);
            if (mProfile != null) return mProfile;
            q = getQuality(q); if (q == 0) break;
        }
        main.log.d("camcorder profile not found", Logger.LEVEL_WARN);
        return null; //表示没有合适的录像profile
    }

    /**
     * MediaRecorder needs this call order: camera and sources, then output format, then encoders,
     * then sizes, rates and the output file. Moving setOutputFormat breaks prepare.
     */
    private void configRecord() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        mediaRecorder.setOnErrorListener(this);
        mediaRecorder.setCamera(mCamera);
        mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

        //音视频来源与编码
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        CamcorderProfile mProfile = getProfile();
        // Without a profile only sources, encoders, orientation and file are set, and the recorder
        // uses its own defaults for size and rates.
        if (mProfile != null) {
            String fmt = "profile: %d*%d, video: %d/%d, audio: %d/%d";
            String msg = String.format(Locale.US, fmt, mProfile.videoFrameWidth, mProfile.videoFrameHeight,
                    mProfile.videoBitRate, mProfile.videoFrameRate, mProfile.audioBitRate, mProfile.audioChannels);
            main.log.d(msg, Logger.LEVEL_INFO);

            mediaRecorder.setAudioChannels(mProfile.audioChannels);
            mediaRecorder.setAudioSamplingRate(44100);

            mediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
            mediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);

            // Bit rates are capped: audio at 44100 and video at 2,000,000. A profile asking for
            // 12,000,000 video bits per second is recorded at 2,000,000.
            if (mProfile.audioBitRate > 44100) mediaRecorder.setAudioEncodingBitRate(44100);
            else mediaRecorder.setAudioEncodingBitRate(mProfile.audioBitRate);
            if (mProfile.videoBitRate > 2000000) mediaRecorder.setVideoEncodingBitRate(2000000);
            else mediaRecorder.setVideoEncodingBitRate(mProfile.videoBitRate);
        }

        int degree = captureRotation * (front? 90: -90);
        degree += isLandscape? 0: (front? -90: 90);
        if (degree < 0) degree += 360;
        mediaRecorder.setOrientationHint(degree);

        // Output goes to the same path that getResult returns.
        mediaRecorder.setOutputFile(ext != null? src + ext: src);
    }

    /**
     * The camera must be unlocked before MediaRecorder.setCamera can use it. A failure anywhere is
     * only logged, so the timer may run with no file being written.
     */
    private void startRecord() {
        try {
            mCamera.unlock(); //JNI
            configRecord();
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception ex) {
            main.log.d("start recorder error", ex);
        }
    }

    /**
     * stop throws when too little has been recorded; the timer angle is then reset. The recorder
     * is still reset and released either way, so a new one is built for each recording.
     */
    private void stopRecord() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception ig) {
                if (mCircle != null) mCircle.setAngle(0);
                main.log.d("stop recorder error", ig);
            }
            mediaRecorder.reset();
            mediaRecorder.setOnErrorListener(null);
            mediaRecorder.setOnInfoListener(null);
            mediaRecorder.setPreviewDisplay(null); //关闭预览
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * take moves to 1 here and to 2 in onPictureTaken; only the JPEG callback is registered.
     */
    private void takePicture() {
        take = 1; //taking状态
        try {
            mCamera.takePicture(null, null, null, this);
        } catch (Exception ex) {
            main.log.d("take picture error", ex);
        }
    }

    @Override //自动对焦结果
    public void onAutoFocus(boolean success, Camera camera) {
        main.log.d("camera auto focus: " + success, Logger.LEVEL_INFO);
    }

    /**
     * Returns null after the rotated JPEG (quality 95) is written, so the caller skips saving the
     * raw bytes. Returns dst unchanged when decoding or writing fails, so the caller then writes
     * the unrotated data as a fallback.
     */
    private File rotatePicture(byte[] data, int rotate, File dst) {
        Bitmap src = null, newB = null;
        FileOutputStream stream = null;
        try { //调整图像内容方向，并保存到dst
            src = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (src != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotate);
                newB = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                stream = new FileOutputStream(dst);
                newB.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                dst = null; //不再重复保存原始数据
            }
        } catch (Exception ex) {
            main.log.d("rotate picture error", ex);
        }
        // Both bitmaps are recycled and the stream closed whether or not the write succeeded.
        if (src != null) src.recycle();
        if (newB != null) newB.recycle();
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ig) {
                main.log.d("close error", ig);
            }
        } return dst;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Only the bounds are decoded first, to compare the JPEG's real size with the configured
        // picture size.
        String path = ext != null ? (src + ext) : src;
        File dst = new File(path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options); //采样
        Camera.Size s = camera.getParameters().getPictureSize(); //实际数据方向为默认0
        // Matching bounds in portrait mean the setRotation hint was not applied to the data, so
        // the portrait offset is added here. Example: back camera with captureRotation 0 gives 0 +
        // 90 = 90.
        if (s.width == options.outWidth && s.height == options.outHeight && !isLandscape) {
            int rotate = captureRotation * (front ? 90 : -90) + (front ? -90 : 90);
            dst = rotatePicture(data, rotate, dst); //按捕获方向调整内容
        } else if (captureRotation != 0) { //角度只需按捕获角度调整, 旋转后内容将按捕获角度显示
            int rotate = captureRotation * (front? 90: -90);
            dst = rotatePicture(data, rotate, dst);
        }
        if (dst != null) { //保存数据
            DataUtil.copyTo(data, dst, false);
        }

        // The watermark is drawn onto the file after it has been saved.
        if (mWatermark != null) mWatermark.drawToBitmap(path);

        take = 2; //taken状态(不再拍照了)
        // Posting run presses the stop button with take at 2, which shows retake and edit and
        // releases the camera.
        TaskDispatcher.post(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened only if none is open, so recreating the surface does not reopen it.
        if (mCamera == null) startCamera();
        if (mWatermark != null) mWatermark.updateContent();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recorder is stopped before the camera it records from is released, and both go
        // with the surface, so leaving the page never leaves it holding the camera or microphone.
        stopRecord(); //退出页面确保MediaRecorder关闭
        stopCamera();
        mCircle.stop(); //录像计时停止
    }

    @Override
    public void onError(MediaRecorder recorder, int what, int extra) {
        String msg = "recorder error: " + what + ", " + extra;
        main.log.d(msg, Logger.LEVEL_ERROR);
    }

    /**
     * Does nothing while paused or once baseLayout is null. Otherwise it posts run, which ends the
     * recording through the stop button.
     */
    @Override
    public void onStop() {
        if (main.baseLayout != null && !stop) { //有效且未暂停
            TaskDispatcher.post(this); //结束录像
        }
    }

    /**
     * Skipped if stop was set before the posted task ran, so a queued press cannot undo a pause.
     */
    @Override
    public void run() {
        if (!stop) {
            onClick(((ViewGroup) mCircle.getParent()).findViewById(R.id.cam_stop));
        }
    }

    /**
     * Orders sizes by height ascending, which getCloselySize depends on.
     */
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return lhs.height - rhs.height;
    }

    /**
     * Runs only when the camera is closed after a start, as in the retake state. It clears the
     * flags, turns a long-pressed video session back into photo mode, and restores the button
     * icons and rotation.
     */
    private void reset() {
        if (mCamera == null && start) {
            stop = false; start = false;
            if (ext != null && mode != 1) {
                mode = 1; ext = EXT_JPG;
            }
            ViewGroup group = (ViewGroup) mCircle.getParent();
            ImageView v = group.findViewById(R.id.cam_stop);
            v.setImageResource(R.drawable.cam_switch);
            if (captureRotation != 0) {
                setViewRotation(v, captureRotation);
            }
            ImageView v1 = group.findViewById(R.id.cam_start);
            v1.setImageResource((ext == null && mode == 2)?
                    R.drawable.cam_start : R.drawable.cam_take_off);
        }
    }

    /**
     * dir 3 animates to -90 instead of 270, so the icon takes the short way round; dir 2 gives
     * 180.
     */
    private void setViewRotation(ImageView iv, int dir) {
        iv.animate().rotation(dir == 3 ? -90 : (dir * 90));
    }

    /**
     * "activate" resets state. "orientation" carries a quarter-turn count that is ignored once a
     * shot or recording has started, so the saved orientation matches the one used at the start.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        /* 激活消息:重置状态 */
        if ("activate".equals(target)) {
            reset();
        } else if ("orientation".equals(target)) {
            if (!start) { //正在录像中，不允许调整
                int dir = Integer.parseInt(data); //0=0; 1=90; 2=180; 3=270
                // Landscape screens are already a quarter turn from the sensor's default, so each
                // value shifts down by one with wrap-around, for example 1 becomes 0 and 0 becomes
                // 3.
                if (isLandscape) { //[0,1,2,3] => [3,0,1,2]
                    if (dir == 0) dir = 3;
                    else dir -= 1;
                }
                if (dir != captureRotation) {
                    captureRotation = dir;
                    ViewGroup group = (ViewGroup) mCircle.getParent();
                    ImageView iv = group.findViewById(R.id.cam_stop);
                    setViewRotation(iv, dir);
                }
            }
        }
    }
}
