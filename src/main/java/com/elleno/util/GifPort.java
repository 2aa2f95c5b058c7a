package com.elleno.util;

/**
 * GIF端口
 */
public interface GifPort {

    /***
     * 是否继续更新GIF图
     */
    boolean isUpdateGif();

    /***
     * 更新GIF图
     */
    void nextGifFrame();

}
