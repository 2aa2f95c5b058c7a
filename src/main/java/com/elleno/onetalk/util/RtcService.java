/*
 * Keeps a standing socket connection to the RTC server whose address is stored in preferences, so
 * call invitations, cancels and busy replies can pass while the app is in the background.
 * onStartCommand starts one worker thread in startWait. The worker may block until check(true)
 * wakes it, then loads the app, opens the client in startClient and runs onLoop as a 25-second
 * ping/pong heartbeat. The thread, the wait lock and the client are static, so the static check
 * and callBusy methods act on whatever the running service created. Clearing the client or
 * interrupting the thread ends the loop.
 */
package com.elleno.onetalk.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDelayed;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskLatch;

import java.util.concurrent.TimeUnit;

public class RtcService extends Service
{
    private static final String TAG = "RtcService";
    /**
     * Preference key for the RTC server URL; when it is absent startClient returns false and the
     * worker stops the service.
     */
    public static final String KEY_RTC_SERVER = "_rtc_server";

    /**
     * Worker started by startWait; while it is alive, further start commands only log and do not
     * start another worker.
     */
    private static Thread thread = null;
    /**
     * Set only while the worker is parked in startWait because an activity exists; check(true)
     * notifies on it to let the worker go on.
     */
    private static Object waitLock = null;
    private Handler handler;

    /**
     * Shared connection; once it is released and set to null, the heartbeat loop ends at its next
     * pass.
     */
    private static Socket client = null;
    /**
     * Pings sent since the last pong or attach; onLoop reconnects once this exceeds 10, i.e. on
     * the tick after 11 unanswered pings.
     */
    private int pongs;

    /**
     * Time and push payload of a busy signal passed in by callBusy through the start intent,
     * replayed once after the first attach.
     */
    private long busyTime;
    private String busyText;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.t(TAG, "rtc service create", Logger.LEVEL_INFO);
        // Created on the main thread, where onCreate runs, so the worker can post the loader and
        // the main-screen launch there.
        this.handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result = 0;
        // With a live worker the connection is already handled, and any busy extras in this intent
        // are not read.
        if (RtcService.thread != null && RtcService.thread.isAlive()) {
            Logger.t(TAG, "rtc service awake", Logger.LEVEL_INFO);
            result = super.onStartCommand(intent, flags, startId);
        } else {
            Logger.t(TAG, "rtc service start", Logger.LEVEL_INFO);
            if (intent != null) {
                // A busyTime of 0 means no pending busy signal.
                this.busyTime = intent.getLongExtra("busyTime", 0);
                this.busyText = intent.getStringExtra("busyPush");
            }
            startWait();
            result = super.onStartCommand(intent, flags, startId);
        }
        return result;
    }

    @Override
    public void onDestroy()
    {
        Logger.t(TAG, "rtc service destroy", Logger.LEVEL_INFO);
        // Releasing the client makes the loop condition fail; interrupting breaks the worker's
        // sleep or wait so it exits.
        if (RtcService.client != null) {
            RtcService.client.release();
            RtcService.client = null;
        }
        if (RtcService.thread != null) {
            RtcService.thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    private void startLoad()
    {
        // The loader must run on the main thread, so it is posted there while the worker waits on
        // the latch for at most 10 seconds.
        TaskLatch latch = new TaskLatch(new Runnable() {
            @Override
            public void run() {
                CoreActivity.APP_LOADER = "com.elleno.onetalk.util.AppLoader";
                CoreActivity.runLoader(getApplicationContext(), null);
            } }, 1);
        this.handler.post(latch);
        latch.await(10000, TimeUnit.MILLISECONDS);
    }

    private void startMain(final String extras, long delay)
    {
        // Launches the main screen with the call extras as a string after the given delay, on the
        // main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.t(TAG, "start main ...", Logger.LEVEL_INFO);
                AssistUtil.startMain(RtcService.this, extras);
            } }, delay);
    }

    private boolean startClient()
    {
        String rtc = CoreActivity.MAIN_PREF_OBJ.getString(KEY_RTC_SERVER, null);
        if (rtc == null) return false;

        IO.Options opts = new IO.Options();
        // Socket debug output is on only when the preference rtc_debugging equals 1.
        opts.debug = CoreActivity.MAIN_PREF_OBJ.getInt("rtc_debugging", 0) == 1;
        RtcService.client = IO.socket(rtc, opts);

        RtcService.client.on("connect", new Emitter.Listener() {
            public void call(Object... args) {
                Logger.t(TAG, "client connect", Logger.LEVEL_INFO);
                // Attaches this device to the server using the chat token as "a2:" plus token;
                // without a token no attach is sent.
                String aid = CoreActivity.MAIN_PREF_OBJ.getString("aid", null);
                String token = ChatHandler.checkToken();
                if (token != null) {
                    JsonModal slot = new JsonModal(false);
                    slot.put("qn", "a2:" + token);
                    slot.put("ueid", aid);
                    slot.put("ver", 2);
                    RtcService.client.emit("attach", slot);
                }
            } });
        RtcService.client.on("disconnect", new Emitter.Listener() {
            public void call(Object... args) {
                Logger.t(TAG, "client disconnect: " + args[0], Logger.LEVEL_INFO);
            } });
        RtcService.client.on("connect_error", new Emitter.Listener() {
            public void call(Object... args) {
                // Error events may arrive with no arguments, so the error is read only when one
                // exists.
                Object error = ((args == null || args.length <= 0) ? null : args[0]);
                Logger.t(TAG, "client error: " + error, Logger.LEVEL_INFO);
            } });
        RtcService.client.on("ping", new Emitter.Listener() {
            public void call(Object... args) {
                // Server pings are answered with a pong, and server pongs reset the
                // unanswered-ping counter used by onLoop.
                RtcService.client.emit("pong"); } });
        RtcService.client.on("pong", new Emitter.Listener() {
            public void call(Object... args) {
                RtcService.this.pongs = 0; } });

        RtcService.client.on("attachresp", new Emitter.Listener() {
            public void call(Object... args) {
                if (args != null && args.length > 0) {
                    JsonModal res = (JsonModal)args[0];
                    // Result 11 is handled as a refusal: the client is dropped and the worker
                    // interrupted, which ends the service loop.
                    if (res.optInt("result") == 11) {
                        Logger.t(TAG, "client refused", Logger.LEVEL_INFO);
                        RtcService.client.release();
                        RtcService.client = null;
                        if (RtcService.thread != null) RtcService.thread.interrupt();
                        return;
                    }
                }
                Logger.t(TAG, "client attach", Logger.LEVEL_INFO);
                RtcService.this.pongs = 0;
                // A busy signal stored before the client existed is now sent through callBusy,
                // which emits the cancel because a client exists. It is sent only if it is under
                // 30 seconds old and no activity is running; e.g. 20 s old gives d = 20000 <
                // 30000. It is cleared either way so it fires once.
                if (RtcService.this.busyTime != 0) {
                    long d = System.currentTimeMillis() - RtcService.this.busyTime;
                    if (d < 30000 && RtcService.this.busyText != null
                      && CoreActivity.getActivity(0) == null) { // not running
                        RtcService.callBusy(RtcService.this, RtcService.this.busyText);
                    }
                    RtcService.this.busyTime = 0;
                    RtcService.this.busyText = null;
                }
            } });

        RtcService.client.on("init", new Emitter.Listener() {
            public void call(Object... args) {
                Logger.t(TAG, args[0], Logger.LEVEL_INFO);
                // The invitation is wrapped as a ctype 2000 message with a fixed content text.
                // Only a handled result flagged talk opens the main screen, one second later,
                // after its _xg_ and talk keys are removed.
                JsonModal message = new JsonModal(false); // for XGEvent
                message.put("ctype", 2000);
                message.put("content", "通话邀请");
                message.push("extras", args[0]);
                message.pop();
                JsonModal extras = XGEvent.handleMessage(message, true);
                if (extras != null && extras.optBoolean("talk")) {
                    extras.remove("_xg_");
                    extras.remove("talk");
                    RtcService.this.startMain(extras.toString(), 1000);
                }
            } });
        RtcService.client.on("cancel", new Emitter.Listener() {
            public void call(Object... args) {
                // A server cancel and a server release both lead to ChatHandler.cancelGhost.
                ChatHandler.cancelGhost(); } });
        RtcService.client.on("release", new Emitter.Listener() {
            public void call(Object... args) {
                ChatHandler.cancelGhost(); } });

        RtcService.client.connect();
        return true;
    }

    private boolean onLoop() throws Exception
    {
        // Sleeps first, so the first check comes 25 seconds after connecting; an interrupt here
        // throws and ends the worker.
        Thread.sleep(25*1000);

        if (RtcService.client == null) return false;
        // Reconnects when disconnected or after too many unanswered pings, but only if AppUtil
        // reports a nonzero network status; with no network it waits for the next tick.
        if (!client.connected() || this.pongs > 10) {
            int ns = AppUtil.isNetworkAvailable(this);
            Logger.t(TAG, "network status: 0x" + Integer.toHexString(ns)
                    +" ("+this.pongs+")", Logger.LEVEL_INFO);
            if (ns != 0) {
                Logger.t(TAG, "client fail: " + this.pongs, Logger.LEVEL_INFO);
                RtcService.client.disconnect();
                RtcService.client.connect();
            }
        } else {
            // Connection looks healthy: one more outstanding ping, which a pong will reset.
            this.pongs++;
            RtcService.client.emit("ping");
        }
        return true;
    }

    private void startWait()
    {
        RtcService.thread = new Thread() {
            @Override
            public void run() {
                try {
                    // While an activity is open the worker blocks here until check(true) notifies
                    // it; an interrupt from check(false) or onDestroy throws instead and ends it.
                    if (CoreActivity.getActivity(0) != null) {
                        Logger.t(TAG, "rtc service wait", Logger.LEVEL_INFO);
                        waitLock = new Object();
                        synchronized (waitLock) { waitLock.wait(); }
                        waitLock = null;
                    }
                    // When the app is not parked, the loader must run and MQTT must exist;
                    // otherwise the service stops itself.
                    if (!CoreActivity.isParked()) {
                        startLoad();
                        if (!MqttUtil.isCreated()) { // stop service
                            RtcService.this.stopSelf();
                            return;
                        }
                        MqttUtil.check();
                    }
                    if (!startClient()) { // stop service
                        RtcService.this.stopSelf();
                        return;
                    }
                    // Runs until the client is cleared or onLoop returns false.
                    while (RtcService.client != null && onLoop()) { }
                    Logger.t(TAG, "rtc service stop", Logger.LEVEL_INFO);
                } catch (Exception ex) {
                    if (ex instanceof InterruptedException) ex = Logger.LEVEL_INFO;
                    Logger.t(TAG, "rtc service stop", ex);
                }
            } };
        RtcService.thread.start();
    }

    /**
     * play true wakes a parked worker if no client is open yet; play false drops the client and
     * interrupts the worker, ending the loop.
     */
    public static void check(boolean play)
    {
        if (play) {
            if (RtcService.client == null && RtcService.waitLock != null) {
                synchronized (RtcService.waitLock) { RtcService.waitLock.notify(); }
            }
        } else {
            if (RtcService.client != null) {
                RtcService.client.release();
                RtcService.client = null;
                Logger.t(TAG, "client disconnect", Logger.LEVEL_INFO);
            }
            if (RtcService.thread != null) RtcService.thread.interrupt();
        }
    }

    /**
     * Reconnects an existing but disconnected client; does nothing when there is no client.
     */
    public static void check()
    {
        if (RtcService.client != null) {
            if (!RtcService.client.connected()) RtcService.client.connect();
        }
    }

    /**
     * Without a client the busy push is handed over through a service start and replayed from
     * attachresp. With one, a cancel for the call's sid is sent instead.
     */
    public static void callBusy(Context context, String extras)
    {
        if (client == null) {
            try {
                Intent intent = new Intent(context, RtcService.class);
                intent.putExtra("busyTime", System.currentTimeMillis());
                intent.putExtra("busyPush", extras);
                context.startService(intent);
            } catch (Exception ex) {
                Logger.t(TAG, "start rtc service error", ex);
            }
            return;
        }
        JsonModal data = new JsonModal(extras);
        // Nothing is cancelled without an extras object or without a non-empty sid.
        if (data.asModal("extras") == null) return;

        final String sid = data.optString("sid");
        final String subsid = data.optString("subsid");
        data.pop();
        if (sid == null || sid.length() == 0) return;
        Logger.t(TAG, "cancel of busy: " + sid, Logger.LEVEL_WARN);

        // After 1.5 seconds the answer is counted with reason 23, and the same reason is sent in
        // the cancel; the client is read when the task runs, not when it is scheduled.
        TaskDispatcher.start(new TaskDelayed(1500) {
            @Override
            public void onAfter() {
                int reason = 23;
                StateReport.countTalkAnswer(sid, reason);

                JsonModal data = new JsonModal(false);
                if (subsid == null) {
                    data.put("sid", sid);
                } else {
                    data.put("sid", sid);
                    data.put("subsid", subsid);
                }
                data.put("reason", reason);
                client.emit("cancel", data);
            } });
    }
}
