/*
 * Alternates calls to a background method and a foreground method by reflection, moving between a
 * worker thread and the main thread through TaskSafeUi.run. onBackground calls bgMethod, and a
 * result of true or an Object[] makes TaskSafeUi post this task to the main thread, where
 * onForeground calls fgMethod. An Object[] result from one side becomes the argument array for the
 * other side's next call. A true or Object[] result from fgMethod sends the task back to the pool;
 * any other result, a missing method or an exception ends the cycle.
 */
package com.elleno.util;

import java.lang.reflect.Method;

public class TaskSafeRef extends TaskSafeUi {
    private Object receiver;
	private String bgMethod;
	private Class<?> bgTypes[];
	private Object bgDatas[];
	private String fgMethod;
	private Class<?> fgTypes[];
	private Object fgDatas[];
	
	/**
	 * fgDatas is not set here; it is normally filled by an Object[] result from the background
	 * method.
	 */
	public TaskSafeRef (Object receiver, String bgMethod, Class<?> bgTypes[], Object bgDatas[], String fgMethod, Class<?> fgTypes[]) {
		this.receiver = receiver;
		this.bgMethod = bgMethod;
		this.bgTypes = bgTypes;
		this.bgDatas = bgDatas;
		this.fgMethod = fgMethod;
		this.fgTypes = fgTypes;
    }
	
	public TaskSafeRef (Object receiver, String bgMethod, String fgMethod) {
		this.receiver = receiver;
		this.bgMethod = bgMethod;
		this.fgMethod = fgMethod;
    }
	
	public TaskSafeRef (long delay) {
	    super(delay);
    }
	
	public TaskSafeRef () {
    }
	
	@Override
	public boolean onBackground() {
		try {
			Object value;
	        if (receiver instanceof Class) {
	        	Method call = ((Class<?>)receiver).getDeclaredMethod(bgMethod, bgTypes);
	        	value = call.invoke(null, bgDatas);
	        }
	        else {
	        	Method call = receiver.getClass().getDeclaredMethod(bgMethod, bgTypes);
	        	value = call.invoke(receiver, bgDatas);
	        }
	        // A Boolean result decides directly whether the cycle continues. An Object[] is stored
	        // as fgDatas, so returning new Object[]{list} calls fgMethod(list) on the main thread,
	        // and fgTypes must match. null or any other type stops the cycle.
	        if (value instanceof Boolean)
	        	return (Boolean)value;
	        else if (value instanceof Object[]) {
	        	fgDatas = (Object[])value;
	        	return true;
	        }
        }
		catch (NoSuchMethodException e) {
			Logger.t("TaskSafeRef", bgMethod + " not found", Logger.LEVEL_WARN);
        }
		catch (Exception ex) {
			Logger.t("TaskSafeRef", "invoke method error", ex);
        }
		return false;
	}
	
	@Override
	public boolean onForeground() {
		try {
			Object value;
	        if (receiver instanceof Class) {
	        	Method call = ((Class<?>)receiver).getDeclaredMethod(fgMethod, fgTypes);
	        	// If the background method returned a Boolean, fgDatas still holds the value from
	        	// an earlier round or from the setter.
	        	value = call.invoke(null, fgDatas);
	        }
	        else {
	        	Method call = receiver.getClass().getDeclaredMethod(fgMethod, fgTypes);
	        	value = call.invoke(receiver, fgDatas);
	        }
	        // true runs another background pass with the same bgDatas, while an Object[] replaces
	        // bgDatas for that pass.
	        if (value instanceof Boolean)
	        	return (Boolean)value;
	        else if (value instanceof Object[]) {
	        	bgDatas = (Object[])value;
	        	return true;
	        }
        }
		catch (NoSuchMethodException e) {
			Logger.t("TaskSafeRef", fgMethod + " not found", Logger.LEVEL_WARN);
        }
		catch (Exception ex) {
			Logger.t("TaskSafeRef", "invoke method error", ex);
        }
		return false;
	}
	
	public TaskSafeRef receiver(Object receiver) {
		this.receiver = receiver;
		return this;
	}

	public TaskSafeRef bgMethod(String method) {
		this.bgMethod = method;
		return this;
	}

	public TaskSafeRef bgTypes(Class<?> types[]) {
		this.bgTypes = types;
		return this;
	}

	public TaskSafeRef bgDatas(Object datas[]) {
		this.bgDatas = datas;
		return this;
	}
	
	public TaskSafeRef fgMethod(String method) {
		this.fgMethod = method;
		return this;
	}

	public TaskSafeRef fgTypes(Class<?> types[]) {
		this.fgTypes = types;
		return this;
	}

	public TaskSafeRef fgDatas(Object datas[]) {
		this.fgDatas = datas;
		return this;
	}
}
