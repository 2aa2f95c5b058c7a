/*
 * Acts as the invocation handler of a dynamic proxy: each call is forwarded to the target object.
 * When the declaring class has a same-named method carrying LogField, the call is logged before
 * and after, with the elapsed milliseconds. Arguments are labelled with the annotation's names and
 * masked through checkSecretInfo. A result whose text parses as JSON has its sessionId encrypted
 * through checkResultSecretInfo. Exceptions thrown by the target are unwrapped and rethrown as
 * they are.
 */
package com.zentafen.common.proxy;

import android.text.TextUtils;

import com.zentafen.common.utils.LogUtil;
import com.zentafen.common.utils.SecretUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对外接口切面监听，打印入参、返回值、耗时
 */
public class LogProxyHandler implements InvocationHandler {

	public final Object target;

	public LogProxyHandler(Object obj) {
		target = obj;
	}

	/**
	 * 对返回值进行显示校验
	 * 
	 * @param method
	 * @param result
	 * @return
	 */
	public String checkResultSecretInfo(Method method, Object result) {
		String str = result == null || TextUtils.isEmpty(result.toString())
				? "" : result.toString();
		if (TextUtils.isEmpty(str)) {
			return str;
		}
		try {
			// Text that is not JSON throws JSONException, is logged at debug level and is returned
			// unchanged; only a non-empty sessionId is replaced.
			JSONObject obj = new JSONObject(result.toString());
			String sessionId = obj.optString("sessionId");
			if (!TextUtils.isEmpty(sessionId)) {
				obj.put("sessionId", SecretUtils.encryptInfo(sessionId));
			}
			return obj.toString();
		} catch (JSONException e) {
			LogUtil.d("LogProxyHandler",
					"checkResultSecretInfo: method=" + method.getName()
							+ ", object=" + str);
		}
		return str;
	}

	/**
	 * 对入参进行显示校验
	 *
	 * @param sKey
	 * @param inParam
	 * @return
	 */
	public String checkSecretInfo(String sKey, String inParam) {
		String inParamStr = "";
		List<String> privateParamList = Arrays.asList("name", "uername",
				"authData", "cipherStr", "tgt", "authnContextId", "appKey",
				"appSecret");
		List<String> secretParamList = Arrays.asList("pin", "pass", "Pwd",
				"passWord", "newPasswd", "oldPasswd", "passwd", "pwd",
				"oldPin", "newPin");
		// Matching is exact and case-sensitive: "Pwd" and "pwd" are both listed, but "PIN" passes
		// through unmasked.
		if (secretParamList.contains(sKey)) {
			inParamStr = SecretUtils.replaceStr2Star(inParam);
		} else if (privateParamList.contains(sKey)) {
			inParamStr = SecretUtils.encryptInfo(inParam);
		} else {
			inParamStr = inParam;
		}
		return inParamStr;
	}

	@Override
	public Object invoke(Object proxy, final Method method, Object[] args)
			throws IllegalAccessException, InvocationTargetException {
		long start = System.currentTimeMillis();
		// Matched by name only, so with overloads the first annotated declaration found supplies
		// the argument names.
		Method logMethod = findLogMethod(method);
		if (logMethod != null) {
			LogUtil.i("LogProxyHandler",
					"对外接口 [" + target.getClass().getSimpleName() + "] "
							+ method.getName() + " 入参为：" + inParameter(logMethod, args));
		}
		Object result;
		try {
			result = method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception, or the wrapper when it has no cause, so callers
			// see the original type; no return-value log is written in that case.
			throw LogProxyHandler.<RuntimeException>rethrow(
					e.getCause() != null ? e.getCause() : e);
		}
		if (logMethod != null) {
			long end = System.currentTimeMillis();
			LogUtil.i("LogProxyHandler",
					"对外接口 [" + target.getClass().getSimpleName() + "] "
							+ method.getName() + " 返回值为："
							+ checkResultSecretInfo(logMethod, result)
							+ "    接口耗时：" + (end - start) + "ms");
		}
		return result;
	}

	/**
	 * The cast to T is erased, so a checked Throwable escapes without being declared; the return
	 * type only lets the caller write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	public final Method findLogMethod(Method method) {
		if (method == null) {
			return null;
		}
		String name = method.getName();
		for (Method tmp : method.getDeclaringClass().getDeclaredMethods()) {
			if (tmp.getName().equals(name)
					&& tmp.getAnnotation(LogField.class) != null) {
				return tmp;
			}
		}
		return null;
	}

	/**
	 * 对参数进行拼装
	 *
	 * @param method
	 * @param args
	 * @return
	 */
	public String inParameter(Method method, Object[] args) {
		if (args == null) {
			return "无参数";
		}
		StringBuilder inParam = new StringBuilder();
		LogField annotation = method.getAnnotation(LogField.class);
		if (annotation == null) {
			return "无注解";
		}
		String[] annoStrings = annotation.value();
		// The argument at position i is labelled with the i-th annotation name; positions without
		// a non-empty name are skipped.
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				inParam = new StringBuilder("无参数");
			} else {
				String strKey = annoStrings.length > i ? annoStrings[i] : "";
				if (!TextUtils.isEmpty(strKey) && args[i] != null) {
					String strValue = args[i] == null ? ""
							: args[i].toString();
					strValue = checkSecretInfo(strKey, strValue);
					inParam.append("\"").append(strKey).append("\":")
							.append(strValue).append(", ");
				}
			}
		}
		// Drops the trailing ", " and any newlines, then wraps the rest in braces: names {pin, id}
		// with args ("1234", 7) give {"pin":starred 1234, "id":7}.
		inParam = inParam.length() == 0 ? new StringBuilder("无参数")
				: new StringBuilder("{"
						+ new StringBuilder(inParam.substring(0,
								inParam.length() - 2)).toString()
								.replaceAll("\n", "") + "}");
		return inParam.toString();
	}
}
