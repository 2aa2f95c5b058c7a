/*
 * Hosts a camera preview inside an AuxiLayout and drives it from text commands: onMessage turns a
 * digit from the "control" sender into a mode, control opens, captures, uploads, stops or flips
 * the camera, and submit reports each outcome to page script through a JavaScript callback.
 * Opening the camera picks a camera by facing, chooses picture and preview sizes near cameraSize,
 * and re-centres the SurfaceView to the chosen preview ratio. A capture writes the JPEG to output,
 * rotated by its EXIF orientation, and the take field links capture to upload. onCaptureEnd,
 * onUploadStart and onUploadEnd are called by name through the task helpers, so their names and
 * signatures must stay as they are.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.seek.biscuit.Biscuit;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.dm7.barcodescanner.core.ViewFinderView;

@TargetApi(15)
public class AuxiCameraView implements AuxiPort, AuxiPost, View.OnTouchListener,
        SurfaceHolder.Callback, Camera.PictureCallback, Comparator<Camera.Size> {
    private WebModal core;
    private CoreActivity main;
    private JsonModal cdnConfig;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    /**
     * Which facing getCameraId looks for; defaults to front and flips on mode 4.
     */
    private boolean front;
    /**
     * Surface fit mode for getSurfacePosition: 2 stretches to the view, 1 covers it and crops the
     * overflow, any other value fits inside it with bars.
     */
    private int scale;
    /**
     * Set when the camera is stopped on purpose (mode 3 or after a capture) so surfaceCreated does
     * not reopen it; mode 0 clears it.
     */
    private boolean stop;
    /**
     * Path of the final JPEG; onPictureTaken also uses output + ".tmp" as scratch.
     */
    private String output;
    /**
     * Capture state: 0 none, 1 a capture is running, 2 a picture has been saved and may be
     * uploaded.
     */
    private int take;

    private boolean isLandscape;
    /**
     * Wanted capture size in portrait terms (x is the short side), matched against camera sizes
     * that list the long side first.
     */
    private Point cameraSize;
    private Point displaySize;

    /**
     * Builds the view but does not open the camera; that happens in surfaceCreated once the
     * surface exists.
     */
    @Override
    public View onLoad(Object source, int width, int height, JsonModal setting) {
        core = new WebModal(source);
        main = core.getMain();
        AuxiLayout view = new AuxiLayout(main);
        view.setBackgroundColor(Color.BLACK);
        view.setAgency(this);
        view.setOnTouchListener(this);

        this.front = setting.optBoolean("front", true);
        this.scale = setting.optInt("scale");

        int expW = 0, expH = 0;
        DisplayMetrics dm = new DisplayMetrics();
        main.getWindowManager().getDefaultDisplay().
                getRealMetrics(dm);
        // Orientation comes from the real display size, so a 2340x1080 screen counts as landscape.
        isLandscape = dm.widthPixels > dm.heightPixels;
        JsonModal modal = setting.asModal("camera");
        // When a camera entry exists its width and height are read before pop; a 0 in either falls
        // through to the screen-based default.
        if (modal != null) {
            expW = setting.optInt("width");
            expH = setting.optInt("height");
            setting.pop();
        }
        // Default size uses the screen's short side: below 1080 it becomes 720x1280, otherwise
        // 1080x1920. A 1080x2340 portrait screen gives 1080x1920, and so does 2340x1080 landscape,
        // since x takes the short side either way.
        if (expW == 0 || expH == 0) {
            cameraSize = new Point(isLandscape ? dm.heightPixels : dm.widthPixels,
                    isLandscape ? dm.widthPixels : dm.heightPixels);
            if (cameraSize.x < 1080) {
                cameraSize.x = 720;
                cameraSize.y = 1280;
            } else {
                cameraSize.x = 1080;
                cameraSize.y = 1920;
            }
        } else {
            cameraSize = new Point(expW, expH);
        }
        displaySize = new Point(isLandscape ? cameraSize.y : cameraSize.x,
                isLandscape ? cameraSize.x : cameraSize.y);

        output = AppUtil.getFilePath(main, main.getString(R.string.file_camera_take));

        mSurfaceView = new SurfaceView(main);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.addCallback(this);
        // The first layout uses the requested size; setPreviewSize re-fits it once the real
        // preview size is known.
        FrameLayout.LayoutParams lp = getSurfacePosition(null, width, height, displaySize.x, displaySize.y);
        view.addView(mSurfaceView, lp);

        // An optional finder entry overlays a barcode-style viewfinder across the whole view, with
        // its offset scaled by core.
        modal = setting.asModal("finder");
        if (modal != null) {
            int offset = core.getScaledSize(setting.optInt("offset"));
            boolean square = setting.optBoolean("square", true);
            setting.pop();
            ViewFinderView vfv = new ViewFinderView(main);
            vfv.setViewFinderOffset(offset);
            vfv.setSquareViewFinder(square);
            view.addView(vfv, width, height);
        }

        // raw makes mode 2 return the local path instead of uploading; otherwise a cdn entry
        // becomes the upload configuration, and with neither cdnConfig stays null.
        if (setting.optBoolean("raw")) {
            this.cdnConfig = new JsonModal(false);
            this.cdnConfig.put("raw", true);
        } else if (setting.exist("cdn")) {
            this.cdnConfig = setting.optModal("cdn");
        }

        return view;
    }

    /**
     * Sizes the surface for content of ratio cw:ch in a width x height box and centres it with
     * margins; a passed-in lp is reset and reused. Example: box 1080x2000, content 1080x1920
     * (ratio 0.5625) gives a height-based width of floor(2000*0.5625)=1125. Cover mode (scale 1)
     * keeps width 1125 with leftMargin (1080-1125)/2 = -22, cropping the sides. Fit mode finds
     * 1125 too wide, so height becomes about 1080/0.5625 = 1920 with topMargin about 40.
     */
    private FrameLayout.LayoutParams getSurfacePosition(FrameLayout.LayoutParams lp, int width, int height, int cw, int ch) {
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
        } else {
            lp.leftMargin = 0;
            lp.topMargin = 0;
            lp.width = width;
            lp.height = height;
        }

        if (scale != 2) {
            float sc = (cw / (float) ch);
            if (scale == 1) {
                int sw = (int) Math.floor(height * sc);
                if (sw < width) {
                    sc = (1f / sc);
                    int sh = (int) Math.floor(width * sc);
                    lp.height = sh;
                } else {
                    lp.width = sw;
                }
                if (lp.width > width) {
                    lp.leftMargin = (width - lp.width) / 2;
                }
                if (lp.height > height) {
                    lp.topMargin = (height - lp.height) / 2;
                }
            } else {
                int sw = (int) Math.floor(height * sc);
                if (sw > width) {
                    sc = (1f / sc);
                    int sh = (int) Math.floor(width * sc);
                    lp.height = sh;
                } else {
                    lp.width = sw;
                }
                if (lp.width < width) {
                    lp.leftMargin = (width - lp.width) / 2;
                }
                if (lp.height < height) {
                    lp.topMargin = (height - lp.height) / 2;
                }
            }
            main.log.d(String.format(Locale.US, "surface: %d*%d", lp.width, lp.height), Logger.LEVEL_INFO);
        }

        return lp;
    }

    /**
     * Re-lays the surface only when the new ratio differs from the current one by 0.001 or more,
     * using the parent's actual size as the box.
     */
    private void fitSurfacePosition(int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
        float osc = lp.width / (float) lp.height;
        float nsc = width / (float) height;
        if (Math.abs(osc - nsc) < 0.001f) {
            return; // the ratio are same
        }

        View v = (View) mSurfaceView.getParent();
        lp = getSurfacePosition(lp, v.getWidth(), v.getHeight(), width, height);
        mSurfaceView.setLayoutParams(lp);
    }

    /**
     * Returning true consumes every touch on the camera layout, so nothing beneath receives it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true; //handled touch
    }

    /**
     * Returns the first camera whose facing matches front, or -1 when none does, which leaves
     * startCamera opening nothing.
     */
    private int getCameraId() {
        int c = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (this.front) {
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

    /**
     * Decides whether a candidate's ratio error beats the best so far. Errors within 0.0001 of
     * each other are a tie that yields useSame; otherwise a smaller error wins, and with useSame
     * an error under 0.005 also wins even if slightly worse. Callers pass true for a taller size
     * and false for an equal height, so taller sizes win when their ratio is close enough.
     */
    private boolean diffClose(float deltaRatio, float deltaRatioMin, boolean useSame) {
        if (Math.abs(deltaRatio - deltaRatioMin) < 0.0001f) {
            return useSame;
        } else {
            return deltaRatio < deltaRatioMin
                    || deltaRatio < 0.005f && useSame;
        }
    }

    /**
     * An exact match with width and height swapped returns at once, e.g. 1080x1920 matches a
     * 1920x1080 size. Otherwise the list is sorted by height in place and the tallest size no
     * higher than 1090 with the closest height/width ratio wins. Example: request 1080x2160 (ratio
     * 0.5) with 1280x720, 1440x720 and 1920x1080: 1280x720 starts with error 0.0625, 1440x720
     * replaces it with error 0, and 1920x1080 keeps 0.0625, so 1440x720 is returned. Null when
     * every size is taller than 1090.
     */
    private Camera.Size getCloselySize(int surfaceWidth, int surfaceHeight, List<Camera.Size> list) {
        for (Camera.Size max : list) {
            if (max.width == surfaceHeight && max.height == surfaceWidth) {
                return max;
            }
        }

        Collections.sort(list, this);
        int pre = 1090; // max preview
        Camera.Size max = null;
        float reqRatio = surfaceWidth / (float) surfaceHeight;
        float deltaRatioMin = Float.MAX_VALUE;

        for (Camera.Size s : list) {
            if (max == null) {
                if (s.height <= pre) {
                    max = s;
                    float curRatio = s.height / (float) s.width;
                    deltaRatioMin = Math.abs(reqRatio - curRatio);
                }
            } else if (s.height > max.height) {
                if (s.height <= pre) {
                    float curRatio = s.height / (float) s.width;
                    float deltaRatio = Math.abs(reqRatio - curRatio);
                    if (diffClose(deltaRatio, deltaRatioMin, true)) {
                        deltaRatioMin = deltaRatio;
                        max = s;
                    }
                }
            } else if (s.height == max.height) {
                float curRatio = s.height / (float) s.width;
                float deltaRatio = Math.abs(reqRatio - curRatio);
                if (diffClose(deltaRatio, deltaRatioMin, false)) {
                    deltaRatioMin = deltaRatio;
                    max = s;
                }
            }
        }
        return max;
    }

    /**
     * Applies the chosen preview size and re-fits the surface in screen orientation, so a
     * 1920x1080 preview on a portrait screen is fitted as 1080x1920. Portrait screens also rotate
     * the preview display by 90 degrees to stand the long-side-first frames upright.
     */
    private void setPreviewSize(Camera.Parameters parameters, int camera) {
        List<Camera.Size> list = parameters.getSupportedPreviewSizes();
        if (list != null && list.size() > 0) {
            Camera.Size s = getCloselySize(cameraSize.x, cameraSize.y, list);
            if (s != null) {
                parameters.setPreviewSize(s.width, s.height);
                main.log.d(String.format(Locale.US, "preview: %d*%d", s.width, s.height), Logger.LEVEL_INFO);
                fitSurfacePosition(isLandscape ? s.width : s.height, isLandscape ? s.height : s.width);
            }
        }

        if (!isLandscape)
            mCamera.setDisplayOrientation(90);
    }

    /**
     * Uses continuous video focus when the camera lists it; otherwise the current focus mode is
     * kept.
     */
    private void setFocusMode(Camera.Parameters parameters) {
        List<String> list = parameters.getSupportedFocusModes();
        if (list != null && list.size() > 0) {
            for (String mode : list) {
                if (mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same matcher as the preview and requests JPEG at quality 80. In portrait the
     * rotation is 270 for the front camera and 90 for the back; the Camera API may store this as
     * EXIF orientation rather than rotate pixels, which onPictureTaken then applies.
     */
    private void setPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> list = parameters.getSupportedPictureSizes();
        if (list != null && list.size() > 0) {
            Camera.Size s = getCloselySize(cameraSize.x, cameraSize.y, list);
            if (s != null) {
                parameters.setPictureSize(s.width, s.height);
                main.log.d(String.format(Locale.US, "picture: %d*%d", s.width, s.height), Logger.LEVEL_INFO);
            }
        }
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setJpegQuality(80);

        if (!isLandscape)
            parameters.setRotation(front ? 270 : 90);
    }

    /**
     * All settings go on one Parameters object applied by a single setParameters call; a failure
     * is logged and the preview still starts, though setPreviewSize has already re-fitted the
     * surface and set the display orientation.
     */
    private void configCamera(int camera) {
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            setFocusMode(parameters);
            setPictureSize(parameters);
            setPreviewSize(parameters, camera);

            parameters.setRecordingHint(true);
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }
            mCamera.setParameters(parameters);
        } catch (Exception ex) {
            main.log.d("config camera error", ex);
        }
    }

    /**
     * Any open camera is released first, which is how mode 4 switches facing. The preview display
     * must be attached before startPreview; if no camera matches, mCamera stays null and callers
     * report false.
     */
    private void startCamera() {
        if (mCamera != null) {
            stopCamera();
        }
        try {
            int c = getCameraId();
            if (c != -1) {
                mCamera = Camera.open(c);
                mCamera.setPreviewDisplay(mSurfaceHolder);
                configCamera(c);
                mCamera.startPreview();
            }
        } catch (Exception ex) {
            main.log.d("start camera error", ex);
        }
    }

    /**
     * Dropping take from 1 to 0 abandons an unfinished capture so a later request is not blocked;
     * a saved picture (2) stays available for upload.
     */
    private void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            if (take == 1) {
                take = 0;
            }
        }
    }

    /**
     * Only the JPEG callback is given, so onPictureTaken receives compressed bytes; take is set
     * first so control ignores repeat requests meanwhile.
     */
    private void takePicture() {
        take = 1;
        mCamera.takePicture(null, null, null, this);
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; a missing tag, an unreadable file or any
     * other value gives 0, meaning no rotation.
     */
    private int getExifOrientation(String path) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException ex) {
            main.log.d("cannot read exif", ex);
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
            }
        }
        return degree;
    }

    /**
     * Decodes, rotates and writes data to dst as JPEG at quality 95. Returns null once compress
     * has run and dst itself when decoding failed or an error was raised, so non-null means no
     * rotated file. Both bitmaps are recycled and the stream closed in every case.
     */
    private File rotatePicture(byte[] data, int rotate, File dst) {
        Bitmap b = null;
        Bitmap rb = null;
        FileOutputStream fo = null;
        try {
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b != null) {
                Matrix m = new Matrix();
                m.setRotate(rotate);
                rb = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

                fo = new FileOutputStream(dst);
                rb.compress(Bitmap.CompressFormat.JPEG, 95, fo);
                dst = null;
            }
        } catch (Exception e) {
            main.log.d("rotate picture error", e);
        }
        if (b != null) {
            b.recycle();
        }
        if (rb != null) {
            rb.recycle();
        }
        if (fo != null) {
            try {
                fo.close();
            } catch (Exception ex) {
                main.log.d("close error", ex);
            }
        }
        return dst;
    }

    /**
     * Bytes go to a temporary file first because ExifInterface here reads from a path. With no
     * rotation, or when rotation fails, the raw file is renamed to output; when rotation succeeds
     * output already holds the rotated copy and the temporary file is deleted.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        File dst = new File(output + ".tmp");
        DataUtil.copyTo(data, dst, false);
        int degree = getExifOrientation(dst.getAbsolutePath());
        main.log.d("exif orientation: " + degree, Logger.LEVEL_INFO);
        if (degree == 0 || rotatePicture(data, degree, new File(output)) != null) {
            dst.renameTo(new File(output));
        }
        if (dst.exists()) {
            dst.delete();
        }
        take = 2;
        TaskDispatcher.post(new TaskReflex(this, "onCaptureEnd"));
    }

    /**
     * Opens the camera only when none is open and no deliberate stop is in force, so a surface
     * recreated after mode 3 or a capture stays dark.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null && !stop) {
            startCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Releases the camera without setting stop, so the next surfaceCreated reopens it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    /**
     * Ascending height order for getCloselySize's scan.
     */
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return lhs.height - rhs.height;
    }

    /**
     * Calls the page function with the result's string form and the mode, e.g. submit(0, true)
     * evaluates _ot_camera_control_call(true,0).
     */
    private void submit(int mode, Object result) {
        String callback = "_ot_camera_control_call";
        String call = String.format("%s(%s,%d)", callback, result, mode);
        core.evalJavascript(call);
    }

    /**
     * Modes: 0 opens the camera and reports whether it opened; 1 starts a capture, reporting false
     * only with no camera, while a running capture is ignored and onCaptureEnd reports the result;
     * 2 uploads the saved picture or reports null if none; 3 stops on purpose; 4 flips facing and
     * reopens. Other values do nothing.
     */
    private void control(int mode) {
        switch (mode) {
            case 0: //start camera
                if (mCamera == null) {
                    stop = false;
                    startCamera();
                }
                submit(0, (mCamera != null));
                break;

            case 1: //take picture
                if (mCamera != null) {
                    if (take != 1) {
                        takePicture();
                    }
                } else {
                    submit(1, false);
                }
                break;

            case 2: //upload picture
                if (take == 2) {
                    // With raw the local path is returned directly; otherwise onUploadStart runs
                    // through TaskDispatcher and its result reaches onUploadEnd.
                    if (cdnConfig != null && cdnConfig.optBoolean("raw")) {
                        Object path = CdnUploadTask.readPath(main, output);
                        submit(2, path);
                    } else {
                        TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart", null, null, "onUploadEnd",
                            new Class[]{Object.class}));
                    }
                } else {
                    submit(2, null);
                }
                break;

            case 3: //stop camera
                if (mCamera != null) {
                    stop = true;
                    stopCamera();
                }
                submit(3, true);
                break;

            case 4: //switch front
                front = !front;
                startCamera();
                submit(4, (mCamera != null));
                break;
        }
    }

    /**
     * Compresses the saved JPEG with Biscuit, which writes the compressed file's path into
     * result[0], guesses the MIME type from its name and uploads it with cdnConfig. The
     * one-element array lines up with the single Object parameter declared for onUploadEnd; it
     * holds null when no picture exists.
     */
    public Object onUploadStart() {
        Object o = null;
        File dst = new File(output);
        if (dst.exists()) {
            String[] result = new String[1];
            Biscuit.with(main)
                    .path(output)
                    .build()
                    .syncCompress(result);
            File dst1 = new File(result[0]);
            main.log.d("compress [" + dst1.length() + "]: "+
                    dst1.getAbsolutePath(), Logger.LEVEL_INFO);
            String mime = URLConnection.guessContentTypeFromName(dst1.getName());
            o = CdnUploadTask.upload(main, dst1, mime, cdnConfig, 2);
        }
        return new Object[]{o};
    }

    public void onUploadEnd(Object result) {
        submit(2, result);
    }

    /**
     * Captures are one-shot: the camera is closed and stop set so it stays closed, then the page
     * learns whether output exists.
     */
    public void onCaptureEnd() {
        stop = true;
        stopCamera();
        submit(1, new File(output).exists());
    }

    /**
     * The first character minus '0' gives the mode, so "1" takes a picture; a non-digit such as
     * "a" gives 49, which control ignores.
     */
    @Override
    public void onMessage(View view, String message, String from) {
        if ("control".equals(from) && LangUtil.hasLength(message)) {
            int mode = message.charAt(0) - '0';
            control(mode);
        }
    }

}
