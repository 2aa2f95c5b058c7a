/*
 * Gives script-side callbacks one API over a handle that is either a WebCoreView or a BaseLayout.
 * Each method tests for WebCoreView first and otherwise casts to BaseLayout, so a handle of any
 * other type makes those casts throw ClassCastException. Size, layout and activity lookups go to
 * the core or to the global versions in WebCoreMock. The post methods either build a call string
 * for a core or hand the function name and argument text to the base layout.
 */
package com.elleno.view;

import android.view.View;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;

/**
 * 配套的JS管理API
 *
 * 使用时机：在JS的AuxiPort,AuxiPost方法中
 * */
public class AuxiModal {
	private Object handle;
	public AuxiModal(Object any){
		handle = any;
	}

	/** 获取当前内核  */
	public WebCoreView getCore(){
		if(handle instanceof WebCoreView){
			return (WebCoreView)handle;
		}else {
			// A base handle resolves to the web port on layer 0, which may be null.
			return ((BaseLayout)handle).getWebPort(0);
		}
	}
	/** 获取全局主框架 */
	public BaseLayout getBase(){
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).main.getBaseLayout();
		}else {
			return (BaseLayout)handle;
		}
	}
	/** 获取内核所在的主布局 */
	public CoreActivity getMain(){
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).main;
		}else {
			return ((BaseLayout)handle).main;
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 获取父内核:
	 * 1. 对于内核，返回其自身;
	 * 2. 对于base页面，返回第0层的Core; 没有则沿父Activity的当前layer查找，父布局为空时返回首个Activity的Core;
	 * */
	public WebCoreView getParent(){
		if(handle instanceof WebCoreView){
			return (WebCoreView)handle;
		}
		BaseLayout base = (BaseLayout)handle;
		WebCoreView item = base.getWebPort(0);
		// Climbs through the parent activities while no core is found, using each parent's active
		// layer. A parent without a base layout switches to the first activity's active layer and
		// stops. Returns null if no core is found.
		while (item == null && base.main.parent != null) {
			base = base.main.parent.baseLayout;
			if(base != null) {
				item = base.getWebPort(base.main.activeLayer);
			}else {
				CoreActivity main = CoreActivity.getActivity(0);
				if(main != null && main.baseLayout != null) {
					item = main.baseLayout.getWebPort(main.activeLayer);
				}
				break;
			}
		}
		return item;
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 获取DPI系数，用于用户坐标转屏幕坐标
	 *
	 * @see WebCoreMock#getGlobal()
	 * */
	public float getDensity(){
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).getDensity();
		}else {
			return WebCoreMock.getGlobal();
		}
	}

	/**
	 * 根据基数，获取屏幕可适应的尺寸
	 *
	 * @see WebCoreMock#getGlobalSize(int)
	 * @see #getDensity()
	 * */
	public int getScaledSize(int base) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).getScaledSize(base);
		}else {
			return WebCoreMock.getGlobalSize(base);
		}
	}

	/**
	 * 当前屏幕宽度对应xxx典型宽度的固定比例，用于横屏或PAD
	 * 也可以用当前屏幕高度对应xxx典型高度的固定比例
	 * */
	public int getScaledSize(int dp, int typW, boolean maxW){
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).getScaledSize(dp, typW, maxW);
		}else {
			return WebCoreMock.getGlobalSize(dp, typW, maxW);
		}
	}

	/**
	 * 获取屏幕适应的尺寸
	 * */
	public float getScaledDimension(int base){
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).getScaledDimension(base);
		}else {
			// The non-core path derives the value from the activity that getMain returns.
			return WebCoreMock.getGlobalDimension(getMain(), base);
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	public View getScaledLayout(int ajwxId) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).getScaledLayout(ajwxId);
		}else {
			return WebCoreMock.trim(getMain(), ajwxId);
		}
	}
	/**
	 * 获取ajwx定义的布局，非内核时忽略传入的根布局
	 * */
	public View getScaledLayout(int ajwxId, ViewGroup root) {
		if(handle instanceof WebCoreView){
			return ((WebCoreView)handle).getScaledLayout(ajwxId, root);
		}else {
			return WebCoreMock.trim(getMain(), ajwxId);
		}
	}

	/**
	 * 投递数据给JS执行，优先投递给JS页面
	 *
	 * @param value 参数
	 * @param func  正确格式：blank2.onOpen
	 * */
	public void post(String value, String func) {
		// For a core, func blank2.onOpen with value {a:1} becomes the statement
		// blank2.onOpen({a:1}); a base layout gets both strings through postToFront.
		if(handle instanceof WebCoreView){
			((WebCoreView)handle).evalJavascript(String.format("%s(%s)", func, value));
		}else {
			((BaseLayout)handle).postToFront(value, func);
		}
	}

	/**
	 * 投递数据给JS执行，优先投递给JS页面，否则投递当前层的activity
	 * */
	public void postToLayer(String value, String func) {
		postToLayer(getMain(), value, func);
	}

	/**
	 * 投递参数给对应Layer的当前JS优先
	 * */
	public static void postToLayer(CoreActivity host, String value, String func) {
		// Prefers the core on the host's active layer; without one, the base layout receives the
		// value for that same layer.
		WebCoreView item = host.baseLayout.getWebPort(host.activeLayer);
		if (item != null) {
			item.evalJavascript(String.format("%s(%s)", func, value));
		}else {
			host.baseLayout.postToSpecial(host.activeLayer, value, func);
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 到了页面下一次resume，就会发送
	 * 当前layer有JS内核时，合并为一条JS语句投递
	 * */
	public static void postOnResume(CoreActivity host, String value, String func){
		WebCoreView core = host.baseLayout.getWebPort(host.activeLayer);
		if(core != null){
			// With a core on the active layer, the call is built here and func is set to null, so
			// setPost receives one finished statement; otherwise value and func are passed
			// separately.
			value = String.format("%s(%s)", func, value);
			func = null;
		}
		host.setPost(value, func);
	}
	/**
	 * 当前页面销毁后，发送给parent
	 * */
	public static void postOnDestroy(CoreActivity host, String value, String func) {
		// Checks the parent's active layer, not the host's, and needs host.parent to be non-null.
		WebCoreView core = host.parent.baseLayout.getWebPort(host.parent.activeLayer);
		if(core != null){
			value = String.format("%s(%s)", func, value);
			func = null;
		}
		host.setFreePost(true, value, func);
	}

	/**
	 * data非空，则在func非空时调用，否则返回或finish()
	 *
	 * @param data json对象
	 * @param func 回调函数名
	 * */
	public void postOrBack(Object data, String func){
		CoreActivity main = getMain();
		WebCoreView view = main.baseLayout.getWebPort(main.activeLayer);
		// Data and func both set runs func(data) on the core or sends data.toString() to the base
		// layout. Data set with a null func does nothing. Null data goes back through the core's
		// back action, or finishes the activity when there is no core.
		if(view != null) {
			if(data != null) {
				if(func != null) {
					view.evalJavascript(String.format("%s(%s)", func, data));
				}
			}else {
				view.runAjwxObj("back", (JsonModal)null, null);
			}
		}else{
			if(data != null) {
				if(func != null) {
					main.baseLayout.postToSpecial(main.activeLayer, data.toString(), func);
				}
			}else {
				main.finish();
			}
		}
	}
	public void postOrBack(String func){
		CoreActivity main = getMain();
		WebCoreView view = main.baseLayout.getWebPort(main.activeLayer);
		if(view != null) {
			if(func != null) {
				// The call carries no argument, as func(); the base path sends a null value
				// instead.
				view.evalJavascript(func + "()");
			}else {
				view.runAjwxObj("back", (JsonModal)null, null);
			}
		}else{
			if(func != null) {
				main.baseLayout.postToSpecial(main.activeLayer, null, func);
			}else {
				main.finish();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	/**
	 * 是否来自内核，否则来自外壳
	 * */
	public boolean fromCore(){
		// fromCore and fromBase are both false for a handle of any other type.
		return handle instanceof WebCoreView;
	}
	/**
	 * Returns true when the handle is a base layout.
	 */
	public boolean fromBase(){
		return handle instanceof BaseLayout;
	}
}
