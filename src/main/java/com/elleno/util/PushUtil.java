/*
 * Holds the single push connection and its operations as static state: create() builds a
 * PushWorker from PUSH_SERVER and wires PUSH_EVENT in as its receiver and polling callback,
 * start() and stop() run or halt it, close() discards it, and release() resets everything.
 * PUSH_EVENT has to be assigned before create(), since the worker takes the value present at that
 * moment. The keep-alive, loop-probe and authorization helpers are called from PushRetry's
 * polling, and send() stores failed data messages in the PushManager cache.
 */
package com.elleno.util;

import com.elleno.push.PushAttaches;
import com.elleno.push.PushCertificate;
import com.elleno.push.PushManager;

public class PushUtil {
    public static final int POLLING_WAIT = 3000; // 3s
    /**
     * Sleep in milliseconds between authorization poll rounds.
     */
    public static final int POLLING_AUTH = 100;

    /**
     * Counted in polling() calls, both between keep-alive sends and as the wait for a loop reply;
     * KEEP_LOOP counts successful keep-alives before a probe.
     */
    public static final int KEEP_ALIVE = 20; // 1min
    public static final int KEEP_LOOP = 3;  // 3min

    /**
     * Upper bound of PushRetry's retry count; reaching it stops reconnection.
     */
    public static final int MAX_RETRY = 5;
    /**
     * Number of select rounds in pollingForAuth().
     */
    public static final int MAX_AUTH = 5;

    /**
     * Expected as host:port, host:port@pass or host:port#pass; see create().
     */
    public static String PUSH_SERVER;
    private static final String SERVER_CERTIFICATE = "<SERVER_CERTIFICATE>";
    private static final String CLIENT_CERTIFICATE = "<CLIENT_CERTIFICATE>";

    /**
     * PushEvent treats a received STOP_TEXT as a stop request and LOOP_TEXT as a probe reply;
     * keepLoop() sends LOOP_TEXT followed by @ and the key.
     */
    public static final String STOP_TEXT = "!";
    public static final String LOOP_TEXT = "~";

    public static PushEvent PUSH_EVENT;
    private static PushWorker PUSH_WORKER;

    private static void create(String host, int port, String pass, boolean ctz) {
        PUSH_WORKER = new PushWorker("client@" + port, host, port);
        PUSH_WORKER.setReceiver(PUSH_EVENT);
        PUSH_WORKER.setPolling(PUSH_EVENT);
        if (pass != null) {
            PUSH_WORKER.setAuthorizer(new PushCertificate(pass, ctz ? SERVER_CERTIFICATE : CLIENT_CERTIFICATE));
        }
    }

    /**
     * Does nothing while a worker exists or PUSH_SERVER is unset. h:9000@p gives host h, port 9000
     * and pass p with the client certificate, h:9000#p selects the server certificate, and h:9000
     * gets no authorizer. A colon that is missing or first creates nothing, and a non-numeric port
     * throws NumberFormatException.
     */
    public static void create() {
        if (PUSH_WORKER == null && PushUtil.PUSH_SERVER != null) {
            String host, pass;
            int port;
            boolean ctz = false;
            int pat = PUSH_SERVER.indexOf(':');
            if (pat > 0) {
                host = PUSH_SERVER.substring(0, pat);
                pass = PUSH_SERVER.substring(pat + 1);
                pat = pass.indexOf('#');
                if (pat != -1) {
                    port = Integer.parseInt(pass.substring(0, pat));
                    pass = pass.substring(pat + 1);
                    ctz = true;
                } else {
                    pat = pass.indexOf('@');
                    if (pat != -1) {
                        port = Integer.parseInt(pass.substring(0, pat));
                        pass = pass.substring(pat + 1);
                    } else {
                        port = Integer.parseInt(pass);
                        pass = null;
                    }
                }
                create(host, port, pass, ctz);
            }
        }
    }

    /**
     * Only starts a worker that isn't loaded yet, resetting PUSH_EVENT's counters first.
     */
    public static void start() {
        if (PUSH_WORKER != null && !PUSH_WORKER.isLoaded()) {
            if (PUSH_EVENT != null) {
                PUSH_EVENT.start();
            }
            PUSH_WORKER.start();
        }
    }

    /**
     * Closes the worker but keeps the reference, so isCreated() stays true and create() won't
     * build another.
     */
    public static void stop() {
        if (PUSH_WORKER != null) {
            if (PUSH_EVENT != null) {
                PUSH_EVENT.stop();
            }
            PUSH_WORKER.close();
        }
    }

    /**
     * Detaches the worker before closing it, so create() can build a new one.
     */
    public static void close() {
        if (PUSH_WORKER != null) {
            if (PUSH_EVENT != null) {
                PUSH_EVENT.close();
            }
            PushWorker old = PUSH_WORKER;
            PUSH_WORKER = null;
            old.close();
        }
    }

    public static boolean send(String data, int flag) {
        if (PUSH_WORKER == null) {
            return false;
        }
        // A flag of 0 or less defaults to FLAG_DATA; only failed FLAG_DATA sends are written to the
        // cache for later delivery.
        if (flag <= 0) flag = PushManager.FLAG_DATA;
        boolean ret = PUSH_WORKER.send(data, flag);
        if (!ret && flag == PushManager.FLAG_DATA) {
            PushManager.writeCache(PUSH_WORKER.getKey(), data, flag);
        }
        return ret;
    }

    /**
     * Sends an empty FLAG_LIVE message; returns false when no worker exists.
     */
    public static boolean keepAlive() {
        return PUSH_WORKER != null && PUSH_WORKER.send(null, PushManager.FLAG_LIVE);
    }

    /**
     * Setting keepAlive to KEEP_ALIVE makes PushRetry's next poll send a keep-alive, or, while a
     * loop reply is pending, treat the connection as lost.
     */
    public static void keepAliveAtNext() {
        if (PUSH_EVENT instanceof PushRetry) {
            PushRetry retry = (PushRetry) PUSH_EVENT;
            if (retry.getKeepAlive() >= 0) {
                retry.setKeepAlive(KEEP_ALIVE);
            }
        }
    }

    /**
     * Probes only an authorized connection, and returns true once the message is passed to send(),
     * whatever send() returns.
     */
    public static boolean keepLoop() {
        boolean ret = false;
        if (PUSH_WORKER != null) {
            PushAttaches attaches = PUSH_WORKER.getAttaches();
            if (attaches != null && PUSH_WORKER.getAuthorizer() != null && attaches.isAuthorize()) {
                PUSH_WORKER.send(LOOP_TEXT + '@' + attaches.getKey(), PushManager.FLAG_SEND);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Makes the next poll send a loop probe unless probes are disabled.
     */
    public static void keepLoopAtNext() {
        if (PUSH_EVENT instanceof PushRetry) {
            PushRetry retry = (PushRetry) PUSH_EVENT;
            if (retry.getKeepLoop() >= 0) {
                retry.setKeepLoop(KEEP_LOOP);
            }
        }
    }

    public static boolean PUSH_ALLOW = true;

    /**
     * Returns whether start() was called; false with no worker or while pushing is not allowed.
     */
    public static boolean allow() {
        if (PUSH_WORKER != null) {
            if (PUSH_ALLOW) {
                start();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs up to MAX_AUTH non-blocking select rounds, handling ready keys, and ends early when
     * handle() returns true or authorization completes. Without success it sleeps POLLING_AUTH in
     * the caller's thread between rounds, 4 sleeps of 100 ms in all.
     */
    public static void pollingForAuth() {
        if (PUSH_WORKER != null) {
            PushAttaches attaches = PUSH_WORKER.getAttaches();
            if (attaches != null && PUSH_WORKER.getAuthorizer() != null && !attaches.isAuthorize()) {
                int cnt = MAX_AUTH;
                try {
                    while (PUSH_WORKER != null) {
                        int count = PUSH_WORKER.getSelector().selectNow();
                        if (count > 0 && PUSH_WORKER.handle()) break;
                        if (--cnt == 0) break;
                        if (attaches.isAuthorize()) break;
                        Thread.sleep(POLLING_AUTH);
                    }
                } catch (Exception e) {
                    // A failure closes the worker without detaching it, and an interrupt is logged
                    // without its trace.
                    if (PUSH_WORKER != null) {
                        PUSH_WORKER.close();
                    }
                    Logger.t("PushUtil", "auth polling is lost",
                            e instanceof InterruptedException ? null : e);
                }
            }
        }
    }

    public static boolean isCreated() {
        return PUSH_WORKER != null;
    }

    public static boolean isReady() {
        return PUSH_WORKER != null && PUSH_WORKER.isReady();
    }

    /**
     * Identity check, so a worker that has been replaced or detached no longer counts.
     */
    public static boolean isAvailable(Object worker) {
        return PUSH_WORKER == worker && PUSH_EVENT != null && PUSH_ALLOW;
    }

    /**
     * Leaves no worker, event or server behind and allows pushing again, so setup can start over.
     */
    public static void release() {
        close();
        PUSH_EVENT = null;
        PUSH_SERVER = null;
        PUSH_ALLOW = true;
    }
}
