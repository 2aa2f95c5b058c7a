/*
 * Holds a reflective method call that can be built with chained setters and invoked later: the
 * target, method name, parameter types and argument values. When the target is a Class object, the
 * method is looked up on that class and called statically; otherwise it is looked up on the
 * object's runtime class. Lookup uses getDeclaredMethod, so inherited methods are not found.
 * data() places an argument into the first parameter whose type accepts it, and clone and
 * copyAndInvoke work on a copy, so a shared template keeps its own arguments.
 */
package com.elleno.util;

import java.lang.reflect.Method;

public class CallRef
{
    /** 对象, 可以类为单例, 也可以实例对象 */
    private Object receiver;
    /** 方法名 */
    private String method;
    /** 参数类型 */
    private Class<?>[] types;
    /** 参数值 */
    private Object[] datas;

    public CallRef(Object receiver, String method, Class<?>[] types, Object[] datas) {
        this.receiver = receiver;
        this.method = method;
        this.types = types;
        this.datas = datas;
    }
    public CallRef(Object receiver, String method) {
        this.receiver = receiver;
        this.method = method;
    }

    public CallRef receiver(Object receiver) {
        this.receiver = receiver;
        return this;
    }
    public CallRef method(String method) {
        this.method = method;
        return this;
    }
    public CallRef types(Class<?>[] types) {
        this.types = types;
        return this;
    }
    public CallRef datas(Object[] datas) {
        this.datas = datas;
        return this;
    }
    /**
     * Fills the first slot whose declared type accepts obj's class, e.g. with types {String,
     * Integer}, data(5) sets datas[1]. A value that matches no slot is dropped, and a second value
     * of the same type overwrites the same slot. types must be set before this call.
     */
    public CallRef data(Object obj) {
        if (datas == null) {
            datas = new Object[types.length];
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> zz = types[i];
            if (!zz.isAssignableFrom(obj.getClass()))
                continue;
            datas[i] = obj;
            break;
        }
        return this;
    }
    @Override
    public CallRef clone()
    {
        // Arguments are copied into a new array of types.length, so editing the clone's arguments
        // leaves this one unchanged; receiver and types stay shared.
        Object[] newdata = new Object[types.length];
        if (datas != null) {
            System.arraycopy(datas, 0, newdata, 0, datas.length);
        }
        return new CallRef(receiver, method, types, newdata);
    }
    /**
     * The passed result comes back unchanged when lookup or invocation fails, so it serves as the
     * fallback value; failures are only logged.
     */
    public Object invoke(Object result)
    {
        try {
            if (receiver instanceof Class<?>) {
                Method m = ((Class<?>)receiver).getDeclaredMethod(method, types);
                result = m.invoke(null, datas);
            } else {
                Method m = receiver.getClass().getDeclaredMethod(method, types);
                result = m.invoke(receiver, datas);
            }
        } catch(NoSuchMethodException err) {
            Logger.t("CallRef", method+" not found");
        } catch(Exception err) {
            Logger.t("CallRef", "invoke method error", err);
        }
        return result;
    }
    public Object invoke()
    {
        return invoke(null);
    }
    public Object copyAndInvoke(Object result, Object... args)
    {
        // The same copy as clone, so the arguments given here fill the copy's slots and never
        // alter this template.
        Object[] newdata = new Object[types.length];
        if (datas != null) {
            System.arraycopy(datas, 0, newdata, 0, datas.length);
        }
        CallRef call = new CallRef(receiver, method, types, newdata);
        if (args != null) for (int i = 0; i < args.length; i++) {
            call.data(args[i]);
        }
        return call.invoke(result);
    }
}
