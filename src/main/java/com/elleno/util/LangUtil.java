/*
 * Static helpers that convert between Java values and org.json values, flatten objects into
 * key/value parameter lists, hash bytes to hex, and pick apart strings and URLs. Outbound, toJson
 * dispatches on runtime type and recurses through toJsonArray, toJsonObject and the reflective
 * toMap, so nested lists, maps and field-bearing objects become nested JSONArray and JSONObject
 * values. Inbound, toObject fills declared fields by JSON key, and castObject converts each value
 * to the field's type, recursing through toList, toArray and the JSON toMap for containers. The
 * static logger is the only shared state, and caught failures generally fall back to null, an
 * empty value or a partly built result.
 */
package com.elleno.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Java 语言工具类
 */
public class LangUtil {

    /**
     * Shared static logger used by the catch blocks below to record an exception before a fallback
     * result is returned.
     */
    public static final Logger log = new Logger(LangUtil.class);

    /** 转换为16进制 */
    public static String toHex(byte b) {
        // Integer.toHexString sign-extends the byte, so a negative byte gives eight digits (-1
        // gives "ffffffff") and only the last two are kept; a small value such as 5 gives "5" and
        // is padded to "05".
        String s = Integer.toHexString(b);
        int l = s.length();
        if (l < 2) {
            s = "0" + s;
        } else if (l > 2) {
            s = s.substring(l - 2, l);
        }
        return s;
    }

    /** 转换为16进制 */
    public static String toHex(byte[] ba) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte, so the output is twice the array length.
        for (byte b : ba) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    /** 转换为16进制 */
    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        // A zero or negative length yields an empty string; reading past the end of data throws
        // ArrayIndexOutOfBoundsException.
        while (length > 0) {
            sb.append(toHex(data[offset]));
            length--;
            offset++;
        }
        return sb.toString();
    }

    /** 转换为MD5 */
    public static String toMD5(byte[] ba) {
        MessageDigest md = null;
        try {
            // If the algorithm is unavailable, getInstance throws, md stays null and the method
            // returns null instead of throwing.
            md = MessageDigest.getInstance("MD5");
        } catch (Exception ex) {
            log.d("MD5 error", ex);
        }
        if (md == null) return null;
        // An MD5 digest is 16 bytes, so the result is a 32-character lowercase hex string.
        byte[] md5 = md.digest(ba);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < md5.length; i++) {
            sb.append(toHex(md5[i]));
        }
        return sb.toString();
    }

    /** 转换为 sha1 */
    public static String toSHA1(byte[] ba) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA1");
        } catch (Exception ex) {
            log.d("SHA1 error", ex);
        }
        if (md == null) return null;
        // A SHA-1 digest is 20 bytes, giving a 40-character lowercase hex string; as with toMD5,
        // an unavailable algorithm yields null.
        byte[] sha1 = md.digest(ba);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sha1.length; i++) {
            sb.append(toHex(sha1[i]));
        }
        return sb.toString();
    }

    /** 将 Java 对象转换为 JSON 对象 */
    public static Object toJson(Object o) {
        // The first matching branch wins; values already legal in JSON pass through unchanged. A
        // null argument is not handled, so callers in this class test for null before calling.
        if (o instanceof Number || o instanceof Boolean
                || o instanceof JSONObject || o instanceof JSONArray) {
            // already a JSON value, keep as is
        } else if (o instanceof Date) {
            // Formats as yyyy-MM-dd HH:mm:ss in the default time zone; the "<" flag reuses the
            // same Date for the time part.
            o = String.format(Locale.US, "%tF %<tT", (Date) o);
        } else if (o instanceof JsonClass) {
            // Wrapping is on, so each field value is itself converted to its JSON form before the
            // JSONObject is built.
            o = new JSONObject(toMap(o, true));
        } else if (o instanceof List || o.getClass().isArray()) {
            o = toJsonArray(o);
        } else if (o instanceof Map) {
            o = toJsonObject((Map<?, ?>) o);
        } else if (o instanceof JsonModal) {
            o = ((JsonModal) o).toGeneric();
        } else {
            // Any other type, String included, falls back to its toString form.
            o = o.toString();
        }
        return o;
    }

    /** 将列表或数组转换为 JSONArray */
    public static JSONArray toJsonArray(Object o) {
        JSONArray ja = new JSONArray();
        try {
            if (o instanceof List) {
                // Lists are copied to Object[] so the reflective Array calls handle lists, object
                // arrays and primitive arrays alike; Array.get boxes primitive elements.
                o = ((List) o).toArray();
            }
            int len = Array.getLength(o);
            for (int i = 0; i < len; i++) {
                Object val = Array.get(o, i);
                // Null elements bypass toJson, which would throw on null via getClass.
                ja.put(val != null ? toJson(val) : null);
            }
        } catch (Exception ex) {
            // Any failure ends the loop; the elements converted so far are returned.
            log.d("to json error", ex);
        }
        return ja;
    }

    /** 将对象散列表转换为 JSONObject */
    public static JSONObject toJsonObject(Map<?, ?> map) {
        JSONObject jo = new JSONObject();
        try {
            for (Map.Entry<?, ?> en : map.entrySet()) {
                // Keys of any type are stored under their toString form.
                String s = en.getKey().toString();
                Object val = en.getValue();
                jo.put(s, val != null ? toJson(val) : null);
            }
        } catch (Exception ex) {
            log.d("to json error", ex);
        }
        return jo;
    }

    /** 将对象的字段转化成散列表 */
    public static Map<String, Object> toMap(Object obj, boolean wrap) {
        Map<String, Object> map = new HashMap<>();
        // getDeclaredFields covers only the runtime class itself, so inherited fields are not
        // included.
        Field[] fields = obj.getClass().getDeclaredFields();
        try {
            for (Field field : fields) {
                int mod = field.getModifiers();
                // Final and transient fields are left out, so they never reach JSON or request
                // parameters.
                if (Modifier.isFinal(mod) ||
                        Modifier.isTransient(mod)) continue;

                // If making a field accessible or reading it throws, the catch below ends the
                // whole loop and the fields collected so far are returned.
                field.setAccessible(true);
                Object val = field.get(obj);
                // Null fields are omitted, so the map never holds null values and toJson is never
                // called with null.
                if (val == null) continue;
                String fn = field.getName();
                // wrap true gives JSON-ready values for toJson; toParams passes false to keep raw
                // Java values for its own flattening.
                if (wrap) {
                    val = toJson(val);
                }
                map.put(fn, val);
            }
        } catch (Exception ex) {
            log.d("to map error", ex);
        }
        return map;
    }

    /** 将对象转换成网络参数 */
    @SuppressWarnings("unchecked")
    public static List<String> toParams(List<String> list, Object obj) {
        // Builds a flat list of alternating keys and string values, e.g. an object with name "a"
        // and tags ["x","y"] adds name, a, tags, x, tags, y; pair order follows HashMap iteration
        // and is not fixed.
        Map<String, Object> map;
        if (obj instanceof JsonClass) {
            map = toMap(obj, false);
        } else if (obj instanceof JSONObject) {
            map = toMap((JSONObject) obj, null);
        } else {
            // Any other input leaves list unchanged.
            return list;
        }

        for (Map.Entry<String, Object> en : map.entrySet()) {
            // Values are non-null here because both toMap variants skip null fields and JSON
            // nulls.
            Object ob = en.getValue();
            if (ob instanceof JsonClass) {
                // Nested objects are flattened into the same list without a key prefix, so their
                // field names appear at the top level and may repeat outer keys.
                toParams(list, ob);
            } else if (ob instanceof JSONObject) {
                toParams(list, ob);
            } else if (ob instanceof JSONArray) {
                String key = en.getKey();
                JSONArray ja = (JSONArray) ob;
                int len = ja.length();
                for (int i = 0; i < len; i++) {
                    list.add(key);
                    // Each array element repeats the key; optString renders the element as a
                    // string.
                    list.add(ja.optString(i));
                }
            } else if (ob.getClass().isArray()
                    || ob instanceof List) {
                String key = en.getKey();
                if (ob instanceof List) {
                    // A List is copied to Object[] so lists and arrays share the reflective loop,
                    // with each element turned into text by toString.
                    ob = ((List) ob).toArray();
                }
                int len = Array.getLength(ob);
                for (int i = 0; i < len; i++) {
                    list.add(key);
                    list.add(Array.get(ob, i).toString());
                }
            } else {
                list.add(en.getKey());
                list.add(ob.toString());
            }
        }
        return list;
    }

    /** 将对象转换成网络参数 */
    public static String[] toParams(Object obj) {
        ArrayList<String> list = new ArrayList<>();
        // Unsupported input leaves the list empty, giving an empty array.
        toParams(list, obj);
        return list.toArray(new String[list.size()]);
    }

    /** 合并网络参数 */
    public static String[] toParams(String[] params, JSONObject more) {
        // params may be null; the result has room for the existing entries plus two slots per key
        // of more, e.g. 4 params and 2 keys give length 8.
        int i = params != null ? params.length : 0;
        String[] nhs = new String[i + more.length() * 2];
        if (i > 0) { // copy first params
            System.arraycopy(params, 0, nhs, 0, i);
        }
        for (Iterator<?> ite = more.keys(); ite.hasNext(); ) { // merge more params
            // i starts just after the copied params and advances by 2, writing each key followed
            // by its value as a string.
            nhs[i] = ite.next().toString();
            nhs[i + 1] = more.optString(nhs[i]);
            i += 2;
        }
        return nhs;
    }

    /** 处理 java 的反义字符 */
    public static String escape(String text) {
        // With no backslash, the original string is returned unchanged.
        int dot = text.indexOf('\\');
        if (dot != -1) {
            StringBuilder buf = new StringBuilder();
            int pre = 0;
            do {
                if (dot > pre) {
                    buf.append(text, pre, dot);
                }
                // ++dot moves to the character after the backslash; pre always marks the first
                // unconsumed character of text.
                switch (text.charAt(++dot)) {
                    case 'x':
                        // x takes exactly two hex digits and u exactly four, e.g. the six
                        // characters backslash, u, 0, 0, 4, 1 become one char with code 0x41, and
                        // pre jumps past the digits.
                        buf.append((char) Integer.parseInt(
                                text.substring(dot + 1, dot + 3), 16));
                        pre = dot + 3;
                        break;
                    case 'u':
                        buf.append((char) Integer.parseInt(
                                text.substring(dot + 1, dot + 5), 16));
                        pre = dot + 5;
                        break;
                    case 'n':
                        buf.append('\n');
                        pre = dot + 1;
                        break;
                    case 't':
                        buf.append('\t');
                        pre = dot + 1;
                        break;
                    case 'r':
                        buf.append('\r');
                        pre = dot + 1;
                        break;
                    // Other escapes keep only the escaped character, so a doubled backslash gives
                    // one backslash and backslash-q gives q.
                    default:
                        buf.append(text.charAt(dot));
                        pre = dot + 1;
                        break;
                }
                // The loop ends when no backslash remains after pre, and the remaining tail is
                // then appended.
                dot = text.indexOf('\\', pre);
                if (dot != -1) continue;
                if (pre < text.length()) {
                    buf.append(text.substring(pre));
                }
                break;
            } while (true);
            text = buf.toString();
        }
        return text;
    }

    /** 转换JSON对象到 Java 类型 */
    public static Object castObject(Object o, Class<?> type) {
        // Primitive and wrapper targets are handled alike; any exception, including a
        // ClassCastException from the plain casts below, makes the result null.
        try {
            if (type == Integer.class || type == int.class) {
                // Numeric targets accept any Number and convert it with the matching xxxValue
                // call; non-numbers, numeric strings included, give null.
                if (o instanceof Number) {
                    o = ((Number) o).intValue();
                } else {
                    o = null;
                }
            } else if (type == Long.class || type == long.class) {
                if (o instanceof Number) {
                    o = ((Number) o).longValue();
                } else {
                    o = null;
                }
            } else if (type == Float.class || type == float.class) {
                if (o instanceof Number) {
                    o = ((Number) o).floatValue();
                } else {
                    o = null;
                }
            } else if (type == Double.class || type == double.class) {
                if (o instanceof Number) {
                    o = ((Number) o).doubleValue();
                } else {
                    o = null;
                }
            } else if (type == Byte.class || type == byte.class) {
                if (o instanceof Number) {
                    // byteValue keeps only the low 8 bits, e.g. 300 becomes 44.
                    o = ((Number) o).byteValue();
                } else {
                    o = null;
                }
            } else if (type == Short.class || type == short.class) {
                if (o instanceof Number) {
                    o = ((Number) o).shortValue();
                } else {
                    o = null;
                }
            } else if (type == Character.class || type == char.class) {
                if (o instanceof Number) {
                    // A Number becomes the char with that code; a String is unescaped and its
                    // first char used, e.g. backslash-n gives a newline. An empty string throws
                    // and the catch turns it into null.
                    o = (char) ((Number) o).intValue();
                } else if (o instanceof String) {
                    o = escape((String) o).charAt(0);
                } else {
                    o = null;
                }
            } else if (type == Boolean.class || type == boolean.class) {
                // These casts only check the type, so a JSON string for a Boolean target throws
                // and becomes null.
                o = (Boolean) o;
            } else if (type == String.class) {
                o = (String) o;
            } else if (JsonClass.class.isAssignableFrom(type)) {
                // Containers recurse: JsonClass types are built via toObject, arrays keep their
                // component type, and lists and maps hold raw JSON values because no element type
                // is passed.
                o = toObject((JSONObject) o, type);
            } else if (type.isArray()) {
                o = toArray((JSONArray) o, type.getComponentType());
            } else if (List.class.isAssignableFrom(type)) {
                o = toList((JSONArray) o, null);
            } else if (Map.class.isAssignableFrom(type)) {
                o = toMap((JSONObject) o, null);
            } else if (type == JSONObject.class) {
                o = (JSONObject) o;
            } else if (type == JSONArray.class) {
                o = (JSONArray) o;
            } else if (type == JsonModal.class) {
                o = new JsonModal(o);
            } else if (type == Object.class) {
                // any value is accepted as is
            } else {
                // Any other target type yields null, which toObject treats as leaving the field
                // unset.
                o = null;
            }
        } catch (Exception ex) {
            o = null;
            log.d("cast object error", ex);
        }
        return o;
    }

    /** 将 JSON 数组转换成列表 */
    public static List<Object> toList(JSONArray json, Class<?> type) {
        // JSON nulls become null entries so indexes match the source array; a null type stores
        // elements unconverted, and a failure returns what was read so far.
        ArrayList<Object> list = new ArrayList<>();
        try {
            int len = json.length();
            for (int i = 0; i < len; i++) {
                if (json.isNull(i)) {
                    list.add(null);
                } else if (type != null) {
                    list.add(castObject(json.get(i), type));
                } else {
                    list.add(json.get(i));
                }
            }
        } catch (Exception ex) {
            log.d("to array error", ex);
        }
        return list;
    }

    /** 将 JSON 数组转换成数组 */
    public static Object toArray(JSONArray json, Class<?> type) {
        Object o;
        if (type != null) {
            // Elements are cast through castObject and copied into an array of exactly that
            // component type, so int.class yields an int[]; with a null type an Object[] of raw
            // JSON values is returned.
            Object[] oa = toList(json, type).toArray();
            o = Array.newInstance(type, oa.length);
            for (int i = 0; i < oa.length; i++) {
                Array.set(o, i, oa[i]);
            }
        } else {
            o = toList(json, null).toArray();
        }
        return o;
    }

    /** 将 JSON 对象转换成散列表 */
    public static Map<String, Object> toMap(JSONObject json, Class<?> type) {
        Map<String, Object> map = new HashMap<>();
        try {
            for (Iterator<?> ite = json.keys(); ite.hasNext(); ) {
                String name = (String) ite.next();
                // Unlike toList, keys holding JSON null are skipped, so the map has no null
                // values.
                if (json.isNull(name)) continue;
                if (type != null) {
                    map.put(name, castObject(json.get(name), type));
                } else {
                    map.put(name, json.get(name));
                }
            }
        } catch (Exception ex) {
            log.d("to map error", ex);
        }
        return map;
    }

    // [utils]: json to object

    /** 将 JSON对象转换成指定类型对象 */
    @SuppressWarnings("unchecked")
    public static <T> T toObject(JSONObject json, Class<T> type) {
        Object t = null;
        try {
            // newInstance needs an accessible no-argument constructor; if it fails, the outer
            // catch leaves the result null.
            t = type.newInstance();
            for (Iterator<?> ite = json.keys(); ite.hasNext(); ) {
                String name = (String) ite.next();
                if (json.isNull(name)) continue;
                try {
                    // Only fields declared on type itself match; unknown keys are skipped
                    // silently, and other per-field errors are recorded without stopping the
                    // remaining keys.
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    Class tc = field.getType();
                    Object obj = castObject(json.get(name), tc);
                    // A null cast result means the value could not be converted, so the field
                    // keeps its default.
                    if (obj != null) {
                        field.set(t, obj);
                    }
                } catch (NoSuchFieldException e) {
                    /* skip just ignore */
                } catch (Exception ex) {
                    log.d("set field error", ex);
                }
            }
        } catch (Exception ex) {
            log.d("to object error", ex);
        }
        return (T) t;
    }

    /** 将 JSON文本转换成指定类型对象 */
    public static <T> T toObject(String json, Class<T> type) {
        Object o = null;
        try {
            // Malformed JSON text is caught here and gives null.
            o = toObject(new JSONObject(json), type);
        } catch (Exception ex) {
            log.d("to object error", ex);
        }
        return (T) o;
    }

    // [utils]: string

    /** 判断是否有长度 */
    public static boolean hasLength(String str) {
        return (str != null && str.length() > 0);
    }

    /** 判断是否有非空白字符 */
    public static boolean hasText(String str) {
        // Returns true at the first non-whitespace char; null, empty or all-whitespace strings
        // give false.
        if (hasLength(str)) {
            int strLen = str.length();
            for (int i = 0; i < strLen; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 判断是否为空 */
    public static boolean isEmpty(Object str) {
        // True only for null or a value equal to the empty String; whitespace-only strings are not
        // empty.
        return (str == null || "".equals(str));
    }

    /** 判断是否有字符包含在检查字符中 */
    public static boolean contains(String str, String chs) {
        // True when any character of str occurs in chs, e.g. "a=b" with "=&" is true; a null or
        // empty str gives false.
        if (hasLength(str)) {
            int strLen = str.length();
            for (int i = 0; i < strLen; i++) {
                if (chs.indexOf(str.charAt(i)) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** 查找字符位置 */
    public static int indexOf(String str, int ch, int end) {
        // end is tested before ch, so searching "a;b=c" for '=' up to ';' gives -1, while "a=b;c"
        // gives 1.
        if (hasLength(str)) {
            int strLen = str.length();
            for (int i = 0; i < strLen; i++) {
                char c = str.charAt(i);
                if (c == end) {
                    break;
                }
                if (c == ch) {
                    return i;
                }
            }
        }
        return -1;
    }

    // [utils]: json

    /** 检查字符串是否为 JSON 格式 */
    public static String checkJson(String text) {
        boolean flag = false;
        if (text != null && text.length() > 0) {
            // Only the first char is checked, without parsing, so malformed text with a leading
            // brace still passes.
            char ch = text.charAt(0);
            // is object or array
            flag = (ch == '{' || ch == '[');
        }
        return (flag ? text : null);
    }

    /** 检查字符串是否为 JSON 格式 */
    public static boolean hasJson(String text) {
        return checkJson(text) != null;
    }

    /** 检查字符串是否为 JSON 对象格式 */
    public static boolean hasJsonObject(String text) {
        // A non-null checkJson result guarantees non-empty text, so charAt(0) cannot fail.
        return checkJson(text) != null && text.charAt(0) == '{';
    }

    /** 检查字符串是否为 JSON 数组格式 */
    public static boolean hasJsonArray(String text) {
        return checkJson(text) != null && text.charAt(0) == '[';
    }

    /** 将字符串转化为 JSON 对象 */
    public static Object text2Json(String text) {
        if (text != null && text.length() > 0) {
            char ch = text.charAt(0);
            try {
                // The parser is chosen by the first char; other leading chars, whitespace
                // included, give null, as does a parse error.
                if (ch == '{') {
                    return new JSONObject(text);
                } else if (ch == '[') {
                    return new JSONArray(text);
                }
            } catch (Exception ex) {
                log.d("json format error", ex);
            }
        }
        return null;
    }

    /** 将参数对转换为 JSON 对象 */
    public static JSONObject args2Json(Object... args) {
        JSONObject jo = new JSONObject();
        try {
            // Arguments are read as key, value pairs, so a trailing unpaired key is ignored, e.g.
            // ("a", 1, "b") gives {"a":1}; null keys are skipped, and a non-String key throws and
            // ends the loop.
            for (int i = 1; i < args.length; i += 2) {
                if (args[i - 1] == null) continue;
                jo.put((String) args[i - 1], args[i]);
            }
        } catch (Exception ex) {
            log.d("json put error", ex);
        }
        return jo;
    }

    /** 将参数列表转换为 JSON数组 */
    public static JSONArray args2Array(Object... args) {
        JSONArray ja = new JSONArray();
        try {
            for (Object obj : args) {
                // Values are put as given, without the toJson conversion used by toJsonArray.
                ja.put(obj);
            }
        } catch (Exception ex) {
            log.d("json put error", ex);
        }
        return ja;
    }

    /** 叠加 JSON */
    public static Object join(Object one, Object two) {
        try {
            // JSON inputs are merged into one in place and one is returned; two may instead be
            // JSON text, which is parsed, and its keys overwrite equal keys in one.
            if (one instanceof JSONObject) {
                JSONObject jo = (JSONObject) one;
                JSONObject jt;
                if (two instanceof JSONObject) {
                    jt = (JSONObject) two;
                } else {
                    jt = new JSONObject((String) two);
                }
                for (Iterator<?> it = jt.keys(); it.hasNext(); ) {
                    String name = it.next().toString();
                    jo.put(name, jt.get(name));
                }
            } else if (one instanceof JSONArray) {
                JSONArray ja = (JSONArray) one;
                JSONArray jt;
                if (two instanceof JSONArray) {
                    jt = (JSONArray) two;
                } else {
                    jt = new JSONArray((String) two);
                }
                // Elements of two are appended after those of one.
                for (int i = 0, len = jt.length(); i < len; i++) {
                    ja.put(jt.get(i));
                }
            } else if (one.getClass().isArray()) {
                // Java arrays are left unchanged: a new array of one's component type is built,
                // e.g. lengths 2 and 3 give 5 with two's elements from index 2. A store type
                // mismatch is caught and gives null.
                Object ob = Array.newInstance(one.getClass().getComponentType(),
                        Array.getLength(one) + Array.getLength(two));
                System.arraycopy(one, 0, ob, 0, Array.getLength(one));
                System.arraycopy(two, 0, ob, Array.getLength(one), Array.getLength(two));
                one = ob;
            } else one = null;
        } catch (Exception ex) {
            log.d("join error", ex);
            one = null;
        }
        return one;
    }

    // [utils]: others

    /** 转换数据为字符串 */
    public static String string(byte[] data, int offset, int length) {
        // A length of zero or less counts back from the end of data, e.g. 10 bytes at offset 2
        // with length 0 give 8 bytes, and length -1 gives 7.
        if (length <= 0) length = data.length + length - offset;
        String s;
        try {
            // If decoding by the UTF-8 name throws, the platform default charset is used instead.
            s = new String(data, offset, length, "UTF-8");
        } catch (Exception e) {
            s = new String(data, offset, length);
        }
        return s;
    }

    /** 将像素转换成设备密度 */
    public static float px2dpF(float density, float px) {
        return px / density;
    }

    /** 将设备密度转换成像素 */
    public static float dp2pxF(float density, float dp) {
        return dp * density;
    }

    /** 将像素转换成设备密度 */
    public static int px2dp(float density, float px) {
        // Adding 0.5 before the int cast rounds positive values to nearest, e.g. density 1.5 and
        // 10 px give 6.67 + 0.5, truncated to 7.
        return (int) (px / density + 0.5F);
    }

    /** 将设备密度转换成像素 */
    public static int dp2px(float density, float dp) {
        return (int) (dp * density + 0.5F);
    }

    /** 获取URL的基本前缀 */
    public static String getBaseUrl(String url) {
        try {
            URL urlObj = new URL(url);
            return String.format("%s://%s%s", urlObj.getProtocol(), urlObj.getHost(),
                    urlObj.getPort() != -1 ? ":".concat(String.valueOf(urlObj.getPort())) : "");
        } catch (Exception ex) {
            log.d("url format error", ex);
        }
        return "";
    }

    /** 获取URL的相对目录 */
    public static String getRelativeUrl(String url) {
        int dot = url.lastIndexOf('/');
        return dot > 0 ? url.substring(0, dot) : "";
    }

    /** 获取URL的路径 */
    public static String getUrlPath(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getPath();
        } catch (Exception ex) {
            log.d("url format error", ex);
        }
        return "";
    }

    /** 获取URL的主机 */
    public static String getUrlHost(String url) {
        try {
            URL urlObj = new URL(url);
            return urlObj.getHost();
        } catch (Exception ex) {
            log.d("url format error", ex);
        }
        return "";
    }

    /** 通过反射获取类或类的父类中定义的字段 */
    static public Field getFieldRecursive(Class<?> clazz, String name) {
        // Returns the first match walking up the superclass chain, so a subclass field hides a
        // parent one; past Object the class becomes null and null is returned.
        for(; clazz != null; ) {
            try {
                return clazz.getDeclaredField(name);
            } catch (NoSuchFieldException ex) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }
}
