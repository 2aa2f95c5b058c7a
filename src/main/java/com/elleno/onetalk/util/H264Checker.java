package com.elleno.onetalk.util;

import android.os.SystemClock;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.webrtc.EncodedImage;
import org.webrtc.H264Test;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Runs one H.264 encode/decode self-test on its own thread. An instance with slaves encodes and
 * passes each encoded image to every slave's decoder. Results go to Callbacks and, for id 0 only,
 * to preferences and the server.
 */
public class H264Checker extends H264Test implements Runnable {

    private CoreActivity main;
    private Callbacks callbacks;

    private int id;
    private int width;
    private int height;
    private int seconds;

    private H264Checker[] slaves;
    private String tag;

    private String digest;
    private boolean encAbi;
    private boolean decAbi;
    private boolean finished;

    public H264Checker(CoreActivity main) {
        // Defaults are id 0, 240x320, 2 seconds, no callbacks and no slaves.
        this(main, null, 0, 240, 320, 2, null);
    }

    public H264Checker(CoreActivity main, Callbacks callbacks, int id, int width, int height, int seconds, H264Checker[] slaves) {
        this.main = main;
        this.callbacks = callbacks;

        this.id = id;
        this.width = width;
        this.height = height;
        this.seconds = seconds;
        this.slaves = slaves;

        this.tag = "h264-" + id;
    }

    public static void setAbility(CoreActivity main, boolean enc, boolean dec, String modules) {
        // Only a single flag is stored, and it is true only when both encoding and decoding work.
        boolean ability = (enc && dec);
        main.getMainEdit().putBoolean("h264_ability", ability)
            .putString("rtc_modules", modules).commit();
    }

    public static boolean hasAbility(CoreActivity main) {
        // A stored result is signalled by the key being present, not by its value.
        return main.getMainPref().contains("h264_ability");
    }

    /**
     * True only when a result is stored and both the combined flag and the module list equal the
     * new ones. In that case run() skips the server update.
     */
    public static boolean hasUpdated(CoreActivity main, boolean enc, boolean dec, String modules) {
        if (!hasAbility(main)) {
            return false;
        }
        boolean ability = (enc && dec);
        if (main.getMainPref().getBoolean("h264_ability", true) != ability) {
            return false;
        }
        String mods = main.getMainPref().getString("rtc_modules", null);
        return modules.equals(mods);
    }

    public static void setChecked(CoreActivity main, boolean enc, boolean dec) {
        // 1 means works and 2 means fails. The default 0 means never checked, so the first call
        // always writes.
        int encAbi = (enc ? 1 : 2);
        int decAbi = (dec ? 1 : 2);

        if ((main.getMainPref().getInt("h264_enc_abi", 0) != encAbi) ||
            (main.getMainPref().getInt("h264_dec_abi", 0) != decAbi)
        ) {
            main.getMainEdit().putInt("h264_enc_abi", encAbi)
                .putInt("h264_dec_abi", decAbi).commit();
        }
    }

    @Override
    public void run() {
        log("test start");
        // For example, 2 seconds gives 40. Zero or negative seconds count as 1, which gives 20.
        int frameRate = Math.max(1, this.seconds) * 20;
        this.start(this.width, this.height, frameRate);

        // Blocks until onResult() has run (it may run before this wait starts).
        synchronized(this) {
            try {
                while (!this.finished) this.wait();
            } catch (Exception ex) {
                this.log("wait error", ex);
            }
        }
        this.release();
        log("test close");

        // Nothing is reported once the activity is finishing.
        if (this.main.isFinishing()) {
            return;
        }
        if (this.callbacks != null) {
            JsonModal data = new JsonModal(false);
            data.put("id", this.id);
            data.put("digest", this.digest);
            data.put("h264EncoderTest", (this.encAbi ? 1 : 2));
            data.put("h264DecoderTest", (this.decAbi ? 1 : 2));
            this.callbacks.post(data);
        }
        // Only id 0 persists results and reports modules to the server. Other ids only post to
        // callbacks.
        if (this.id != 0) {
            return;
        }
        setChecked(this.main, this.encAbi, this.decAbi);

        String modules = RtcUtil.getAllModules(this.encAbi && this.decAbi);
        if (hasUpdated(this.main, this.encAbi, this.decAbi, modules)) {
            return;
        }

        CoreInfo info = (CoreInfo) this.main.getSetting();
        JsonModal json = new JsonModal(false);
        json.put("rtcModules", modules);
        NetReqBody body = new NetReqBody("PUT", json);

        // The ability is stored only on status 0. After a failure hasUpdated() stays false, so the
        // next run sends again.
        int status = this.main.getMainHttp().reqCode("dev.update", new Object[]{info.getAid()}, body, NetClient.AUXI_TEXT);
        if (status == 0) {
            setAbility(this.main, this.encAbi, this.decAbi, modules);
        }
        this.log("rtcModules update [" + status + "]: " + modules, Logger.LEVEL_WARN);
    }

    @Override
    public VideoFrame getFrame(int width, int height) {
        final JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        // The frame content is left blank. The timestamp is in nanoseconds from the monotonic
        // elapsedRealtime clock.
        final long timestamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        return new VideoFrame(buffer, 0, timestamp);
    }

    @Override
    public void onOutput(EncodedImage image) {
        if (this.slaves == null) {
            return;
        }
        // Only an instance with slaves forwards its output for delivery.
        this.deliverEncodedImage(image, 5);
    }

    @Override
    public void onDeliver(EncodedImage image) {
        if (this.slaves == null) {
            return;
        }
        for (H264Checker c : this.slaves) {
            c.decodeEncodedImage(image);
        }
    }

    @Override
    public void onResult(int enf, int eno, long ett, int def, int den, long dtt) {
        // A side counts as working if at least one frame went through it.
        this.encAbi = (eno > 0);
        this.decAbi = (den > 0);

        // Averages are total time divided by count, and 0 when the count is 0, so there is no
        // division by zero. For example, den 38 of def 40 gives 95%.
        String text = this.id + (this.isNoEncode() ?
                ": deliver" : (": encode/" + enf)) + "/" + eno + "/" + (eno > 0 ? (ett / eno) : 0);
        text += (", decode/" + def) + "/" + den + "/" + (den > 0 ? (dtt / den) : 0)
                + "/" + (den > 0 ? (int) (den * 100f / def) : 0) + "%";
        this.digest = text;

        // Wakes run() so it can release the test and report.
        synchronized(this) {
            this.finished = true;
            this.notify();
        }
    }

    @Override
    public void log(String msg) {
        Logger.t(this.tag, msg, Logger.LEVEL_INFO);
    }

    @Override
    public void log(String msg, Throwable err) {
        Logger.t(this.tag, msg, err);
    }

    /**
     * Collects one result per checker. When calls reach count, and on every later call, it posts
     * the whole list to the task.
     */
    public static class Callbacks {
        private int count;
        private int calls;
        private AjwxTask task;
        private ArrayList<Object> list;

        public Callbacks(AjwxTask task, int count) {
            this.task = task;
            this.count = count;
            this.list = new ArrayList<>();
        }

        /**
         * Synchronized so the counter and list stay consistent when checkers post concurrently.
         */
        synchronized public void post(Object result) {
            this.calls ++;
            this.list.add(result);
            if (this.calls >= this.count) {
                this.task.post(new JsonModal(this.list));
            }
        }
    }
}
