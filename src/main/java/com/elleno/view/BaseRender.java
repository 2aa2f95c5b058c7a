package com.elleno.view;

/**
 * 视图渲染接口
 *
 */
public interface BaseRender {
    /**
     * 渲染布局
     *
     * @param layout 布局根节点
     */
    void onRender(BaseLayout layout);
}
