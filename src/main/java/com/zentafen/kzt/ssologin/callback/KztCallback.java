package com.zentafen.kzt.ssologin.callback;

import valdavel.SsoLogger;

/**
 * 回调接口
 *
 *
 */
public interface KztCallback<T> {
    /**
     * 获取进度
     *
     * @param progress
     */
    default void onProgress(int progress) {
        // Default only logs the value; implementations that show progress must override it.
        SsoLogger.logDebugCaller("progress = " + progress);
    }

    /**
     * 当任务状态变化时回调
     *
     * @param state
     */
    default void onStateChange(DownloadState state) {
        // Calls toString on the state, so a null state throws NullPointerException here.
        SsoLogger.logDebugCaller("state = " + state.toString());
    }

    /**
     * 当请求成功时回调
     *
     * @param bean
     */
    void onSuccess(T bean);

    /**
     * Failure callback carrying the error code and message; there is no default, so every
     * implementation must handle it.
     */
    void onFail(String code, String error);


    /**
     * 任务状态
     * <ul>
     * <li>{@link #PENDING} 等待, 开始下载前的状态</li>
     * <li>{@link #RUNNING} 运行, 任务执行中的状态</li>
     * <li>{@link #PAUSE} 暂停, 任务暂停中的状态</li>
     * <li>{@link #DONE} 完成, 任务执行完毕的状态</li>
     * </ul>
     */
    enum DownloadState {
        PENDING,
        RUNNING,
        PAUSE,
        DONE
    }
}
