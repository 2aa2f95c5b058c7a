/*
 * A delayed task that calls a named declared method by reflection and discards the result, after
 * TaskDelayed.run has slept for the optional delay. TaskDispatcher's pushReflex, startReflex and
 * postReflex wrap calls in this class.
 */
package com.elleno.util;

import java.lang.reflect.Method;

public class TaskReflex extends TaskDelayed {
    private Object receiver;
	private String method;
	private Class<?> types[];
	private Object datas[];
	
	public TaskReflex (Object receiver, String method, Class<?> types[], Object datas[]) {
		this.receiver = receiver;
		this.method = method;
		this.types = types;
		this.datas = datas;
    }
	
	public TaskReflex (Object receiver, String method) {
		this.receiver = receiver;
		this.method = method;
    }
	
	public TaskReflex (long delay) {
	    super(delay);
    }
	
	public TaskReflex () {
    }
	
	@Override
	public void onAfter() {
		try {
	        // A Class receiver means a static call. Any other receiver means an instance method
	        // declared on its exact runtime class, so inherited methods are not found.
	        if (receiver instanceof Class) {
	        	Method call = ((Class<?>)receiver).getDeclaredMethod(method, types);
	        	call.invoke(null, datas);
	        }
	        else {
	        	// A null receiver throws NullPointerException here, which the general handler
	        	// logs.
	        	Method call = receiver.getClass().getDeclaredMethod(method, types);
	        	call.invoke(receiver, datas);
	        }
        }
		catch (NoSuchMethodException e) {
			// A missing method is logged as a warning, and the task ends without calling anything.
			Logger.t("TaskReflex", method + " not found", Logger.LEVEL_WARN);
        }
		catch (Exception ex) {
			Logger.t("TaskReflex", "invoke method error", ex);
        }
	}
	
	public TaskReflex receiver(Object receiver) {
		this.receiver = receiver;
		return this;
	}

	public TaskReflex method(String method) {
		this.method = method;
		return this;
	}

	public TaskReflex types(Class<?> types[]) {
		this.types = types;
		return this;
	}

	public TaskReflex datas(Object datas[]) {
		this.datas = datas;
		return this;
	}
}
