/*
 * Shares periodic location polling among callers whose intervals map to the same slot. start turns
 * the interval into a second of the minute and adds an entry to that slot's list. One background
 * thread serves each list: it waits until the clock reaches that second, then each minute starts a
 * LocateClient if none is running and sends the result to every listener in the list. stop removes
 * entries by id or by activity, and interrupts the thread once its list is empty. The static map
 * and the lists are guarded by LOCK.
 */
package com.elleno.map;

import android.content.Context;
import android.util.SparseArray;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

public class LocateSlot {
    private static final Object LOCK = new Object();
    private static SparseArray<ArrayList<LocateSlot>> slots;

    private long id;
    private int slot;
    private CoreActivity main;
    private LocateApi.LocationListener listener;
    private Thread thread;

    private static Thread newTask(int slot, ArrayList<LocateSlot> list) {
        final LocateClient[] client = new LocateClient[1];
        Thread thread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                try {
                    // Current second of the minute, 0 to 59.
                    int nowSlot = (int) (System.currentTimeMillis() / 1000 % 60);
                    if (nowSlot != slot) {
                        int delay;
                        // Waits until the clock reaches the slot second, e.g. slot 4 at second 50
                        // gives 60 - 50 + 4 = 14 s.
                        if (slot > nowSlot) delay = slot - nowSlot;
                        else delay = 60 - nowSlot + slot;
                        Logger.c("locate after " + delay + "s", Logger.LEVEL_WARN);
                        Thread.sleep(delay * 1000);
                    }
                    while (!Thread.interrupted()) {
                        // A new request starts only after the previous one has delivered, so a
                        // slow request skips ticks instead of overlapping.
                        if (newPosition(client, list)) Logger.c("locate start", Logger.LEVEL_WARN);
                        Thread.sleep(60000);
                    }
                    Logger.c("locate close", Logger.LEVEL_WARN);
                } catch (Exception e) {
                    // Interruption is the normal stop path and is logged as a warning; other
                    // exceptions are logged with their details.
                    Logger.c("locate close",
                            (e instanceof InterruptedException) ? Logger.LEVEL_WARN : e);
                }
                if (client[0] != null) client[0].close();
                synchronized (LOCK) {
                    // The slot is removed only if it still maps to this list, so a newer list for
                    // the same slot survives.
                    if (slots != null && slots.get(slot) == list) slots.remove(slot);
                }
            }
        }, "Lx-" + slot);
        return thread;
    }

    private static Context getContext() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || main.isFinishing()) return null;
        return main.getApplicationContext();
    }

    private static boolean newPosition(final LocateClient[] client, final ArrayList<LocateSlot> list) {
        if (client[0] == null) {
            Context context = getContext();
            // With no live activity the thread interrupts itself, which ends the loop at the next
            // check or sleep.
            if (context == null) Thread.currentThread().interrupt();
            else {
                client[0] = new LocateClient();
                client[0].start(context, new LocateApi.LocationListener() {
                    @Override
                    public void onLocationChanged(JsonModal location, int errorCode, String errorInfo, long time) {
                        // Listeners are called under LOCK so the list cannot change while it is
                        // walked.
                        synchronized (LOCK) {
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).listener.onLocationChanged(location, errorCode, errorInfo, time);
                            }
                        }
                        // Clearing client[0] lets the next tick start a new request.
                        client[0].close();
                        client[0] = null;
                    }
                }, false);
                return true;
            }
        }
        return false;
    }

    public static boolean exists(long id) {
        synchronized (LOCK) {
            if (slots == null) return false;
            for (int k = 0; k < slots.size(); k++) {
                ArrayList<LocateSlot> list = slots.valueAt(k);
                if (list == null) continue;
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).id == id) return true;
                }
            }
            return false;
        }
    }

    public static void start(CoreActivity main, LocateApi.LocationListener listener, int interval, long id) {
        LocateSlot l = new LocateSlot();
        l.main = main;
        l.listener = listener;
        l.id = id;
        // The interval only selects the second, and polling stays at every 60 s. E.g. 5000 ms
        // gives slot 4, 90000 ms gives (90 - 1) % 60 = 29, and anything under 1000 ms gives slot
        // 0.
        l.slot = (Math.max(interval, 1000) / 1000 - 1) % 60;
        synchronized (LOCK) {
            if (slots == null) slots = new SparseArray<>();
            ArrayList<LocateSlot> list = slots.get(l.slot);
            if (list == null) {
                list = new ArrayList<>();
                slots.put(l.slot, list);
                l.thread = newTask(l.slot, list);
            } else l.thread = list.get(0).thread;
            list.add(l);
            Logger.c("Lx slot [" + l.slot + "] add one, size: " + list.size(), Logger.LEVEL_INFO);
        }
    }

    public static boolean stop(CoreActivity main, long id) {
        synchronized (LOCK) {
            if (slots == null) return false;
            for (int k = 0; k < slots.size(); k++) {
                ArrayList<LocateSlot> list = slots.valueAt(k);
                if (list == null) continue;
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).id != id) continue;
                    Thread thread = list.remove(i).thread;
                    Logger.c("Lx slot [" + slots.keyAt(k) + "] remove one, size: " + list.size(), Logger.LEVEL_INFO);
                    // The shared thread is interrupted only when its slot has no entries left.
                    if (list.isEmpty()) {
                        slots.removeAt(k);
                        thread.interrupt();
                    }
                    return true;
                }
            }
            return false;
        }
    }

    public static int stop(CoreActivity main) {
        synchronized (LOCK) {
            if (slots == null) return 0;
            int count = 0;
            ArrayList<Integer> rk = new ArrayList<>();
            for (int k = 0; k < slots.size(); k++) {
                ArrayList<LocateSlot> list = slots.valueAt(k);
                if (list == null) continue;
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (list.get(i).main != main) continue;
                    count++;
                    Thread thread = list.remove(i).thread;
                    Logger.c("Lx slot [" + slots.keyAt(k) + "] remove one, size: " + list.size(), Logger.LEVEL_INFO);
                    if (list.isEmpty()) {
                        rk.add(slots.keyAt(k));
                        thread.interrupt();
                    }
                }
            }
            // Empty slots are deleted after the scan, so index-based access to slots is not
            // disturbed during it.
            if (rk.size() > 0) for (int i = 0; i < rk.size(); i++) slots.delete(rk.get(i));
            return count;
        }
    }
}
