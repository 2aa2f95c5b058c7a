/*
 * Wraps a WebView PermissionRequest for the caller: grant approves exactly the resources the page
 * asked for, deny refuses the request, and getResources reports those resources.
 */
package com.elleno.view;

import android.webkit.PermissionRequest;

/**
 * 事件 - 网页资源权限请求的事件
 * */
public class EasyPermissionRequest {

    /* 待确认的权限请求 */
    public PermissionRequest request;

    /**
     * 构造函数
     *
     * @param request * ( 权限请求 )
     * */
    public EasyPermissionRequest(PermissionRequest request) {
        this.request = request;
    }

    /**
     * 允许请求
     *
     * */
    public void grant() {
        // Grants the full requested list, never a subset.
        request.grant(request.getResources());
    }

    /**
     * 拒绝请求
     *
     * */
    public void deny() {
        request.deny();
    }

    /**
     * 获取请求的资源类型
     *
     * */
    public String[] getResources() {
        return request.getResources();
    }

}
