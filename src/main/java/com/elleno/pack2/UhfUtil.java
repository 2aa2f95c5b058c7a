/*
 * Bridges string-based commands to a UHF tag-reader manager that is reached only through
 * reflection, and returns every outcome as a JsonModal. call is the entry point: given an "args"
 * array, it resolves a method of the manager singleton by name and by a parameter signature that
 * toArguments builds, invokes it and flattens the return value. Without "args" it handles command
 * keys that dump enum and constant tables (getEnum, getFinal) or register and unregister one
 * shared broadcast receiver. toArguments uses toArgument to resolve "${...}" references, and
 * toClass and toPrimitive to pick parameter types. The static tagInventoryListener is the only
 * shared state.
 */
package com.elleno.pack2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.view.WebCoreView;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UhfUtil {
    /**
     * Maps a wrapper class to its primitive type so that reflective lookups match methods declared
     * with primitive parameters, e.g. a JSON number read as Integer becomes int. Any other class,
     * including String and the primitives themselves, is returned unchanged.
     */
    public static Class<?> toPrimitive(Class<?> clazz) {
        if (clazz == Integer.class)
            clazz = Integer.TYPE;
        else if (clazz == Long.class)
            clazz = Long.TYPE;
        else if (clazz == Float.class)
            clazz = Float.TYPE;
        else if (clazz == Double.class)
            clazz = Double.TYPE;
        else if (clazz == Boolean.class)
            clazz = Boolean.TYPE;
        else if (clazz == Character.class)
            clazz = Character.TYPE;
        else if (clazz == Short.class)
            clazz = Short.TYPE;
        else if (clazz == Byte.class)
            clazz = Byte.TYPE;
        return clazz;
    }

    /**
     * Decodes a one-letter type code used in signature declarations. Lower-case letters give
     * String and primitives, upper-case letters give collection, Class, CharSequence and JsonModal
     * types, and any unknown letter, '*' included, falls back to Object.
     */
    public static Class<?> toClass(char chr) {
        Class<?> type;
        switch (chr) {
            case 's': type = String.class; break;
            case 'i': type = Integer.TYPE; break;
            case 'l': type = Long.TYPE; break;
            case 'f': type = Float.TYPE; break;
            case 'd': type = Double.TYPE; break;
            case 'b': type = Boolean.TYPE; break;
            case 'a': type = Character.TYPE; break;
            case 'y': type = Byte.TYPE; break;
            case 'h': type = Short.TYPE; break;
            case 'M': type = Map.class; break;
            case 'H': type = HashMap.class; break;
            case 'L': type = List.class; break;
            case 'A': type = ArrayList.class; break;
            case 'C': type = Class.class; break;
            case 'S': type = CharSequence.class; break;
            case 'J': type = JsonModal.class; break;
            default: type = Object.class;
        }
        return type;
    }

    /**
     * Resolves a string of the form ${...} into a value; any other value, including non-strings,
     * is returned as it is.
     */
    public static Object toArgument(Object value) {
        if (value instanceof String) {
            String string = (String) value;
            // The body may hold word characters, '+', '.' and '$', so nested class names such as
            // Outer$Inner are accepted.
            if (string.matches("\\$\\{[\\w+\\.\\$]+\\}")) {
                string = string.substring(2, string.length() - 1);
                // The last dot selects the form. A trailing dot names a class (${pkg.Cls.} gives
                // the Class object). A single leading dot passes the remaining name to call,
                // wrapped in a one-element JsonModal, and uses the JsonModal that call returns. A
                // dot inside reads a public static field (${pkg.Cls.FIELD}). A body with no dot
                // becomes null.
                int index = string.lastIndexOf('.');
                if (index != -1) {
                    try {
                        if (index == string.length() - 1) {
                            value = Class.forName(string.substring(0, index));
                        } else if (index == 0) {
                            value = call(new JsonModal(new String[] {string.substring(1)}));
                        } else {
                            value = Class.forName(string.substring(0, index)).
                                    getField(string.substring(index + 1)).get(null);
                        }
                    } catch (Exception e) {
                        // A failed lookup is logged and turns only this argument into null instead
                        // of aborting the whole call.
                        Logger.t("ufh", "to argument error", e);
                        value = null;
                    }
                } else {
                    value = null;
                }
            }
        }
        return value;
    }

    /**
     * Builds parameter types and values for a reflective call from args, starting at offset, and
     * returns them as {Class<?>[] types, Object[] values}. Both arrays are null when args has no
     * element at offset. If the element at offset is a JSONArray followed by at least one more
     * element, it is read as a signature declaration holding one code string per following value;
     * otherwise every element from offset on is a plain value.
     */
    public static Object[] toArguments(JsonModal args, int offset) {
        Class<?>[] clss = null;
        Object[] values = null;
        if (args.length() > offset) {
            // A lone JSONArray in the last position counts as a value, not a declaration, so a
            // call passing a single array still works.
            if (!(args.opt(offset) instanceof JSONArray) || args.length() <= offset + 1) { //纯值列表
                clss = new Class<?>[args.length() - offset];
                values = new Object[clss.length];
                for (int j = 0, i = offset; j < clss.length; j++, i++) {
                    values[j] = toArgument(args.opt(i));
                    if (values[j] != null) {
                        // Types are inferred from runtime classes and narrowed to primitives; e.g.
                        // args ["m", 30, "x"] with offset 1 give types {int, String} and values
                        // {30, "x"}.
                        clss[j] = toPrimitive(values[j].getClass());
                    } else { //允许空的例外
                        // A null value reveals no type, so Object is used, and getMethod only
                        // matches a method whose parameter is declared as Object.
                        clss[j] = Object.class;
                    }
                }
            } else { //值列表 + 列表声明(实现动态签名)
                String string;
                JsonModal asign = args.getModal(offset);
                // The declaration may be shorter than the value list; values past its end, or with
                // a null code, use the automatic inference in the last branch.
                int count = asign.length();
                clss = new Class<?>[args.length() - offset - 1];
                values = new Object[clss.length];
                for (int j = 0, i = offset + 1; j < clss.length; j++, i++) {
                    values[j] = toArgument(args.opt(i));
                    if (j < count && (string = asign.optString(j)) != null) {
                        // An empty code keeps the exact runtime class without primitive narrowing,
                        // e.g. Integer rather than int.
                        if (string.length() == 0) {
                            if (values[j] != null) {
                                clss[j] = values[j].getClass();
                            } else { //允许空的例外
                                clss[j] = Object.class;
                            }
                        } else if (string.length() == 1) { //原始类型
                            // One letter declares the type through toClass without converting the
                            // value, relying on Method.invoke to unbox and widen it; e.g. code "l"
                            // with value 5 targets a long parameter.
                            clss[j] = toClass(string.charAt(0));
                        } else if (string.length() == 2) { //复合类型
                            // Two letters pair a type letter with a mode letter. 'o' casts the
                            // value, 'e' evaluates it as a nested call, L/A/M/H build collections
                            // whose elements have the first letter's type, and any other second
                            // letter declares an array of that type.
                            switch (string.charAt(1)) {
                                case 'o': //已有对象
                                    clss[j] = toClass(string.charAt(0));
                                    // LangUtil.castObject converts the existing value so that it
                                    // matches the declared type.
                                    values[j] = LangUtil.castObject(values[j], clss[j]);
                                    break;
                                case 'e': //类标识(符) 类对象(实例)
                                    // The value is sent to call as a nested command, and the
                                    // JsonModal that call returns becomes the argument. A first
                                    // letter of '*' takes the parameter type from that result's
                                    // class; any other letter goes through toClass.
                                    values[j] = call(new JsonModal(values[j]));
                                    clss[j] = string.charAt(0) != '*' ?
                                            toClass(string.charAt(0)) : (
                                            values[j] != null ? values[j].getClass() : Object.class);
                                    break;
                                case 'L':
                                    clss[j] = List.class;
                                    // Only JSONArray values are converted; any other value is
                                    // passed unchanged against the List parameter type.
                                    if (values[j] instanceof JSONArray) {
                                        values[j] = LangUtil.toList((JSONArray) values[j], toClass(string.charAt(0)));
                                    }
                                    break;
                                case 'A':
                                    clss[j] = ArrayList.class;
                                    if (values[j] instanceof JSONArray) {
                                        values[j] = LangUtil.toList((JSONArray) values[j], toClass(string.charAt(0)));
                                    }
                                    break;
                                case 'M':
                                    clss[j] = Map.class;
                                    if (values[j] instanceof JSONObject) {
                                        values[j] = LangUtil.toMap((JSONObject) values[j], toClass(string.charAt(0)));
                                    }
                                    break;
                                case 'H':
                                    clss[j] = HashMap.class;
                                    if (values[j] instanceof JSONObject) {
                                        values[j] = LangUtil.toMap((JSONObject) values[j], toClass(string.charAt(0)));
                                    }
                                    break;
                                default: //原始类型数组
                                    // An empty array instance yields the array class; e.g. code
                                    // "ix" declares int[] and converts a JSONArray value into an
                                    // int array.
                                    clss[j] = Array.newInstance(toClass(string.charAt(0)), 0).getClass();
                                    if (values[j] instanceof JSONArray) {
                                        values[j] = LangUtil.toArray((JSONArray) values[j], toClass(string.charAt(0)));
                                    }
                            }
                        } else { //类对象
                            try {
                                // Three or more characters form a fully qualified class name; an
                                // unknown name falls back to Object instead of failing the call.
                                clss[j] = Class.forName(string);
                            } catch (Exception e) {
                                Logger.t("ufh", "to arguments error", e);
                                clss[j] = Object.class;
                            }
                        }
                    } else { //自动识别
                        if (values[j] != null) {
                            clss[j] = toPrimitive(values[j].getClass());
                        } else {
                            clss[j] = Object.class;
                        }
                    }
                }
            }
        }
        return new Object[] {clss, values};
    }

    /**
     * Reads an enum of the reader library, named relative to its package, into a JsonModal that
     * maps each constant's name() to the result of its value() method. A class that isn't an enum
     * yields an empty modal. Any reflection failure is logged, and the entries filled so far are
     * returned.
     */
    public static JsonModal getEnum(String name) {
        JsonModal result = new JsonModal(false);
        try {
            Class<?> clazz = Class.forName("com.nlscan.android.uhf." + name);
            Object[] values = clazz.getEnumConstants();
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    result.put((String) clazz.getMethod("name").invoke(values[i]),
                            clazz.getMethod("value").invoke(values[i]));
                }
            }
        } catch (Exception e) {
            Logger.t("ufh", "get enum error", e);
        }
        return result;
    }

    /**
     * Collects the declared final fields of the named class as name/value pairs. Values are read
     * with get(null), as for static fields, and an exception stops the loop, keeping the entries
     * already put.
     */
    public static JsonModal getFinal(String name) {
        JsonModal result = new JsonModal(false);
        try {
            Class<?> clazz = Class.forName("com.nlscan.android.uhf." + name);
            Field[] values = clazz.getDeclaredFields();
            for (int i = 0; i < values.length; i++) {
                if (Modifier.isFinal(values[i].getModifiers())) {
                    result.put(values[i].getName(), values[i].get(null));
                }
            }
        } catch (Exception e) {
            Logger.t("ufh", "get final error", e);
        }
        return result;
    }

    /**
     * Handles one request. data either carries "args" = [methodName, optional signature,
     * values...], which invokes a method on the UHFManager singleton, or it carries command keys
     * that are checked in turn. "enums" and "finals" list class names to dump.
     * "registerTagInventoryListener", whose value names the JavaScript function to call, and
     * "unRegisterTagInventoryListener" manage the receiver. Errors are logged, and result keeps
     * whatever was put before them.
     */
    public static JsonModal call(JsonModal data) {
        JsonModal result = new JsonModal(false);
        try {
            Class<?> clazz = Class.forName("com.nlscan.android.uhf.UHFManager");
            // getInstance is resolved before either branch runs, so a missing manager class makes
            // even the enum and final commands fail into the catch.
            Object tool = clazz.getMethod("getInstance").invoke(null);
            JsonModal args = data.optModal("args");
            if (args == null) { //命令分支
                // Each class name in the request's "enums" array is expanded into result's "enums"
                // entry. The paired pop calls return both result and data to their top level
                // before the next key is checked.
                if (data.asModal("enums") != null) {
                    result.push("enums", true);
                    for (int i = 0; i < data.length(); i++) {
                        result.put(getEnum(data.optString(i)));
                    }
                    result.pop();
                    data.pop();
                }
                if (data.asModal("finals") != null) {
                    result.push("finals", true);
                    for (int i = 0; i < data.length(); i++) {
                        result.put(getFinal(data.optString(i)));
                    }
                    result.pop();
                    data.pop();
                }
                if (data.exist("registerTagInventoryListener")) {
                    // An existing receiver already bound to the current top activity is kept as it
                    // is. Otherwise it is unregistered from its old activity and registered again
                    // on the new one under the new entry name.
                    if (tagInventoryListener != null) {
                        if (tagInventoryListener.main != CoreActivity.getActivity(-1)) {
                            try {
                                unRegisterTagInventoryListener(tagInventoryListener);
                            } catch (IllegalArgumentException e) {
                                Logger.t("ufh", "unregister error", e);
                            }
                            tagInventoryListener.main = CoreActivity.getActivity(-1);
                            tagInventoryListener.entry = data.optString("registerTagInventoryListener");
                            registerTagInventoryListener(tagInventoryListener);
                        }
                        // detail is 1 whenever a receiver already existed, even if it was just
                        // moved.
                        result.put("detail", 1);
                    } else {
                        tagInventoryListener = new TagInventoryListener(CoreActivity.getActivity(-1),
                                data.optString("registerTagInventoryListener"));
                        // registerTagInventoryListener always returns true, so a new registration
                        // reports 0.
                        result.put("detail", registerTagInventoryListener(tagInventoryListener) ? 0 : -1);
                    }
                }
                if (data.exist("unRegisterTagInventoryListener")) {
                    // With no receiver, unregistering reports 1. Otherwise the shared field is
                    // cleared after unregistering, so the next register command creates a new
                    // receiver.
                    if (tagInventoryListener == null) {
                        result.put("detail", 1);
                    } else {
                        result.put("detail", unRegisterTagInventoryListener(tagInventoryListener) ? 0 : -1);
                        tagInventoryListener = null;
                    }
                }
            } else {
                String command = args.optString(0);
                // Element 0 is the method name; everything from index 1 goes to toArguments.
                Object[] arguments = toArguments(args, 1);
                // getMethod only finds public methods whose parameter types equal the built
                // signature exactly, which is why toArguments narrows wrappers to primitives. When
                // no values follow the name, both arrays are null, and getMethod and invoke treat
                // that as no parameters.
                Method method = clazz.getMethod(command, (Class<?>[]) arguments[0]);
                Object object = method.invoke(tool, (Object[]) arguments[1]);
                if (object != null) {
                    Class<?> objectClass = object.getClass();
                    // Wrapped primitives are put as they are. An enum is replaced by its value()
                    // result, and any other object except arrays, Lists and Maps is converted by
                    // LangUtil.toMap.
                    if (!toPrimitive(objectClass).isPrimitive()) { //复杂类型
                        if (objectClass.isEnum()) {
                            object = objectClass.getMethod("value").invoke(object);
                        } else if (!objectClass.isArray() &&
                                !(object instanceof List) && !(object instanceof Map)) {
                            object = LangUtil.toMap(object, true);
                        }
                    }
                }
                result.put("detail", object);
            }
        } catch (Exception e) {
            Logger.t("ufh", "call error", e);
        }
        return result;
    }

    /**
     * Receiver bound to one activity. It forwards inventory result broadcasts to the JavaScript
     * function named by entry in that activity's first web port. call reassigns main and entry
     * when the receiver moves to another activity.
     */
    static class TagInventoryListener extends BroadcastReceiver {
        private CoreActivity main;
        private String entry;

        public TagInventoryListener(CoreActivity main, String entry) {
            this.main = main;
            this.entry = entry;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // A finishing activity, or one without a base layout, can't run the script. The
            // receiver then unregisters itself and, if it is still the shared one, clears the
            // static field so that the next register command starts afresh.
            if (main.isFinishing() || main.getBaseLayout() == null) {
                unRegisterTagInventoryListener(this);
                if (this == tagInventoryListener) {
                    tagInventoryListener = null;
                }
                return;
            }
            Parcelable[] arr = intent.getParcelableArrayExtra("tag_info");
            // Broadcasts without tag entries are ignored, so the page never gets an empty
            // callback.
            if (arr == null || arr.length == 0)
                return;
            // A missing start time defaults to 0.
            long time = intent.getLongExtra("extra_start_reading_time", 0);
            JsonModal data = new JsonModal(true);
            for (int i = 0; i < arr.length; i++) {
                data.put(LangUtil.toMap(arr[i], true));
            }
            WebCoreView core = main.getBaseLayout().getWebPort(0);
            if (core != null) {
                // Builds a script such as onTags([{...},{...}],0): the entry name, the tags as a
                // JSON array with one map per tag, and the start time.
                core.postJavascript(String.format("%s(%s,%d)", entry, data, time));
            }
        }
    }

    /**
     * The single shared receiver; it is null before the first register command and after
     * unregistration.
     */
    private static TagInventoryListener tagInventoryListener;

    /**
     * Registers on the listener's current activity for the reader's result action and always
     * reports true.
     */
    private static boolean registerTagInventoryListener(TagInventoryListener listener) {
        IntentFilter intentfilter = new IntentFilter(
                "nlscan.intent.action.uhf.ACTION_RESULT");
        listener.main.registerReceiver(listener, intentfilter);
        return true;
    }

    /**
     * Unregisters from the listener's current activity, so main must still be the activity it was
     * registered on; otherwise Android throws IllegalArgumentException.
     */
    private static boolean unRegisterTagInventoryListener(TagInventoryListener listener) {
        listener.main.unregisterReceiver(listener);
        return true;
    }
}
