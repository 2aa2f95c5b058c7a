/*
 * A delayed task that calls a named declared method by reflection and keeps the return value for
 * later reading through value(). TaskDelayed.run sleeps for the optional delay and then calls
 * onAfter. The constructors or fluent setters must supply the receiver, method name, parameter
 * types and arguments beforehand.
 */
package com.elleno.util;

import java.lang.reflect.Method;

public class TaskCallRef extends TaskDelayed {
    private Object receiver;
	private String method;
	private Class<?> types[];
	private Object datas[];
	private Object value;

	public TaskCallRef (Object receiver, String method, Class<?> types[], Object datas[]) {
		this.receiver = receiver;
		this.method = method;
		this.types = types;
		this.datas = datas;
    }
	
	public TaskCallRef (Object receiver, String method) {
		this.receiver = receiver;
		this.method = method;
    }
	
	public TaskCallRef (long delay) {
	    super(delay);
    }
	
	public TaskCallRef () {
    }
	
	@Override
	public void onAfter() {
		try {
	        // A Class receiver means a static method on that class. Any other receiver means an
	        // instance method declared on its exact runtime class, so inherited methods are not
	        // found.
	        if (receiver instanceof Class) {
	        	// Null types and datas are treated as empty arrays, which matches a no-argument
	        	// method.
	        	Method call = ((Class<?>)receiver).getDeclaredMethod(method, types);
	        	value = call.invoke(null, datas);
	        }
	        else {
	        	Method call = receiver.getClass().getDeclaredMethod(method, types);
	        	value = call.invoke(receiver, datas);
	        }
        }
		catch (NoSuchMethodException e) {
			Logger.t("TaskReflex", method + " not found");
        }
		catch (Exception ex) {
			Logger.t("TaskReflex", "invoke method error", ex);
        }
	}
	
	public TaskCallRef receiver(Object receiver) {
		this.receiver = receiver;
		return this;
	}

	public TaskCallRef method(String method) {
		this.method = method;
		return this;
	}

	public TaskCallRef types(Class<?> types[]) {
		this.types = types;
		return this;
	}

	public TaskCallRef datas(Object datas[]) {
		this.datas = datas;
		return this;
	}

	/**
	 * This stays null until onAfter succeeds, and also for void methods. Nothing synchronizes it,
	 * so another thread must first wait for the task, for example through Future.get or
	 * Thread.join.
	 */
	public Object value() {
		return value;
	}
}
