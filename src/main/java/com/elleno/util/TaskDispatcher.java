/*
 * A static hub for scheduling work on three routes: a lazily built shared thread pool, new daemon
 * threads, and a Handler for the main thread. Reflection and latch tasks are wrapped before being
 * sent down one of these routes. post, postReflex, removeCallbacks and the non-main-thread cases
 * of postIfNot and postLatch use mainHandler directly, so createUiHandler must have run on the
 * main thread first. The pool size comes from executorSize, and resetThreadPool changes it and
 * makes the next use build a new pool.
 */
package com.elleno.util;

import android.os.Handler;
import android.os.Looper;

import com.elleno.app.CoreActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TaskDispatcher {
	private static Handler mainHandler;
	private static ExecutorService executorService;
	/**
	 * The default of -1 means twice the processor count once createThreadPool resolves it.
	 */
	private static int executorSize = -1;
	
	public static Handler getUiHandler() {
		return mainHandler;
	}
	
	public static void createUiHandler() {
		// Handler() binds to the calling thread's looper, so creating it only on the main thread
		// ensures posts run there. Calls from other threads leave it null.
		if (mainHandler == null && Looper.myLooper() == Looper.getMainLooper())
			mainHandler = new Handler();
	}
	
	public static void removeUiHandler() {
		mainHandler = null;
	}
	
	public static ExecutorService createThreadPool(int size) {
		// -1 gives twice the core count, any other negative gives cores plus one, 0 gives a single
		// thread, and a positive value gives a fixed pool of that size. For example, 4 cores with
		// -1 gives 8 threads.
		if (size < 0) { //负数时计算
			if (size == -1) size = Runtime.getRuntime().availableProcessors() * 2;
			else size = Runtime.getRuntime().availableProcessors() + 1;
		}
		ExecutorService es;
		if (size == 0) //单线程
			es = Executors.newSingleThreadExecutor();
		else es = Executors.newFixedThreadPool(size);
		return es;
	}
	
	/**
	 * This lock guards both creating and shutting down executorService.
	 */
	private static Object doubleCheckLocking = new Object();
	//经典的双重检查锁定(Double-Check Locking)
	public static ExecutorService getThreadPool() {
		if (executorService == null) { //当thread_pool已经存在时，避免进入锁定，提高性能
			synchronized (doubleCheckLocking) {
				if (executorService == null) //锁定后进行判断，如果不为空则不进入创建，避免重复创建的情况
					executorService = createThreadPool(executorSize);
			}
		}
		return executorService;
	}
	
	public static void shutdownThreadPool() {
		if (executorService != null) { //当thread_pool已经存在时，避免进入锁定，提高性能
			synchronized (doubleCheckLocking) {
				if (executorService != null) {
					// shutdown lets tasks already submitted finish but rejects new ones. The next
					// getThreadPool builds a fresh pool.
					executorService.shutdown();
					executorService = null;
				}
			}
		}
	}
	
	public static void resetThreadPool(int size) {
		// The new size only takes effect when the pool is rebuilt, which is why the current pool
		// is shut down here.
		executorSize = size;
		if (executorService != null) //已经有线程池
			shutdownThreadPool();
	}
	
	public static Future<?> push(Runnable task) {
		return getThreadPool().submit(task);
	}
	
	public static Future<?> pushReflex(Object receiver, String method) {
		return push(new TaskReflex(receiver, method));
	}
	
	public static Future<?> pushReflex(Object receiver, String method, Class<?> types[], Object datas[]) {
		return push(new TaskReflex(receiver, method, types, datas));
	}
	
	public static Future<?> pushSafeRef(Object receiver, String bgMethod, Class<?> bgTypes[], Object bgDatas[], String fgMethod, Class<?> fgTypes[]) {
		return push(new TaskSafeRef(receiver, bgMethod, bgTypes, bgDatas, fgMethod, fgTypes));
	}
    
    /**
     * Used to name unnamed threads task-1, task-2 and so on.
     */
    private static int threadCounter = 1;
	public static Thread start(Runnable task, String name) {
		Thread t = new Thread(task, name == null ? "task-" + threadCounter++ : name);
		// Daemon threads do not keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
		return t;
    }
	
	public static Thread start(Runnable task) {
		return start(task, null);
    }
	
	public static void startReflex(Object receiver, String method) {
	    start(new TaskReflex(receiver, method));
    }
	
	public static void startReflex(Object receiver, String method, Class<?> types[], Object datas[]) {
		start(new TaskReflex(receiver, method, types, datas));
    }
	
	public static void startSafeRef(Object receiver, String bgMethod, Class<?> bgTypes[], Object bgDatas[], String fgMethod, Class<?> fgTypes[]) {
		start(new TaskSafeRef(receiver, bgMethod, bgTypes, bgDatas, fgMethod, fgTypes));
    }
	
	public static void post(Runnable task) {
		mainHandler.post(task);
    }
    
	public static void post(Runnable task, long delay) {
		mainHandler.postDelayed(task, delay);
    }
	
	/**
	 * On the main thread the task runs at once and synchronously instead of being queued.
	 */
	public static void postIfNot(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else mainHandler.post(task);
    }
    
	/**
	 * On the main thread the delay is ignored and the task runs immediately.
	 */
	public static void postIfNot(Runnable task, long delay) {
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else mainHandler.postDelayed(task, delay);
    }
	
	public static void postReflex(Object receiver, String method) {
	    post(new TaskReflex(receiver, method));
    }
	
	public static void postReflex(Object receiver, String method, Class<?> types[], Object datas[]) {
		post(new TaskReflex(receiver, method, types, datas));
    }
	
	public static void removeCallbacks(Runnable task) {
		mainHandler.removeCallbacks(task);
    }
	
	/**
	 * A CoreActivity passed as condition is asked directly. Otherwise the activity from
	 * CoreActivity.getActivity(-1) is asked, and false is returned when there is none.
	 */
	public static boolean isBackground(Object condition, boolean wait) {
		if (condition instanceof CoreActivity)
			return ((CoreActivity)condition).isBackground(wait);
		CoreActivity c = CoreActivity.getActivity(-1);
		return c != null ? c.isBackground(wait) : false;
	}
	
	public static boolean isBackground(boolean wait) {
		return isBackground(null, wait);
    }
    
	public static boolean isMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
	
	public static boolean delay(long millis) {
		try {
			Thread.sleep(millis);
			return true;
        }
		catch (Exception ex) {
			Logger.t("TaskDispatcher", "delay error", ex);
			return false;
        }
	}
	
	/**
	 * task is either an existing Thread or a Runnable started as a new daemon thread. The method
	 * returns true even if the thread is still alive after millis. Any other type fails the cast,
	 * which is logged and returns false.
	 */
	public static boolean join(Object task, long millis) {
		try {
			Thread thread;
			if (task instanceof Thread) thread = (Thread)task;
			else thread = start((Runnable)task);
			thread.join(millis);
			return true;
        }
		catch (Exception ex) {
			Logger.t("TaskDispatcher", "join error", ex);
			return false;
        }
	}
	
	/**
	 * The latch count of 1 drops when the task finishes or throws. A timeout returns false, but
	 * the task keeps running.
	 */
	public static boolean startLatch(Runnable task, long millis) {
		TaskLatch latch = new TaskLatch(task, 1);
		start(latch);
		return latch.await(millis, TimeUnit.MILLISECONDS);
	}
	
	public static boolean pushLatch(Runnable task, long millis) {
		TaskLatch latch = new TaskLatch(task, 1);
		push(latch);
		return latch.await(millis, TimeUnit.MILLISECONDS);
	}
	
	public static boolean postLatch(Runnable task, long millis) {
		// Waiting on the main thread would block the looper that has to run the posted latch, so
		// the wait could only time out; the task runs inline instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
			return true;
		}
		TaskLatch latch = new TaskLatch(task, 1);
		post(latch);
		return latch.await(millis, TimeUnit.MILLISECONDS);
	}
}
