package com.elleno.view;

import android.view.View;

import com.elleno.util.JsonModal;

/**
 * 用于对外暴露JS页面添加组件的接口
 * */
public interface AuxiPort {
	/**
	 * 加载指定元素
	 *
	 * @param asc 加载对象
	 * @param tag 页面分配的数字标签
	 * @param when 加载时机
	 * @param args 页面xml中附加的属性
	 * */
	View onLoad(Object asc, int tag, int when, JsonModal args);
}
