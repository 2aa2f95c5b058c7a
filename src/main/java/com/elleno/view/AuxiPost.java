package com.elleno.view;

import android.view.View;

/**
 * 页面发送消息通道
 * */
public interface AuxiPost {
	/**
	 * 接收发来的消息
	 *
	 * @param view 消息来源，可忽略
	 * @param value 参数
	 * @param func 消息接收方
	 * */
	void onMessage(View view, String value, String func);
}
