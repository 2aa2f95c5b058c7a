package com.elleno.onetalk.fix;

/**
 * view被回收
 */
public interface ViewRecycled {
    /**
     * view被回收时调用
     */
    void onViewRecycled();
}
