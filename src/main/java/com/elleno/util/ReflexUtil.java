/*
 * Resolves a path against an object by reflection, reading declared fields and calling declared
 * methods, and returns the final value or null. eval handles one path segment at a time and
 * recurses into the object held by each named field. A trailing "name(arg)" segment becomes a
 * method call: text2Type parses the literal argument, and toPrimitive maps its wrapper class to a
 * primitive type for the method lookup. Missing fields or methods and invocation errors are logged
 * and end the walk with a null result instead of being thrown.
 */
package com.elleno.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflexUtil {
	/**
	 * Parses a literal argument. JSON text becomes a JsonModal, quoted text loses its quotes, true
	 * or false becomes a Boolean, number-like text becomes a Float or an Integer, and anything
	 * else is returned unchanged. Input for which LangUtil.hasLength is false gives null.
	 */
	private static Object text2Type(String data) {
		Object value = data;
		if (LangUtil.hasLength(data)) {
			if (LangUtil.hasJson(data))
				value = new JsonModal(data);
			else if (data.matches("^[\"'].*[\"']$")) { //单引号或双引号标识的字符串
				// Drops the first and last characters, so 'abc' or "abc" becomes abc.
				data = data.substring(1, data.length() - 1);
				value = data;
			}
			else if (data.matches("(true)|(false)")) //布尔值
				value = Boolean.valueOf(data);
			else if (data.matches("[\\-\\+0]*x*\\d*(\\.\\d+)*(e[\\-\\+]*\\d+)*")) {
				if (LangUtil.contains(data, ".e")) //包括浮点或指数
					value = Float.parseFloat(data);
				else //非浮点或指数
					value = Integer.decode(data);
			}
		}
		else
			value = data = null;
		return value;
	}
	
	/**
	 * getDeclaredMethod matches exact parameter types, so an Integer argument has to be looked up
	 * as int.class. Classes not listed here, such as Short or String, are returned unchanged.
	 */
	private static Class<?> toPrimitive(Class<?> type) {
		if(type == Integer.class)
			type = int.class;
		else if(type == Long.class)
			type = long.class;
		else if(type == Float.class)
			type = float.class;
		else if(type == Double.class)
			type = double.class;
		else if(type == Boolean.class)
			type = boolean.class;
		return type;
	}
	
	/**
	 * data is the field path and target is the method name or path. condition is an optional
	 * argument, and conType is its declared parameter type, which defaults to condition's runtime
	 * class. When data and target are both empty and condition is a String, the condition is
	 * reused as the field path.
	 */
	public static Object eval(Object receiver, Class<?> conType, Object condition, String data, String target) {
		Object value = null;
		try {
			if (LangUtil.isEmpty(data)) { //无field名称
				if (LangUtil.isEmpty(target)) { //无method名称
					if (condition instanceof String) //以条件作为field表达式
						value = ReflexUtil.eval(receiver, null, null, (String)condition, null);
				}
				else { //有method名称
					int index = target.indexOf('.'); //字段与方法名以.分隔
					if (index > 0) { //有下一级字段
						// getDeclaredField sees only fields declared on the receiver's own class,
						// so a segment naming an inherited field ends in NoSuchFieldException and
						// null.
						Field field = receiver.getClass().getDeclaredField(target.substring(0, index));
						field.setAccessible(true);
						Object sub = field.get(receiver);
						if (sub != null) //下一级数据非空
							value = eval(sub, conType, condition, null, target.substring(index + 1));
					}
					else { //无下一级过滤
						if (condition != null) { //有查询条件
							// Without conType the runtime class is used, so a method declared with
							// a supertype parameter is not found for a subclass argument.
							Method call = receiver.getClass().getDeclaredMethod(target, conType == null ? condition.getClass() : conType);
							value = call.invoke(receiver, condition); //按条件调用方法
						}
						else { //无查询条件
							Method call = receiver.getClass().getDeclaredMethod(target);
							value = call.invoke(receiver); //无参调用方法
						}
					}
				}
			}
			else { //有field名称
				int index = LangUtil.indexOf(data, '.', '(');
				if (index > 0) { //有后续过滤规则
					Field field = receiver.getClass().getDeclaredField(data.substring(0, index));
					field.setAccessible(true);
					Object sub = field.get(receiver);
					if (sub != null) //下一级数据非空
						value = eval(sub, conType, condition, data.substring(index + 1), target);
				}
				else if ((index = data.indexOf('(')) > 0){ //有method后缀
					// Takes the text between the first '(' and the last ')'. For find('x') the
					// argument is the String x, so the lookup is find(String, String), or
					// find(conType, String, String) when a condition is given, and target is
					// passed as the final String.
					Object ext = ReflexUtil.text2Type(data.substring(index + 1, data.lastIndexOf(')')));
					Method method = null;
					if (ext != null) {
						if (condition != null) { //有查询条件
							method = receiver.getClass().getDeclaredMethod(data.substring(0, index),
									conType == null ? condition.getClass() : conType, toPrimitive(ext.getClass()), String.class);
							value = method.invoke(receiver, condition, ext, target);
						}
						else { //无查询条件
							method = receiver.getClass().getDeclaredMethod(data.substring(0, index), toPrimitive(ext.getClass()), String.class);
							value = method.invoke(receiver, ext, target);
						}
					}
					else {
						// When the literal parses to null, as for empty parentheses, the method
						// takes only the condition (if there is one) and target.
						if (condition != null) { //有查询条件
							method = receiver.getClass().getDeclaredMethod(data.substring(0, index),
									conType == null ? condition.getClass() : conType, String.class);
							value = method.invoke(receiver, condition, target);
						}
						else { //无查询条件
							method = receiver.getClass().getDeclaredMethod(data.substring(0, index), String.class);
							value = method.invoke(receiver, target);
						}
					}
				}
				else { //无其它规则
					// A plain name with no separator reads the field value directly.
					Field field = receiver.getClass().getDeclaredField(data);
					field.setAccessible(true);
					value = field.get(receiver);
				}
			}
		}
		catch (NoSuchMethodException ex) {
			// Lookup failures are logged at warning level, and value stays null.
			Logger.t("ReflexUtil", "method not found: " + ex.getMessage(), Logger.LEVEL_WARN);
		}
		catch (NoSuchFieldException ex) {
			Logger.t("ReflexUtil", "field not found: " + ex.getMessage(), Logger.LEVEL_WARN);
		}
		catch (Exception ex) {
			Logger.t("ReflexUtil", "invoke method error", ex);
		}
		return value;
	}
}
