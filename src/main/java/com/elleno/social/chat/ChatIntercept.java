package com.elleno.social.chat;

import com.elleno.util.JsonModal;

/**
 * 聊天数据的发送拦截器。
 */
public interface ChatIntercept {
    /**
     * 拦截聊天的发送数据
     */
    void onIntercept(JsonModal data);
}
