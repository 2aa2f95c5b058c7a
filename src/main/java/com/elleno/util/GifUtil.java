/*
 * Runs one background thread that, about once a second, posts a task advancing every registered
 * GifPort whose isUpdateGif is true. All state is static and guarded by gifLock. addGif starts the
 * thread lazily and wakes it when the list gains its first entry, and removeGif drops one entry.
 * removeGif(null) stops the thread and discards the list, so the next addGif starts over. postLock
 * keeps the thread from posting again until the previous task has run.
 */
package com.elleno.util;

import java.util.ArrayList;

/**
 * GIF工具
 */
public class GifUtil {

    /*** GIF列表 */
    private static ArrayList<GifPort> gifList;
    /*** 更新线程 */
    private static Thread gifThread;
    /*** 线程锁 */
    private static String gifLock = "gif";
    /*** 提交锁 */
    private static volatile boolean postLock;

    /***
     * 提交一次GIF帧更新
     */
    private static void postNextGifFrame() {
        final Runnable work = new Runnable() {
            @Override
            public void run() {
                synchronized (gifLock) {
                    if (gifList != null) {
                        for (GifPort gp : gifList) {
                            if (gp.isUpdateGif()) {
                                gp.nextGifFrame();
                            }
                        }
                    }
                    postLock = false;
                }
            }
        };
        // Set before posting and cleared by the task itself, so at most one frame task is pending
        // at a time.
        postLock = true;
        TaskDispatcher.post(work);
    }

    /***
     * 创建并启动GIF更新线程
     */
    private static void initGifThread() {
        gifList = new ArrayList<>();
        Runnable work = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Spins without sleeping until the posted task clears postLock.
                    if (postLock){ //上一次更新未完成
                        continue;
                    } else {
                        synchronized (gifLock) {
                            if (gifList == null) {
                                break;
                            } else if (gifList.isEmpty()) {
                                try {
                                    Logger.t("GifUtil", "gif thread wait");
                                    // wait releases gifLock; addGif's notify resumes the thread,
                                    // and an interrupt from removeGif(null) ends the loop.
                                    gifLock.wait();
                                } catch (Exception e) {
                                    break;
                                }
                                Logger.t("GifUtil", "gif thread work");
                                continue;
                            }
                            boolean bkd = TaskDispatcher.isBackground(false);
                            if (!bkd) { //不在后台时才更新GIF
                                // The task is posted while gifLock is held, so it cannot advance
                                // frames until this block exits.
                                postNextGifFrame();
                            }
                        }
                        try {
                            // The one-second sleep sets the frame rate; an interrupt during it
                            // also ends the thread.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
        };
        gifThread = TaskDispatcher.start(work, gifLock);
        Logger.t("GifUtil", "gif thread start");
    }

    /***
     * 添加GIF
     * @param gif
     */
    public static void addGif(GifPort gif) {
        synchronized (gifLock) {
            if (gifThread == null) {
                initGifThread();
            }
            gifList.add(gif);
            // Notifies only on the first entry, since the thread waits only while the list is
            // empty.
            if (gifList.size() == 1) {
                gifLock.notify();
            }
        }
    }

    /***
     * 删除GIF，gif = null时删除线程
     * @param gif
     */
    public static void removeGif(GifPort gif) {
        synchronized (gifLock) {
            if (gifThread != null) {
                if (gif != null) {
                    gifList.remove(gif);
                } else {
                    try {
                        gifThread.interrupt();
                    } catch (Exception ignored) {
                    }
                    Logger.t("GifUtil", "gif thread finish");
                    gifThread = null;
                    gifList.clear();
                    gifList = null;
                }
            }
        }
    }

    /***
     * 删除全部GIF
     */
    public static void removeAllGif() {
        removeGif(null);
    }
}
