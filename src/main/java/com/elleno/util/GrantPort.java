package com.elleno.util;

/**
 * 授权端口
 */
public interface GrantPort {

    /***
     * 请求权限待返回值
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults);
}
