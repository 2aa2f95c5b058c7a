/*
 * A background thread, ticking every 200 ms, runs the queued real-time-call work while RtcUtil
 * reports a binding for the loaded from key. When connected and nothing is pending, or 5 s after
 * the last createPeer, it drops all pending work and gathers statistics. Otherwise it runs one
 * queued command per tick, or posts creation of every waiting peer to the RtcUtil thread. When not
 * connected it calls RtcUtil.check instead. load must come before start, because the loop ends as
 * soon as from is no longer bound.
 */
package com.elleno.onetalk.util;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OneRTCStatsQueue implements Runnable {

    private static final String TAG = OneRTCStatsQueue.class.getSimpleName();

    /**
     * Key checked by RtcUtil.isBinding; run() sets it to null on exit.
     */
    private String from;
    private Thread mThread;
    /**
     * Time of the latest createPeer; 0 means no 5-second timeout is running.
     */
    private long lastMs;
    private RtcStats mStats;
    /**
     * Peers waiting to be created. Writers and the loop synchronize on the map itself.
     */
    private HashMap<String, JsonModal> createMap = new HashMap<>();
    private List<String> connectingList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * FIFO of commands with a "method" and optional "params", filled by addCommand and removePeer.
     */
    private List<JsonModal> commandList = Collections.synchronizedList(new ArrayList<JsonModal>());

    public void load(String from, RtcStats stats) {
        this.from = from;
        this.mStats = stats;
    }

    public RtcStats getStats() {
        return this.mStats;
    }

    /**
     * A thread is created only when none is recorded; run() clears mThread on exit, so the queue
     * can be started again.
     */
    public void start() {
        if (mThread == null) {
            mThread = TaskDispatcher.start(this, "OneRTC-Queue");
        }
    }

    public void close() {
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
    }

    public void addCommand(JsonModal data) {
        this.commandList.add(data);
    }

    private boolean isWorking() {
        return RtcUtil.isBinding(from);
    }

    @Override
    public void run() {
        Logger.t(TAG, String.format("OneRTC stats queue start(%s)", from), Logger.LEVEL_INFO);
        // Covers run() being called directly rather than through start().
        if (mThread == null) {
            mThread = Thread.currentThread();
        }
        while (!mThread.isInterrupted() && this.isWorking()) {
            if (RtcUtil.isConnected()) {
                // && binds tighter than ||, so the test reads: all three empty, or a timer set and
                // at least 5000 ms passed. For example, with createPeer at t=0 and the map still
                // pending at t=5000, the pending peers and commands are discarded.
                if (createMap.isEmpty() && connectingList.isEmpty() && commandList.isEmpty()
                        || lastMs > 0 && System.currentTimeMillis() - lastMs >= 5000) {
                    if (!createMap.isEmpty()) {
                        createMap.clear();
                    }
                    if (!connectingList.isEmpty()) {
                        connectingList.clear();
                    }
                    if (!commandList.isEmpty()) {
                        commandList.clear();
                    }
                    if (lastMs > 0) {
                        lastMs = 0;
                    }
                    if (this.mStats != null && this.mStats.isGatherInfo()) {
                        // 获取统计信息
                        RtcUtil.getAllStats(this.mStats);
                    }
                } else if (!commandList.isEmpty()) {
                    // Only one command runs per tick, so queued commands run at least 200 ms
                    // apart.
                    final JsonModal command = commandList.remove(0);
                    String method = command.optString("method");
                    if ("switchCamera".equals(method)) {
                        RtcUtil.switchVideoTrack();
                    } else if ("setupCamera".equals(method)) {
                        // asModal enters "params" so the following reads come from it, and pop()
                        // returns to the command.
                        if (command.asModal("params") != null) {
                            RtcUtil.startCam(
                                    command.optBoolean("video"), command.optInt("videoWidth"),
                                    command.optInt("videoHeight"), command.optInt("videoFps")
                            );
                            command.pop();
                        }
                    } else if ("stopCamera".equals(method)) {
                        RtcUtil.stopCam();
                    } else if ("removePeer".equals(method)) {
                        if (command.asModal("params") != null) {
                            final String peer = command.optString("peer");
                            RtcUtil.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     RtcUtil.removePeer(peer);
                                 }
                             });
                            command.pop();
                        }
                    }
                } else if (!createMap.isEmpty()) {
                    // Every waiting peer is moved to connectingList and posted at once. Creation
                    // runs on the RtcUtil thread, not this one.
                    synchronized (createMap) {
                        Iterator<String> iterator = createMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            final String peer = iterator.next();
                            final JsonModal data = createMap.get(peer);
                            connectingList.add(peer);
                            RtcUtil.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 在目标线程创建对等端
                                    RtcUtil.runPeerMessage(data.toGeneric());
                                }
                            });
                            iterator.remove();
                        }
                    }
                }
            } else {
                RtcUtil.check();
            }
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
                Logger.t(TAG, "thread run error", ex instanceof InterruptedException ? Logger.LEVEL_WARN : ex);
                if (ex instanceof InterruptedException) {
                    // sleep clears the interrupt flag; restore it so the loop ends
                    Thread.currentThread().interrupt();
                }
            }
        }
        Logger.t(TAG, String.format("OneRTC stats queue end(%s)", this.from), Logger.LEVEL_INFO);
        // Clearing from also makes isWorking false for any later loop, until load is called again.
        this.mThread = null;
        this.from = null;
        this.mStats = null;
    }

    /**
     * The first data for a peer wins, and later calls for the same peer are ignored. Each new peer
     * restarts the 5-second timeout.
     */
    public void createPeer(String peer, JsonModal data) {
        if (!this.createMap.containsKey(peer)) {
            synchronized (this.createMap) {
                lastMs = System.currentTimeMillis();
                this.createMap.put(peer, data);
            }
        }
    }

    /**
     * Always forgets the peer as connecting. With isRemove it also cancels any pending creation
     * and queues a removePeer command, which the loop runs on the RtcUtil thread.
     */
    public void removePeer(String peer, boolean isRemove) {
        if (this.connectingList.contains(peer)) {
            connectingList.remove(peer);
        }
        if (isRemove) {
            synchronized (this.createMap) {
                if (createMap.containsKey(peer)) {
                    createMap.remove(peer);
                }
                JsonModal data = new JsonModal(false);
                data.put("method", "removePeer");
                data.push("params", false);
                data.put("peer", peer);
                data.pop();
                addCommand(data);
            }
        }
    }

}
