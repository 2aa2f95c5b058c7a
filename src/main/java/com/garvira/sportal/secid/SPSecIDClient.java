/*
 * Sends SecID requests from this app to a service in another package over a bound Messenger, and
 * hands each reply to the caller's callback on the main thread. request() builds a task with a
 * fresh reqid, queues it in mPendingTasks and arms a 120-second timeout. If the service is
 * connected, the task is sent at once; otherwise a background thread binds, and onServiceConnected
 * sends every queued task that is not yet performing. Replies reach handleMessage, which matches
 * msg.arg1 to a queued reqid. A reply, a send failure or the timeout all end in
 * SecIDTask.onResult, which dequeues the task and cancels its timeout, so whichever comes first
 * reaches the callback.
 */
package com.garvira.sportal.secid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.sdk.LibSecIDSDKLite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SPSecIDClient implements Handler.Callback {
    
    /**
     * The request goes out with the reqid in arg1, and the service's reply must carry the response
     * code with the same reqid in arg1.
     */
    private static final int MSG_WHAT_SECID_REQUEST = 36030; 
    private static final int MSG_WHAT_SECID_REPONSE = 36031;
    
    private static SPSecIDClient _instance;
    
    private Context mContext;
    private Messenger mMsgSender;
    private AtomicBoolean mBinding = new AtomicBoolean(false);
    /**
     * incrementAndGet means the first reqid is 2; ids stay unique in the process until the int
     * wraps.
     */
    private AtomicInteger mReqidSeed = new AtomicInteger(1);
    /**
     * Synchronized because perform may run on any thread, while replies and timeouts run on the
     * main thread.
     */
    private List<SecIDTask> mPendingTasks = Collections.synchronizedList(new ArrayList<SecIDTask>());
    
    /**
     * Replies, timeouts and immediate failures all run here, so callbacks always fire on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), this);
    
    private Messenger mMsgReceiver = new Messenger(mHandler);
    private ServiceConnection        mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the sender makes the next perform() bind again; tasks already sent stay
            // queued until their timeout.
            mMsgSender = null;
            
            unbindSecIDService();
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Clearing the flag, storing the sender and then flushing the queue lets tasks queued
            // while binding go out now.
            mBinding.set(false);
            
            mMsgSender = new Messenger(service);
            
            performPendingTasks();
        }
    };
    
    public static void request(Context ctx, String reqcmd, Bundle reqdata, LibSecIDSDKLite.OnLibSecIDSDKCallback callback) {
        SPSecIDClient.instance().perform(ctx, reqcmd, reqdata, callback);
    }
    
    private static synchronized SPSecIDClient instance() {
        if (_instance == null) {
            _instance = new SPSecIDClient();
        }
        return _instance;
    }
    
    private SPSecIDClient() {
    }
    
    /**
     * The flag is set before bindService so that concurrent perform() calls don't start a second
     * bind.
     */
    private boolean bindSecIDService() {
        mBinding.set(true);
        
        Intent svr = new Intent("com.garvira.secid.messenger");
        svr.setComponent(new ComponentName("com.esg.id", "com.garvira.sportal.secid.SPSecIDService"));
        return mContext.bindService(svr, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unbindSecIDService() {
        mBinding.set(false);
        
        if (mContext != null && mConnection != null) {
            mContext.unbindService(mConnection);
        }
    }

    private void perform(Context ctx, String reqcmd, Bundle reqdata, LibSecIDSDKLite.OnLibSecIDSDKCallback callback) {
        SecIDTask task = new SecIDTask();
        task.reqid = mReqidSeed.incrementAndGet();
        task.callback = callback;
        task.performing = false;
        
        // A caller-supplied Bundle is changed in place: the command, request time and calling
        // package name are added to it.
        task.reqdata = reqdata == null ? new Bundle() : reqdata;
        task.reqdata.putString("secid_requset_cmd", reqcmd);
        task.reqdata.putLong("secid_request_time", System.currentTimeMillis());
        task.reqdata.putString("secid_requset_pkgname", ctx.getPackageName());
        
        // The task is queued and its timeout armed before sending, so a failure or a fast reply
        // finds it and cancels the timeout.
        mPendingTasks.add(task);
        mHandler.postDelayed(task, 120000);
        
        // Connected: send now. Binding in progress: the task waits for onServiceConnected.
        // Neither: start binding.
        if (mMsgSender != null) {
            performTask(task);
        } else if (! mBinding.get()) {
            // Only the application context is kept, since the singleton outlives any caller.
            mContext = ctx.getApplicationContext();
            new Thread() {
                @Override
                public void run() {
                    try {
                        _instance.bindSecIDService();
                        // Polls for at most about one second (10 × 100 ms), then clears mBinding
                        // whether or not the connection has arrived.
                        for (int i = 0; i < 10 && mMsgSender == null; i++) {
                            SPSystemUtil.sleepEx(100);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mBinding.set(false);
                }
            }.start();
        }
    }
    
    private void performTask(SecIDTask task) {
        Message req_msg = Message.obtain(null, MSG_WHAT_SECID_REQUEST, task.reqid, 0);
        req_msg.replyTo = mMsgReceiver;
        req_msg.obj = task.reqdata;
        // Marked performing before sending so performPendingTasks won't send it twice.
        task.performing = true;
        
        try {
            if (mMsgSender != null) {
                mMsgSender.send(req_msg);
            } else {
                // Posting the task runs its timeout path at once, reporting -1 to the callback.
                mHandler.post(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            // A send failure reports error code 1.
            task.onResult(1, "连接SecID失败", null);
        }
    }
    
    private void performPendingTasks() {
        // Iterates over a copy because performTask can call onResult, which removes from
        // mPendingTasks.
        for (SecIDTask task : new ArrayList<SecIDTask>(mPendingTasks)) {
            if (task.performing) {
                continue;
            }
            performTask(task);
        }
    }
    
    /**
     * Returns null when the task already ended, for example by timeout, so a late reply is
     * dropped.
     */
    private SecIDTask removeTaskByReqID(int reqid) {
        SecIDTask task;
        for (int i = 0; i < mPendingTasks.size(); i ++) {
            task = mPendingTasks.get(i);
            if (task.reqid != reqid) {
                continue;
            }
            mPendingTasks.remove(i);
            return task;
        }
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_WHAT_SECID_REPONSE) {
            SecIDTask task = removeTaskByReqID(msg.arg1);
            if (task != null) {
                Bundle rspdata = (Bundle) msg.obj;
                // The reply Bundle supplies secid_errcode and secid_errmsg and is also passed
                // whole to the callback.
                task.onResult(rspdata.getInt("secid_errcode"), rspdata.getString("secid_errmsg"), rspdata);
            }
            return true;
        }
        return false;
    }
    
    /**
     * A Runnable whose run() is the timeout, posted on mHandler for 120 s.
     */
    private class SecIDTask implements Runnable {
        public int reqid;
        public Bundle reqdata;
        public boolean performing;
        public LibSecIDSDKLite.OnLibSecIDSDKCallback callback;
        
        public void onResult(int rspcode, String errmsg, Bundle bundle) {
            mPendingTasks.remove(this);
            mHandler.removeCallbacks(this);
            
            if (callback != null) {
                callback.onLibSecIDSDKResponse(rspcode, errmsg, bundle);
            }
        }
        
        @Override
        public void run() {
            onResult(-1, "连接SecID超时", null);
        }
    }
}
