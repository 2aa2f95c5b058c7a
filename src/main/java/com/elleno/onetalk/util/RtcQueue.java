/*
 * Runs peer-connection setup one request at a time: ack and offer requests wait in a list, and a
 * worker thread hands the head request to the RtcUtil thread when allowed. With next at 0, the
 * head is tried at most once per interval; otherwise a head is started only after next() resets
 * last to 0. Each request posts itself once, runs callAck2 or createPeer and replays its buffered
 * candidates, then removes itself so the following entry becomes the head. The worker stops when
 * interrupted, when RtcUtil reports no binding, or when a request finds the queue no longer
 * working and closes it.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

public class RtcQueue implements Runnable {
    /**
     * Passed to RtcUtil.isBinding to decide whether requests still belong to an active
     * multi-member call.
     */
    private String from;
    private ArrayList<CreateReq> list;

    /**
     * Chooses the run mode, and next() ignores any caller whose value differs from it.
     */
    private int next;
    /**
     * In milliseconds, it serves as both the worker's wait timeout and, when next is 0, the
     * minimum gap between two creates.
     */
    private long interval;
    /**
     * Time of the last create. A value of 0 lets the next head start immediately in either mode.
     */
    private long last;
    /**
     * Also the monitor that run waits on and next() notifies.
     */
    private Thread thread;

    public RtcQueue(String from) {
        this.from = from;
        this.list = new ArrayList<CreateReq>();
        this.next = 0;
        this.interval = 3000;
    }

    public void start() {
        // Only one worker is started, and run clears the field on exit so start can launch a new
        // one.
        if (this.thread == null) {
            this.thread = TaskDispatcher.start(this, "RTC-Queue");
        }
    }

    public void close() {
        if (this.thread != null) {
            // The interrupt ends the wait in run, and the loop then exits.
            this.thread.interrupt();
        }
    }

    public void next(int oldNext) {
        synchronized (this.list) {
            // A stale caller is only logged together with the current list size.
            if (oldNext != this.next) {
                Logger.t("RTC", "queue size: " + this.list.size(), Logger.LEVEL_WARN);
                return;
            }
            // Resetting last makes the interval check pass at once, since now minus 0 exceeds any
            // interval, and it unblocks the connected mode.
            this.last = 0;
            // Uses thread as the monitor; when no worker is running there is nothing to wake.
            Thread t = this.thread;
            if (t != null) {
                synchronized (t) {
                    t.notify();
                }
            }
        }
        Logger.t("RTC", "queue next", Logger.LEVEL_WARN);
    }

    private void doNextWithInterval() {
        synchronized (this.list) {
            if (this.list.size() <= 0) {
                return;
            }
            // While RtcUtil is not connected, nothing is created; check() is called and the head
            // is retried on the next pass.
            if (!RtcUtil.isConnected()) {
                RtcUtil.check();
                return;
            }
            long time = System.currentTimeMillis();
            CreateReq cr = this.list.get(0);
            // With interval 3000 and a create at 10000 ms, a pass at 12000 skips and a pass at
            // 13000 creates again. A head already posted only logs and returns.
            if (time - this.last >= this.interval) {
                this.last = time;
                cr.create();
            }
        }
    }

    private void doNextWithConnected() {
        synchronized (this.list) {
            if (this.list.size() <= 0) {
                return;
            }
            if (!RtcUtil.isConnected()) {
                RtcUtil.check();
                return;
            }
            CreateReq cr = this.list.get(0);
            // In this mode the head starts only after next() has reset last to 0.
            if (this.last == 0) {
                this.last = System.currentTimeMillis();
                cr.create();
            }
        }
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Takes effect from the worker's next wait.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public void run() {
        Logger.t("RTC", "queue start", Logger.LEVEL_WARN);
        // Lets run be used on a caller's own thread without start().
        if (this.thread == null) {
            this.thread = Thread.currentThread();
        }
        while (!this.thread.isInterrupted()) {
            // The worker stops as soon as RtcUtil reports no binding at all.
            if (!this.isBinding()) {
                break;
            }
            if (this.next == 0) {
                this.doNextWithInterval();
            } else {
                this.doNextWithConnected();
            }
            // Sleeps until next() notifies or the interval passes, then checks the head again.
            synchronized (this.thread) {
                try {
                    this.thread.wait(this.interval);
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Logger.t("RTC", "queue doing", Logger.LEVEL_WARN);
                        // 恢复中断标记，使循环退出
                        this.thread.interrupt();
                    } else {
                        Logger.t("RTC", "queue doing", e);
                    }
                }
            }
        }
        // Cleared so that start() can spawn a fresh worker later.
        this.thread = null;
        Logger.t("RTC", "queue close", Logger.LEVEL_WARN);
    }

    private boolean isBinding() {
        return RtcUtil.isBinding();
    }

    /** 是否存在多成员**/
    public boolean isWorking() {
        return RtcUtil.isBinding(this.from);
    }

    public void addAckReq(String to) {
        // Wakes the worker only when the list goes from empty to one entry. For example, the first
        // add into an empty list triggers an immediate attempt.
        boolean doNext = false;
        synchronized (this.list) {
            int index = -1;
            for (int i = 0; i < this.list.size(); i++) {
                CreateReq old = this.list.get(i);
                String oldId = old.getId();
                // Matching on the target id keeps at most one pending request per peer.
                if (to.equals(oldId)) {
                    index = i;
                    break;
                }
            }
            AckCreateReq cr = new AckCreateReq(this, to);
            if (index == -1) {
                this.list.add(cr);
            } else {
                // A duplicate moves to the front as a fresh request. If the old one was already
                // posted, its run later removes only its own object.
                Logger.t("RTC", String.format("ack replace [%d]: %s", RtcUtil.getPeerCount(), to),
                        Logger.LEVEL_WARN);
                this.list.remove(index);
                this.list.add(0, cr);
            }
            if (this.list.size() == 1) {
                doNext = true;
            }
        }
        if (doNext) {
            // Passes the current next so the check inside next() always matches.
            this.next(this.next);
        }
    }

    /**
     * Mirrors addAckReq, but the request also carries the offer data replayed after the peer is
     * created.
     */
    public void addOfferReq(String sid, Object data) {
        boolean doNext = false;
        synchronized (this.list) {
            int index = -1;
            for (int i = 0; i < this.list.size(); i++) {
                CreateReq old = this.list.get(i);
                String oldId = old.getId();
                if (sid.equals(oldId)) {
                    index = i;
                    break;
                }
            }
            OfferCreateReq cr = new OfferCreateReq(this, sid, data);
            if (index == -1) {
                this.list.add(cr);
            } else {
                Logger.t("RTC", String.format("offer replace [%d]: %s", RtcUtil.getPeerCount(), sid),
                        Logger.LEVEL_WARN);
                this.list.remove(index);
                this.list.add(0, cr);
            }
            if (this.list.size() == 1) {
                doNext = true;
            }
        }
        if (doNext) {
            this.next(this.next);
        }
    }

    /**
     * Returns true only when a queued offer with this sid still buffers candidates. Ack requests
     * and finished offers return false, meaning the candidate was not kept.
     */
    public boolean addCandidate(String sid, Object data) {
        synchronized (this.list) {
            CreateReq cr = null;
            for (CreateReq c : this.list) {
                String id = c.getId();
                if (sid.equals(id)) {
                    cr = c;
                    break;
                }
            }
            boolean added = false;
            if (cr != null) {
                added = cr.addCandidate(data);
            }
            return added;
        }
    }

    public void removeReq(CreateReq cr) {
        synchronized (this.list) {
            // The request classes do not override equals, so this removes the exact request
            // object.
            this.list.remove(cr);
        }
    }

    /**
     * A pending connection step that the queue starts through create(), identified by the peer id.
     */
    interface CreateReq {
        void create();

        String getId();

        long getTime();

        boolean isCreated();

        boolean addCandidate(Object data);
    }

    /**
     * Status 0 means not yet posted, 1 means posted to the RtcUtil thread, and 2 means finished.
     */
    static class AckCreateReq implements CreateReq, Runnable {
        private RtcQueue queue;
        private String to;
        private long time;
        private int status;

        public AckCreateReq(RtcQueue queue, String to) {
            this.queue = queue;
            this.to = to;

            this.time = System.currentTimeMillis();
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public boolean isCreated() {
            return status == 2;
        }

        @Override
        public void create() {
            // Repeated create calls from the worker while the request is posted are only logged.
            if (status != 0) {
                Logger.t("RTC", String.format("ack create doing [%d]: %s", RtcUtil.getPeerCount(), to),
                        Logger.LEVEL_WARN);
                return; // 连接正在进行中
            }
            status = 1;
            RtcUtil.post(this);
        }

        @Override
        public String getId() {
            return to;
        }

        @Override
        public boolean addCandidate(Object data) {
            // Ack requests never buffer candidates.
            return false;
        }

        /**
         * Runs on the RtcUtil thread. When the peer already exists, callAck2 is skipped and only a
         * failure is logged.
         */
        @Override
        public void run() {
            // 检查是否在多成员中
            if (queue.isWorking()) {
                // 创建连接
                if (RtcUtil.containsPeer(to)) {
                    Logger.t("RTC", String.format("ack create fail [%d]: %s", RtcUtil.getPeerCount(), to),
                            Logger.LEVEL_WARN);
                } else {
                    RtcUtil.callAck2(to);
                    Logger.t("RTC", String.format("ack create done [%d]: %s", RtcUtil.getPeerCount(), to),
                            Logger.LEVEL_WARN);
                }
            } else {
                // A queue whose call is no longer active is closed, and the request is still
                // removed below.
                queue.close(); // 关闭队列
            }
            // 创建连接结束
            queue.removeReq(this);
            status = 2; // 已完成
        }
    }

    /**
     * Holds the offer and any candidates that arrive before its peer exists, replaying both once
     * the peer is created.
     */
    static class OfferCreateReq implements CreateReq, Runnable {
        private RtcQueue queue;
        private Object data;
        private String sid;
        private long time;
        private int status;

        private ArrayList<Object> candidates;

        /**
         * Once set, addCandidate refuses further candidates because the buffer has already been
         * replayed.
         */
        private boolean done;

        public OfferCreateReq(RtcQueue queue, String sid, Object data) {
            this.queue = queue;
            this.sid = sid;
            this.data = data;

            time = System.currentTimeMillis();
            candidates = new ArrayList<Object>();
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public boolean isCreated() {
            return status == 2;
        }

        @Override
        public void create() {
            if (status != 0) {
                Logger.t("RTC", String.format("offer create doing [%d]: %s", RtcUtil.getPeerCount(), sid),
                        Logger.LEVEL_WARN);
                return; // 连接正在进行中
            }
            status = 1;
            RtcUtil.post(this);
        }

        @Override
        public String getId() {
            return sid;
        }

        @Override
        public boolean addCandidate(Object data) {
            synchronized (this.candidates) {
                if (this.done) {
                    return false;
                } else {
                    this.candidates.add(data);
                    return true;
                }
            }
        }

        @Override
        public void run() {
            // Runs on the RtcUtil thread: the peer is created first, then the offer, then the
            // buffered candidates in arrival order.
            if (queue.isWorking()) {
                // 创建连接
                boolean succ = RtcUtil.createPeer(sid);
                if (succ) {
                    RtcUtil.runPeerMessage(this.data);

                    // 回传candidate
                    synchronized (this.candidates) {
                        for (Object c : this.candidates) {
                            RtcUtil.runPeerMessage(c);
                        }
                        this.done = true;
                    }
                    Logger.t("RTC", String.format("offer create done [%d]: %s", RtcUtil.getPeerCount(), sid),
                            Logger.LEVEL_WARN);
                } else {
                    Logger.t("RTC", String.format("offer create fail [%d]: %s", RtcUtil.getPeerCount(), sid),
                            Logger.LEVEL_WARN);
                }
            } else {
                queue.close(); // 关闭队列
            }
            // 创建连接结束
            queue.removeReq(this);
            status = 2; // 已完成
        }
    }
}
