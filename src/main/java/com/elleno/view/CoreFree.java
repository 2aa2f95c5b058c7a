package com.elleno.view;

/**
 * 用于操作资源的主动释放（实现不同）
 */
public interface CoreFree {
    /**
     * 对象释放
     */
    void destroy();
}
