/*
 * Combines the video that a WebRTC capturer sends with content the user chooses to share in a
 * call: a reflected whiteboard view, a still picture, a screen capture or an MP4 recording. While
 * sharing is on, the class sits as the RtcUtil interceptor and drops camera frames, and its own
 * RGBA sources are turned into I420 frames by putContent and pushed to the capturer observer. A
 * long-press menu and onClick(dialog, which) start each mode, and stopSharing undoes them in a
 * fixed order. The first constructor makes a one-shot screen grabber that gives frames to a
 * Callback after a delay instead of a call.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiMeetingInfoView;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreMock;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerInterceptorV2;
import org.webrtc.CapturerObserver;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MP4Muxer;
import org.webrtc.VideoFrame;

public class CameraCombiner extends CapturerInterceptorV2
implements View.OnLongClickListener, View.OnClickListener,
DialogInterface.OnClickListener, MP4Muxer.Callback {
    /**
     * onImageAvailable gets each throttled RGBA capture and returns true to end the capture;
     * onResumed fires when the virtual display starts producing frames.
     */
    public interface Callback {
        boolean onImageAvailable(ByteBuffer rgba, int width, int height);
        void onResumed();
    }

    /**
     * Every shared picture and captured screen is letterboxed to this portrait size before it is
     * sent, unless it already has it.
     */
    private static final int FRAME_WIDTH = 720;
    private static final int FRAME_HEIGHT = 1280;
    /**
     * Lets the drawpad be switched on at most once per call through openDrawpad or status 1008,
     * until set again from outside.
     */
    private boolean needDrawpad = true;
    /**
     * 0 hides the quality menu item; changePlayLayer flips it between 1 and 2.
     */
    private int selectLayer;
    /**
     * Mirrors whether this object is installed as interceptor; while true, onVideoFrameCaptured
     * drops every camera frame.
     */
    private boolean ignore;
    private boolean isMulti;
    /**
     * Stays 0 for call use; the snapshot constructor forces it to at least 1, and that non-zero
     * value is what stops stopCapture and shareScreen from posting "share_screen".
     */
    private long shotDelay;
    /**
     * Time of the last accepted screen frame, used by the 67 ms throttle; Long.MAX_VALUE holds
     * back every frame until onResumed sets a start time.
     */
    private long lastTime;
    private CoreActivity main;
    private String meetingNum;
    private String meetingPwd;
    private String sid;
    private Callback callback;
    /**
     * 0 means nothing shared, 1 whiteboard, 2 screen, 3 picture; only the first share sets it, and
     * stopSharing puts it back to 0.
     */
    private int mode;
    private boolean notScale;

    public CameraCombiner(TaskActivity main, Callback callback, long delayTime) {
        this.main = main;
        this.callback = callback;
        // With a positive delay, lastTime starts at Long.MAX_VALUE so now - lastTime is negative
        // and every image is dropped until the display resumes; with zero or less, frames pass at
        // once.
        this.lastTime = delayTime > 0 ? Long.MAX_VALUE : 0;
        // Math.max keeps shotDelay non-zero here, for example a delay of 0 still gives 1.
        this.shotDelay = Math.max(1, delayTime);
    }

    public CameraCombiner(TalkBasePresenter presenter) {
        this.main = presenter.main;
        // The session id is the payload before its first '@', see getSid.
        this.sid = getSid(presenter.payload);
        getMeetingInfo(presenter);
        if(presenter instanceof  TalkMultiplePresenter) isMulti = true;
    }

    /**
     * Same work as the presenter constructor, for reusing one combiner with another presenter;
     * isMulti is only ever set to true here, never cleared.
     */
    public void setPresenter(TalkBasePresenter presenter) {
        this.main = presenter.main;
        this.sid = getSid(presenter.payload);
        getMeetingInfo(presenter);
        if(presenter instanceof  TalkMultiplePresenter) isMulti = true;
    }

    public void setSelectLayer(int selectLayer) {
        this.selectLayer = selectLayer;
    }

    public int getSelectLayer() {
        return selectLayer;
    }

    public void setNeedDrawpad(boolean needDrawpad) {
        this.needDrawpad = needDrawpad;
    }

    public boolean isNeedDrawpad() {
        return needDrawpad;
    }

    public void getMeetingInfo(TalkBasePresenter presenter) {
        JsonModal json = presenter.session;
        // Without a session nothing is read, so meetingNum stays null and the menu hides the
        // meeting, recording and quality items.
        if(json==null) return;
        if(presenter instanceof TalkMultiplePresenter) {
            // ofModal steps into "extras" and pop steps back out, so the shared session object is
            // left where it was.
            json.ofModal("extras");
            meetingNum = json.optString("otAccessCode");
            meetingPwd = json.optString("otPinCode");
            json.pop();
        }
    }

    @Override
    public VideoFrame onVideoFrameCaptured(VideoFrame frame) {
        // Returning null drops the camera frame, so while content is shared only frames pushed
        // through putContent reach the observer.
        return ignore ? null : frame;
    }

    private ImageReader imageReader;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    @Override
    public boolean onLongClick(final View view) {
        // While anything is shared, the menu has a single item at index 0, which onClick turns
        // into stopSharing.
        if(mode > 0) {
            String msg = (mode == 1 ? "关闭白板" : "结束共享");
            AssistUtil.buildDialog(main)
                    .setItems(new String[]{msg}, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            List<String> array = new ArrayList<String>();
            Collections.addAll(array, "打开白板", "共享屏幕", "共享图片");
            // Indices 3, 4 and 5 exist only for a meeting session, and 5 only when a quality layer
            // has been chosen, so the fixed indices in onClick line up with this list.
            if(meetingNum != null) {
                array.add(main.getString(R.string.talk_meeting_info));
                // The label follows whether muxers exist, matching case 4 of the dialog click.
                array.add(mp4Muxers == null ? "录制会议" : "结束录制");
                if (selectLayer != 0) {
                    array.add(selectLayer == 1 ? "极速画质" : "高清画质");
                }
            }
            AssistUtil.buildDialog(main)
                    .setItems(array.toArray(new String[0]), this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // A short tap opens the same menu as a long press.
        this.onLongClick(view);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the index of the item tapped in the list built by onLongClick.
        switch (which) {
            case 0:
                if(mode > 0) {
                    stopSharing();
                } else {
                    // The page behind is told before the drawpad opens.
                    main.baseLayout.postToBehind(null, "open_drawpad");
                    openDrawpad();
                }
                break;
            case 1:
                if(mode > 1) {
                    selectPicture();
                } else {
                    if(mode == 1) {
                        if (whiteboard != null) {
                            if (whiteboard.getVisibility() == View.INVISIBLE) {
                                whiteboard.setVisibility(View.VISIBLE);
                            } else {
                                whiteboard.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        startCapture();
                    }
                }
                break;
            case 2:
                selectPicture();
                break;
            case 3:
                showMeetingInfo();
                break;
            case 4:
                // Recording is on: each muxer is released, and the page behind gets the path that
                // was in use before it is cleared.
                if(mp4Muxers != null) {
                    for(MP4Muxer mp4Muxer : mp4Muxers) {
                        mp4Muxer.release();
                    }
                    mp4Muxers = null;
                    main.baseLayout.postToBehind(mRecordPath, "stop_record");
                    mRecordPath = null;
                } else {
                    // startRecord returns false when the mux setting wants screen video but no
                    // projection result exists yet, so system consent is asked with request code 2
                    // and recording begins in onResult.
                    if (!startRecord(null))
                        startCapture(2);
                }
                break;
            case 5:
                changePlayLayer();
                break;
        }
    }

    public void openDrawpad() {
        // Opens the drawpad and turns the outgoing video track off; in a multi-party call audio is
        // switched for this sid too.
        FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
        RtcUtil.switchVideoTrack(false);
        if (isMulti) RtcUtil.switchAudio(sid, 1);
        // The drawpad switch is sent once per needDrawpad cycle; status 1008 clears the same flag.
        if (needDrawpad) {
            needDrawpad = false;
            RtcUtil.switchDrawpad(sid, true);
        }
    }

    public void showMeetingInfo() {
        // The layout task gets the meeting number and pin and is told, through "key", to show
        // AuxiMeetingInfoView.
        JsonModal data = new JsonModal(false);
        data.put("num", meetingNum);
        data.put("pwd", meetingPwd);
        data.put("type", "$t");
        data.put("key", AuxiMeetingInfoView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }

    public void changePlayLayer() {
        // Any value other than 1, including 0, becomes 1, so the first change picks layer 1; the
        // new value goes out with status 2001.
        if (selectLayer == 1) selectLayer = 2;
        else selectLayer = 1;
        RtcUtil.callStatus(2001, String.valueOf(selectLayer));
    }

    /**
     * Size of a packed I420 frame with rounded-up chroma planes, for example 720*1280 gives 921600
     * luma bytes plus 2*360*640 = 1382400 in total.
     */
    public static int getYUVByteSize(int width, int height) {
        int bytesY = width * height;
        int offsetUV = ((width + 1) / 2) * ((height + 1) / 2);
        return bytesY + offsetUV * 2;
    }

    // RGBA to I420 with integer BT.601 weights; chroma comes from the top-left pixel of each 2x2 block
    public static void encodeYUV420P(byte[] rgba, int srs, ByteBuffer byY,
                                     ByteBuffer byU, ByteBuffer byV, int width, int height) {
        int off;
        int off_img;
        byte y, u, v;
        int r, g, b;
        // srs is the source row stride in bytes; 0 means tightly packed rows of width*4 bytes.
        int bytesPerRow = (srs == 0 ? width * 4 : srs);
        off_img = 0;
        // Only an even number of rows is converted, so a last odd row gets no luma written.
        for(int i = 0; i < (height & ~1); i++) {
            for(int j = 0; j < width; j++ ){
                // Each source pixel is four bytes in R, G, B, A order; the alpha byte is skipped.
                r = (rgba[off_img++] & 0xff);
                g = (rgba[off_img++] & 0xff);
                b = (rgba[off_img++] & 0xff);
                off_img += 1;
                // Luma weights sum to 100, so pure white (255,255,255) gives 100*255/100 = 255 and
                // black gives 0.
                y = (byte)((30 * r + 59 * g + 11 * b) / 100);
                byY.put(y);
            }
            // Skips any row padding past the pixel data, so the next row starts at its stride.
            off_img += bytesPerRow - width * 4;
        }
        off = 0;
        // off jumps two source rows at a time, one chroma row per 2x2 block row.
        for (int m = 0; m < height && m < (height & ~1); m += 2) {
            off_img = off;
            for ( int n = 0; n < width; n += 2) {
                r = (rgba[off_img++] & 0xff);
                g = (rgba[off_img++] & 0xff);
                b = (rgba[off_img++] & 0xff);
                // Skips this pixel's alpha and the whole next pixel, moving to the next even
                // column.
                off_img += 5;
                // The 12800 term is 128*100, centring chroma; for grey (128,128,128) U = (0*128 +
                // 12800)/100 = 128, and the same for V.
                u = (byte)( (-17*r - 33*g + 50*b + 12800) / 100 );
                v = (byte)( (50*r - 42*g - 8*b + 12800) / 100 );
                // V and U go to their own planes, each advancing one byte per 2x2 block.
                byV.put(v);
                byU.put(u);
            }
            off += bytesPerRow * 2;
        }
    }

    /**
     * Same conversion as encodeYUV420P, but the chroma is written after width*height luma bytes as
     * interleaved V then U pairs, the NV21 layout.
     */
    public static void encodeYUV420SP(byte[] rgba, int srs, byte[] yuv420sp, int width, int height) {
        int off_Y = 0, off_UV = width * height;
        byte y, u, v;
        int r, g, b;
        int off, off_img;
        int bytesPerRow = (srs == 0 ? width * 4 : srs);
        off_img = 0;
        for(int i = 0; i < (height & ~1); i++) {
            for(int j = 0; j < width; j++ ){
                r = (rgba[off_img++] & 0xff);
                g = (rgba[off_img++] & 0xff);
                b = (rgba[off_img++] & 0xff);
                off_img += 1;
                y = (byte)((30 * r + 59 * g + 11 * b) / 100);
                yuv420sp[off_Y++] = y;
            }
            off_img += bytesPerRow - width * 4;
        }
        off = 0;
        for (int m = 0; m < (height & ~1); m += 2) {
            off_img = off;
            for ( int n = 0; n < width; n += 2) {
                r = (rgba[off_img++] & 0xff);
                g = (rgba[off_img++] & 0xff);
                b = (rgba[off_img++] & 0xff);
                off_img += 5;
                u = (byte)( (-17*r - 33*g + 50*b + 12800) / 100 );
                v = (byte)( (50*r - 42*g - 8*b + 12800) / 100 );
                // V comes first in each pair, then U.
                yuv420sp[off_UV++] = v;
                yuv420sp[off_UV++] = u;
            }
            off += bytesPerRow * 2;
        }
    }

    public static void centerRect(Rect a, int w, int h) {
        // The rect must start at 0,0 so that right and bottom are the target size; the source is
        // first fitted to the target width.
        float scaled = ((float)a.right) / w;
        // If that would be too tall, fit the height instead and centre horizontally; for example a
        // 1920*1080 source into 720*1280 keeps scale 0.375, gets height 405 and an offset of 437,
        // giving 0,437,720,842.
        if(h * scaled > a.bottom) {
            scaled = ((float)a.bottom) / h;
            int tmp = a.right;
            a.right = (int)(scaled * w);
            a.offset((tmp - a.right) / 2, 0);
        } else {
            int tmp = a.bottom;
            a.bottom = (int)(scaled * h);
            a.offset(0, (tmp - a.bottom) / 2);
        }
    }

    public static Bitmap scaleBitmap(Bitmap b, int w, int h, int c, boolean reuse) {
        // With reuse and a matching size the input is returned as it is; in any other case the
        // input bitmap is recycled, so callers must not use it after this call.
        if(reuse && w == b.getWidth() && h == b.getHeight()) return b;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(c);
        Rect rect = new Rect(0, 0, w, h);
        // Fills the whole target with colour c, which shows as the letterbox bars around the
        // fitted image.
        canvas.drawRect(rect, paint);
        centerRect(rect, b.getWidth(), b.getHeight());
        canvas.drawBitmap(b, null, rect, paint);
        b.recycle();
        return bitmap;
    }

    /**
     * Like the bitmap version, but builds a temporary source bitmap from iw*ih RGBA pixels in the
     * buffer and frees it after drawing.
     */
    public static Bitmap scaleBitmap(ByteBuffer rgba, int iw, int ih, int w, int h, int c) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(c);
        Rect rect = new Rect(0, 0, w, h);
        canvas.drawRect(rect, paint);
        Bitmap b = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        // copyPixelsFromBuffer moves the buffer position forward by the bytes it reads.
        b.copyPixelsFromBuffer(rgba);
        centerRect(rect, b.getWidth(), b.getHeight());
        canvas.drawBitmap(b, null, rect, paint);
        b.recycle();
        return bitmap;
    }

    public static Bitmap createBitmap(ByteBuffer rgba, int iw, int ih) {
        Bitmap b = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(rgba);
        return b;
    }

    public static void putContent(CapturerObserver observer, ByteBuffer b, int srs, int w, int h) {
        // A new I420 buffer is allocated for every frame.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(w, h);
        // Reads b.array() from index 0, ignoring the buffer's position, so a position moved by
        // copyPixelsToBuffer does no harm.
        encodeYUV420P(b.array(), srs, buffer.getDataY(), buffer.getDataU(), buffer.getDataV(), w, h);
        // Timestamps come from the monotonic elapsed-realtime clock, in nanoseconds as VideoFrame
        // expects, with rotation 0.
        long captureTimeNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        VideoFrame frame = new VideoFrame(buffer, 0, captureTimeNs);
        observer.onFrameCaptured(frame);
        // The frame is released right after the hand-over, dropping this method's own reference.
        frame.release();
    }

    ///////////////////////////////// whiteboard ///////////////////////////////////////

    private View whiteboard;

    public void startWhiteboard() {
        // Only one whiteboard exists at a time; a second call does nothing until removeWhiteboard
        // clears it.
        if (whiteboard != null) return;
        try {
            // The whiteboard class is loaded and built by reflection, so a missing class or
            // constructor is only logged and no whiteboard appears.
            Class<?> clazz = Class.forName("com.elleno.talk.whiteboard.view.WhiteBoardCell");
            Constructor<?> c = clazz.getDeclaredConstructor(Context.class, int[].class, AuxiPost.class);
            int width = WebCoreMock.getGlobalSize(225);
            int height = WebCoreMock.getGlobalSize(40);
            int bottom = WebCoreMock.getGlobalSize(18);
            int leftRight = WebCoreMock.getGlobalSize(15);
            // The first four entries are sizes scaled by WebCoreMock.getGlobalSize; the rest are
            // drawable ids in the order the constructor takes them.
            int[] cellRes = {width, height, bottom, leftRight,
                    R.drawable.whiteboard_mark_bg, R.drawable.whiteboard_pencil,
                    R.drawable.whiteboard_pencil_selected, R.drawable.whiteboard_marker,
                    R.drawable.whiteboard_marker_selected, R.drawable.whiteboard_eraser,
                    R.drawable.whiteboard_eraser_selected, R.drawable.whiteboard_clear_all,
                    R.drawable.whiteboard_blue, R.drawable.whiteboard_yellow,
                    R.drawable.whiteboard_black, R.drawable.whiteboard_blue,
                    R.drawable.whiteboard_red, R.drawable.whiteboard_colorselect_back
            };
            AuxiPost post = new AuxiPost() {
                @Override
                public void onMessage(View view, String data, String target) {
                    // "created" marks whiteboard mode and starts intercepting camera frames;
                    // "changed" restarts the repeating 720*720 capture of the board.
                    if("created".equals(target)) {
                        mode = 1;
                        intercept(true);
                    } else if("changed".equals(target)) {
                        startOutput(720, 720);
                    }
                }
            };
            doNewWhiteboard((View)c.newInstance(main, cellRes, post));
        } catch (Exception ex) {
            main.log.d("start whiteboard error", ex);
        }
    }

    private void doNewWhiteboard(View v) {
        // With no base layout the view is dropped and whiteboard stays null.
        if(main.baseLayout != null) {
            this.whiteboard = v;
            this.callWhiteboard("setNotTranslucent", new Class<?>[]{boolean.class}, new Object[] {true});
            this.callWhiteboard("setBigPencilWidth", new Class<?>[]{int.class}, new Object[] {6});
            // The board is drawn at 720*720, the same size startOutput sends.
            this.callWhiteboard("setWhiteBoardSize", new Class<?>[]{int.class, int.class},
                    new Object[] {720, 720});

            FrameLayout core = (FrameLayout)main.baseLayout.getFrontPort();
            // The view is a square as wide as the shorter side, centred along the longer one; in a
            // 1080*1920 port it is 1080 square with a top margin of 420.
            int width = Math.min(core.getWidth(), core.getHeight());
            int height = width;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            if(core.getWidth() < core.getHeight()) {
                lp.topMargin = (core.getHeight() - height) / 2;
            } else {
                lp.leftMargin = (core.getWidth() - width) / 2;
            }
            core.addView(v, lp);
        }
    }

    private Object callWhiteboard(String name, Class<?>[] types, Object[] args) {
        try {
            // getDeclaredMethod only finds methods declared on the concrete class, and null types
            // means a no-argument method.
            Method m = this.whiteboard.getClass().getDeclaredMethod(name, types);
            return m.invoke(this.whiteboard, args);
        } catch (Exception ex) {
            main.log.d("call whiteboard error", ex);
            return null;
        }
    }

    private void removeWhiteboard() {
        if(whiteboard != null && main.baseLayout != null) {
            FrameLayout core = (FrameLayout) main.baseLayout.getFrontPort();
            // The view is taken out of the layout before its own cleanup method runs; whiteboard
            // is cleared last so later calls see no board.
            core.removeView(whiteboard);
            this.callWhiteboard("onDestory", null, null);
            whiteboard = null;
        }
    }
    ///////////////////////////////// record video ///////////////////////////////////////
    private ArrayList<MP4Muxer> mp4Muxers;
    /**
     * A preset output path; when empty, startRecord makes a timestamped one.
     */
    private String mRecordPath;
    /**
     * Start time of the most recent muxer start, used to reset the failure count.
     */
    private long mRecordTime;
    /**
     * Muxer errors since the count was last reset; more than three stop recording.
     */
    private int mRecordFail;
    
    // bit 0 muxes all tracks into one file, otherwise each enabled track gets its own file
    public static ArrayList<MP4Muxer> createMP4Muxers(CoreActivity main, Intent data,
                              String path, int mux, MP4Muxer.Callback callback) {
        // Video size follows getFrameSize, so landscape records 1280*720 and portrait 720*1280.
        int[] frameSize = getFrameSize();
        int videoWidth = frameSize[0];
        int videoHeight = frameSize[1];
        ArrayList<MP4Muxer> list = new ArrayList<>();
        if((mux & 0x1) != 0) {
            MP4Muxer mp4Muxer = new MP4Muxer();
            list.add(mp4Muxer);
            // Screen video is added only when bit 1 is set and a projection result was given;
            // audio bits 2 and 3 are passed straight to setAudio as its two flags.
            if(data != null && (mux & 0x2) != 0) {
                mp4Muxer.setScreencast(main, data);
                mp4Muxer.setVideo(videoWidth, videoHeight, 15);
            }
            if((mux & 0xc) != 0) {
                mp4Muxer.setAudio(RtcUtil.getSampleRate(), RtcUtil.getChannelCount(),
                        (mux & 0x4) != 0, (mux & 0x8) != 0);
            }
            mp4Muxer.setCallback(callback);
            mp4Muxer.start(path);
        } else {
            // In split mode only the first muxer created gets the callback, so error and start
            // events are reported once; for example mux 0xE with data writes name_V.mp4,
            // name_R.mp4 and name_T.mp4, and only the _V muxer reports.
            boolean mark = (callback != null);
            if(data != null && (mux & 0x2) != 0) {
                MP4Muxer mp4Muxer = new MP4Muxer();
                list.add(mp4Muxer);
                mp4Muxer.setScreencast(main, data);
                mp4Muxer.setVideo(videoWidth, videoHeight, 15);
				if(mark) mp4Muxer.setCallback(callback);
                mark = false;
                mp4Muxer.start(path.replace(".mp4", "_V.mp4"));
            }
            if((mux & 0x4) != 0) {
                MP4Muxer mp4Muxer = new MP4Muxer();
                list.add(mp4Muxer);
                mp4Muxer.setAudio(RtcUtil.getSampleRate(), RtcUtil.getChannelCount(),true, false);
				if(mark) mp4Muxer.setCallback(callback);
                mark = false;
                mp4Muxer.start(path.replace(".mp4", "_R.mp4"));
            }
            if((mux & 0x8) != 0) {
                MP4Muxer mp4Muxer = new MP4Muxer();
                list.add(mp4Muxer);
                mp4Muxer.setAudio(RtcUtil.getSampleRate(), RtcUtil.getChannelCount(),false, true);
				if(mark) mp4Muxer.setCallback(callback);
                mark = false;
                mp4Muxer.start(path.replace(".mp4", "_T.mp4"));
            }
        }
        return list;
    }

    public void setRecordPath(String path) {
        mRecordPath = path;
    }

    public boolean isRecording() {
        // Recording is on exactly while the muxer list exists; release in onClick and stopCapture
        // sets it back to null.
        return mp4Muxers != null;
    }

    private boolean startRecord(Intent data) {
        // With no stored setting the value is -1, every bit set, so by default one file holds
        // screen video and both audio flags, and consent is needed first.
        int mux = main.getMainPref().getInt("mp4_mux", -1);
        // Proceeds when screen video is not wanted or the projection result is here; otherwise
        // returns false so the caller asks for consent.
        if((mux & 0x2) == 0 || data != null) {
            String path = mRecordPath;
            if(TextUtils.isEmpty(mRecordPath)) {
                String workPath = AssistUtil.getWorkPath(main, "VID");
                // The default name is the current local time as yyyyMMdd_HHmmss with .mp4 in the
                // "VID" work folder.
                String fmt = "%s/%tY%<tm%<td_%<tH%<tM%<tS.mp4";
                path = String.format(fmt, workPath, System.currentTimeMillis());
            }
            mp4Muxers = createMP4Muxers(main, data, path, mux, this);
            return true;
        }
        return false;
    }

    public void rollRecord() {
        // Each muxer rolls to a new file whose first 15 characters are the current yyyyMMdd_HHmmss
        // stamp, keeping the rest of the old name such as "_V.mp4"; the list must exist and each
        // file name must be at least 15 characters long.
        for(MP4Muxer mp4Muxer : mp4Muxers) {
            File file = mp4Muxer.getMuxFile();
            String fmt = "%tY%<tm%<td_%<tH%<tM%<tS";
            String name = String.format(fmt, System.currentTimeMillis());
            name = name + file.getName().substring(name.length());
            file = new File(file.getParentFile(), name);
            mp4Muxer.roll(file.getAbsolutePath());
        }
    }

    @Override
    public void onMuxStart() {
        long now = System.currentTimeMillis();
        // Failures reset only when more than 60 seconds passed between two starts, so quick
        // restart loops keep counting.
        if(now - mRecordTime > 60000) {
            mRecordFail = 0;
        }
        mRecordTime = now;
    }

    @Override
    public void onMuxStop() {

    }

    @Override
    public void onMuxError() {
        mRecordFail ++;
        // The fourth error since the last reset ends recording and the rest of the capture.
        if(mRecordFail > 3) {
            stopCapture();
            CommonUtil.toast("录制错误，已停止");
            main.baseLayout.postToBehind(null, "stop_record");
        } else {
            long presentation = 0;
            // The longest presentation time across all muxers decides whether there is enough
            // recorded to roll over.
            for(MP4Muxer mp4Muxer : mp4Muxers) {
                presentation = Math.max(mp4Muxer.getPresentationSecond(), presentation);
            }
            // With more than 2 seconds written, the files roll to new names and recording goes on;
            // shorter runs are stopped instead.
            if(presentation > 2) {
                rollRecord();
                CommonUtil.toast("录制错误，尝试恢复");
                main.baseLayout.postToBehind(null, "roll_record");
            } else {
                stopCapture();
                CommonUtil.toast("录制错误，已停止");
                main.baseLayout.postToBehind(null, "stop_record");
            }
        }
    }

    ///////////////////////////////// capture screen ///////////////////////////////////////

    private ByteBuffer lastData;
    private Runnable sentTask;
    private Bitmap lastPic;
    private ImageView picView;
    private boolean isContentStream;

    private static int[] getFrameSize() {
        int videoWidth = FRAME_WIDTH;
        int videoHeight = FRAME_HEIGHT;
        // The size is swapped only for the exact landscape constant; other orientations keep
        // portrait 720*1280.
        int orientation = CoreActivity.getActivity(-1).getRequestedOrientation();
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            videoWidth = FRAME_HEIGHT;
            videoHeight = FRAME_WIDTH;
        }
        return new int[]{videoWidth, videoHeight};
    }

    public void startCapture(final int req) {
        // Screen capture is offered only from API 23; older systems get a toast and nothing else.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            CommonUtil.toast("您的系统不支持录屏");
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent intent = projectionManager.createScreenCaptureIntent();
        // Shows the system consent screen; its result comes back through the port set below under
        // the same request code.
        main.startActivityForResult(intent, req);
        TaskPort tp = new CaptureService.TaskCallback(main){
            @Override
            public void response(int requestCode, int resultCode, Intent data) {
                // Results for other request codes are ignored, so a port for recording does not
                // catch a sharing result.
                if(requestCode == req) super.response(requestCode, resultCode, data);
            }

            @Override
            public void onResult(int resultCode, Intent data) {
                // Request 2 is recording; -1 is Activity.RESULT_OK, and any other result starts
                // recording without screen video.
                if(req == 2) {
                    startRecord(resultCode == -1 ? data : null);
                    main.baseLayout.postToBehind(null, "start_record");
                } else {
                    int[] frameSize = getFrameSize();
                    int videoWidth = frameSize[0];
                    int videoHeight = frameSize[1];
                    // In content-stream mode the consent result goes to RtcUtil with the fixed
                    // frame size, and no local projection or ImageReader is made.
                    if (isContentStream) {
                        if (data != null) {
                            data.putExtra("customSize", true);
                            data.putExtra("width", videoWidth);
                            data.putExtra("height", videoHeight);
                            RtcUtil.setScreencast(data);
                            shareScreen();
                            main.baseLayout.postToBehind(null, "content_stream");
                        }
                    } else {
                        try {
                            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                        } catch (Exception ex) {
                        }
                        // If getMediaProjection throws or returns null, screen sharing does not
                        // start.
                        if (mediaProjection != null) {
                            shareScreen();

                            int w = videoWidth, h = videoHeight;
                                // The virtual display is the frame size at the device density, so
                                // frames usually need no scaling in portrait.
                                captureScreen(w, h, (int) CoreActivity.DEVICE_DENSITY);
                        }
                    }
                }
            }
        };
        // The port goes to whichever activity type main is, so the result reaches this handler.
        if(main instanceof TalkActivity) {
            ((TalkActivity)main).setPort(tp);
        } else if(main instanceof TaskActivity) {
            ((TaskActivity)main).setTaskPort(tp);
        }
    }

    public void startCapture() {
        startCapture(false);
    }

    public void startCapture(boolean isContentStream) {
        // Stored for use in onResult and changeCapture; cleared again in stopCapture.
        this.isContentStream = isContentStream;
        startCapture(1);
    }

    private void copyRGBA(ByteBuffer rgba, int pixelStride,
                          int rowStride, int width, int height) {
        // lastData holds tightly packed RGBA and is reallocated only when the size changes, so
        // frames of the same size reuse one array.
        int total = width * height * 4;
        if(lastData == null || lastData.capacity() != total) {
            lastData = ByteBuffer.allocate(total);
        }
        int bytesPerRow = 4 * width;
        int doCopy;
        for(int i = 0; i < height; i++) {
            doCopy = i * bytesPerRow;
            // Each read takes rowStride bytes, which also uses up any row padding so the next read
            // starts at the next source row; total shrinks by one packed row each time so the last
            // read only fills the space that is left, for example 720*4 bytes.
            rgba.get(lastData.array(), doCopy, Math.min(total, rowStride));
            total -= bytesPerRow;
        }
    }

    private void captureScreen(final int width, final int height, int dpi) {
        main.log.d("screen " + width + "*" + height + "/" + dpi);
        // The handler uses the looper of the calling thread, and the image listener and display
        // callback below are bound to it, so frame copies and sends run one at a time on that
        // thread and lastData is never filled while a send reads it.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 1 carries a copied frame as {buffer, width, height}; message 2 puts the
                // camera interceptor in place and sends the app to the background once recording
                // of the screen starts.
                if(msg.what == 1) {
                    CapturerObserver observer = RtcUtil.getObserver();
                    if(observer != null) {
                        Object[] oa = (Object[])msg.obj;
                        ByteBuffer rgba;
                        rgba = (ByteBuffer)oa[0];
                        int iw = ((Number)oa[1]).intValue();
                        int ih = ((Number)oa[2]).intValue();
                        // Frames not already 720*1280 are letterboxed to it on black, for example
                        // a 1280*720 landscape frame gets a 405-pixel-high picture with 437-pixel
                        // bars.
                        if(notScale || (iw == FRAME_WIDTH && ih == FRAME_HEIGHT)) {
                        } else {
                            Bitmap bitmap = scaleBitmap(rgba, iw, ih, FRAME_WIDTH, FRAME_HEIGHT, Color.BLACK);
                            iw = bitmap.getWidth();
                            ih = bitmap.getHeight();
                            int total = bitmap.getByteCount();
                            if(rgba.capacity() >= total) {
                                // A fresh wrap of the same array starts at position 0, since
                                // copyPixelsFromBuffer in scaleBitmap moved the old buffer's
                                // position.
                                rgba = ByteBuffer.wrap(rgba.array());
                            } else {
                                rgba = ByteBuffer.allocate(total);
                            }
                            bitmap.copyPixelsToBuffer(rgba);
                            bitmap.recycle();
                        }
                        putContent(observer, rgba, 0, iw, ih);
                    } else if(callback != null) {
                        Object[] oa = (Object[])msg.obj;
                        ByteBuffer rgba;
                        rgba = (ByteBuffer)oa[0];
                        int iw = ((Number)oa[1]).intValue();
                        int ih = ((Number)oa[2]).intValue();
                        if(callback.onImageAvailable(rgba, iw, ih)) {
                            callback = null;
                            stopCapture();
                        }
                    }
                    return true;
                } else if(msg.what == 2) {
                    intercept(true);
                    main.moveTaskToBack(true);
                }
                return false;
            }
        });

        // Up to three images can be pending; acquireLatestImage below takes the newest and lets
        // older ones go.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);

        Surface surface = imageReader.getSurface();
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                try {
                    Image image = imageReader.acquireLatestImage();
                    if(image==null || image.getPlanes()==null
                            || image.getPlanes()[0].getBuffer()==null) return;
                    long now = System.currentTimeMillis();
                    // Frames closer than 67 ms apart are dropped, capping output near 15 per
                    // second, the rate the recorder uses.
                    if(now - lastTime < 67) {
                        image.close();
                        return;
                    }
                    lastTime = now;
                    Image.Plane[] planes = image.getPlanes();
                    ByteBuffer frame = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    copyRGBA(frame, pixelStride, rowStride, width, height);
                    // The image is closed right after copying so the reader can reuse its slot.
                    image.close();
                    Object[] oa = new Object[]{
                            ByteBuffer.wrap(lastData.array()), width, height
                    };
                    handler.sendMessage(handler.obtainMessage(1, oa));
                } catch (Exception ex) {
                    main.log.d("image reader error", ex);
                }
            }
        }, handler);
        // Android 14 refuses a virtual display to a projection without a registered callback.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
        // Auto-mirror makes the virtual display show the device's main screen into the reader's
        // surface.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen",
                width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface,
                new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        main.log.d("virtual display paused");
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                        main.log.d("virtual display resumed");
                        // In call mode the user gets a toast and message 2; in snapshot mode the
                        // callback is told instead.
                        if (callback == null) {
                            CommonUtil.toast("录屏已开始");
                            handler.sendEmptyMessage(2);
                        } else {
                            callback.onResumed();
                            // The first resume in delayed mode sets lastTime into the future, so
                            // with a 2000 ms delay the first frame passes about 2067 ms later.
                            if (lastTime == Long.MAX_VALUE) lastTime =
                                    shotDelay + System.currentTimeMillis();
                        }
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        main.log.d("virtual display stopped");
                    }
                }, handler);
    }

    private void stopCapture() {
        // Muxers are released first, so recording ends along with the screen source.
        if(mp4Muxers != null) {
            for(MP4Muxer mp4Muxer : mp4Muxers) {
                mp4Muxer.release();
            }
            mp4Muxers = null;
        }
        // Display, projection and reader are released together, keyed on the virtual display
        // alone, so a content-stream share that made none of them skips this.
        if(virtualDisplay != null) {
            virtualDisplay.release();
            mediaProjection.stop();
            imageReader.close();
            virtualDisplay = null;
            mediaProjection = null;
            imageReader = null;
        }
        if(isContentStream) {
            isContentStream = false;
        }
        lastData = null;
        // Only the call-mode combiner, where shotDelay stays 0, tells the page behind that screen
        // sharing ended.
        if(shotDelay == 0 && main.baseLayout != null) {
            main.baseLayout.postToBehind("0", "share_screen");
        }
        CaptureService.remove(main);
    }

    //////////////////////////////// share screen also picture ///////////////////////////////

    private void shareScreen() {
        // Screen mode is set only when nothing else is shared, so a screen started during a
        // whiteboard keeps mode 1.
        if(mode == 0) mode = 2;
        if(shotDelay == 0 && main.baseLayout != null) {
            main.baseLayout.postToBehind("1", "share_screen");
        }
    }

    public void selectPicture() {
        // Opens a picture chooser page; post gets the chosen path, and an empty or null path
        // shares nothing.
        AuxiTaskPage.open(main.baseLayout.getWebParent(),
                2, null, new AjwxTask() {
            @Override
            public void run() {

            }

            @Override
            public void post(Object result) {
                String path = (String)result;
                if(!TextUtils.isEmpty(path)) {
                    sharePicture(path);
                }
            }
        });
    }

    private void sharePicture(String path) {
        // Picture mode is set only when nothing else is shared.
        if(mode == 0) mode = 3;
        main.log.d("share picture: " + path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if(bitmap != null) {
            main.log.d("picture size: " + bitmap.getWidth() + "*" + bitmap.getHeight());
            // Letterboxed to 720*1280 on black; a picture that already has that size is kept as it
            // is.
            bitmap = scaleBitmap(bitmap, FRAME_WIDTH, FRAME_HEIGHT, Color.BLACK, true);
            // createPreview keeps this bitmap as lastPic, and it is recycled when the next preview
            // or removePreview replaces it.
            createPreview(bitmap);
            int iw = bitmap.getWidth();
            int ih = bitmap.getHeight();
            int total = bitmap.getByteCount();
            ByteBuffer buffer = ByteBuffer.allocate(total);
            bitmap.copyPixelsToBuffer(buffer);
            // Camera frames are held back before the picture starts repeating every 500 ms.
            intercept(true);
            startOutput(buffer, iw, ih);
        }
    }

    private void createPreview(Bitmap pic) {
        // Without a base layout there is nowhere to show the preview, so the bitmap is recycled at
        // once.
        if(main.baseLayout == null) {
            pic.recycle();
        } else if(picView != null) {
            // An existing preview only swaps its bitmap, recycling the one it showed before.
            picView.setImageBitmap(pic);
            if(lastPic != null) {
                lastPic.recycle();
            }
            lastPic = pic;
        } else {
            picView = new ImageView(main);
            // The tag true marks the large centred layout; each tap toggles it.
            picView.setTag(true);
            picView.setBackgroundColor(0xFFEBEBEB);
            picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrameLayout core = (FrameLayout)main.baseLayout.getFrontPort();
                    if(Boolean.TRUE.equals(v.getTag())) {
                        picView.setTag(false);
                        int w = core.getWidth();
                        int h = core.getHeight();
                        // The small view is a quarter of each side, placed near the right edge and
                        // pushed down by its own height plus twice the gap; in 1080*1920 that is
                        // 270*480 at left 777 and top 57+480+57 = 594.
                        int localX = (int)Math.floor(w * 0.72f);
                        int localY = (int)Math.floor(h * 0.03f);
                        int localW = (int)Math.floor(w * 0.25f);
                        int localH = (int)Math.floor(h * 0.25f);
                        localY = localY + localH + localY;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(localW, localH);
                        lp.leftMargin = localX;
                        lp.topMargin = localY;
                        v.setLayoutParams(lp);
                    } else {
                        picView.setTag(true);
                        // Back to the large square, centred the same way as the whiteboard.
                        int width = Math.min(core.getWidth(), core.getHeight());
                        int height = width;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                        if(core.getWidth() < core.getHeight()) {
                            lp.topMargin = (core.getHeight() - height) / 2;
                        } else {
                            lp.leftMargin = (core.getWidth() - width) / 2;
                        }
                        v.setLayoutParams(lp);
                    }
                }
            });
            picView.setImageBitmap(pic);
            if(lastPic != null) {
                lastPic.recycle();
            }
            lastPic = pic;
            FrameLayout core = (FrameLayout)main.baseLayout.getFrontPort();
            int width = Math.min(core.getWidth(), core.getHeight());
            int height = width;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            if(core.getWidth() < core.getHeight()) {
                lp.topMargin = (core.getHeight() - height) / 2;
            } else {
                lp.leftMargin = (core.getWidth() - width) / 2;
            }
            core.addView(picView, lp);
        }
    }

    private void removePreview() {
        // The view is taken out of the layout, and the kept bitmap is recycled whether or not a
        // view existed.
        if(picView != null && main.baseLayout != null) {
            FrameLayout core = (FrameLayout) main.baseLayout.getFrontPort();
            core.removeView(picView);
            picView = null;
        }
        if(lastPic != null) {
            lastPic.recycle();
            lastPic = null;
        }
    }

    private void startOutput(final ByteBuffer rgba, final int width, final int height) {
        // Any earlier repeating sender is cancelled so only one chain runs.
        stopOutput();
        sentTask = new Runnable() {
            @Override
            public void run() {
                CapturerObserver observer = RtcUtil.getObserver();
                if(observer != null) {
                    // The same RGBA array is converted and sent again on every tick.
                    putContent(observer, rgba,
                            0, width, height);
                    // The task posts itself again every 500 ms while it is still current;
                    // stopOutput clears sentTask so a running tick stops the chain, and a tick
                    // with no observer also ends it.
                    if(sentTask != null)
                        TaskDispatcher.post(sentTask, 500);
                }
            }
        };
        TaskDispatcher.post(sentTask);
    }

    private void startOutput(final int width, final int height) {
        stopOutput();
        sentTask = new Runnable() {
            @Override
            public void run() {
                CapturerObserver observer = RtcUtil.getObserver();
                // The board is captured again on each tick, so drawing shows up within half a
                // second.
                if(observer != null && whiteboard != null) {
                    Bitmap bitmap = (Bitmap)callWhiteboard("onCapture", null, null);
                    if(bitmap != null) {
                        // reuse false always makes a new bitmap on a light grey ground and
                        // recycles the captured one.
                        bitmap = scaleBitmap(bitmap, width, height, 0xFFEBEBEB, false);
                        int total = bitmap.getByteCount();
                        // Reuses the same lastData array as screen capture when the size matches,
                        // for example 720*720*4 = 2073600 bytes.
                        if(lastData == null || lastData.capacity() != total) {
                            lastData = ByteBuffer.allocate(total);
                        }
                        ByteBuffer buffer = ByteBuffer.wrap(lastData.array());
                        bitmap.copyPixelsToBuffer(buffer);
                        bitmap.recycle();
                        putContent(observer, buffer, 0, width, height);
                    }
                    if(sentTask != null)
                        TaskDispatcher.post(sentTask, 500);
                }
            }
        };
        TaskDispatcher.post(sentTask);
    }

    private void stopOutput() {
        if(sentTask != null) {
            // Removes a pending run and clears sentTask so a run already in progress does not post
            // again.
            TaskDispatcher.removeCallbacks(sentTask);
            sentTask = null;
        }
    }

    private void intercept(boolean open) {
        if(open) {
            // If any interceptor is already installed, this call changes nothing, ignore included.
            if (RtcUtil.getInterceptor() != null) return;
            RtcUtil.setInterceptor(this);
        } else {
            // Closing always clears the interceptor and sets ignore to false, so camera frames
            // flow again.
            RtcUtil.setInterceptor(null);
        }
        ignore = open;
    }

    public boolean onStatusOfOthers(int status, String payload) {
        // Returns whether the status code was handled here, so callers can try other handlers.
        boolean isFound = true;
        switch (status) {
            case 1008:
                // Status 1008 opens the drawpad once, like openDrawpad but without sending
                // switchDrawpad again.
                if (needDrawpad) {
                    needDrawpad = false;
                    FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
                    RtcUtil.switchVideoTrack(false);
                    if (isMulti) RtcUtil.switchAudio(sid, 1);
                }
                break;
            case 1009:
                FixUtil.closeDrawpad();
                break;
            default:
                isFound = false;
                break;
        }
        return isFound;
    }

    private String getSid(String payload) {
        // payload must not be null; for example "a1@b2" gives "a1", and a payload without '@' is
        // returned whole.
        int idx = payload.indexOf('@');
        return idx != -1 ? payload.substring(0, idx) : payload;
    }

    public int getMode() {
        return mode;
    }

    public void changeCapture() {
        // Only a content-stream screen share is passed to RtcUtil.changeCapture; other modes
        // ignore the call.
        if(mode == 2 && isContentStream) {
            RtcUtil.changeCapture();
        }
    }

    public void stopSharing() {
        // The interceptor goes first so camera frames resume, then the repeating sender, the
        // screen capture and recording, and last the whiteboard and preview views.
        mode = 0;
        intercept(false);
        stopOutput();
        stopCapture();
        removeWhiteboard();
        removePreview();
    }

    public void onDestroy() {
        // Ending the host ends any share, capture or recording still running.
        stopSharing();
    }
}
