/*
 * Wraps one JSON container, a JSONObject in jo or a JSONArray in ja, built by setModal from
 * strings, org.json values, maps, lists, arrays, JsonClass instances or another JsonModal. It
 * exposes org.json style accessors keyed by name for the object case and by index for the array
 * case. The get methods rethrow library failures as RuntimeException, the opt methods fall back to
 * defaults, and both turn JSONObject.NULL into Java null. A LinkedList of earlier containers lets
 * one instance act as a cursor: push or asModal descends into a child, and pop, skip or reset goes
 * back.
 */
package com.elleno.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * After construction exactly one of jo and ja is non-null, and every navigation method clears both
 * before calling setModal again so that rule is kept.
 */
public class JsonModal {

    /**
     * Current container in object mode and null in array mode; isObject, isArray, length and
     * toGeneric pick the mode from this field alone.
     */
    private JSONObject jo;
    private JSONArray ja;
    /**
     * Containers that were current before each push or asModal, oldest first, so the first entry
     * is the root and the last is the immediate parent; null until the first descent and again
     * after reset(Object).
     */
    private LinkedList<Object> ll;

    /**
     * 根据Json数据创建代理实例
     *
     * @param data 被代理的数据，可以是以下情况： <table width="100%" cellpadding="1" cellspacing="1" border="1">
     * <tr><td>类型</td><td colspan="2">描述</td></tr> <tr><td>String</td><td colspan="2">解析出JSONObject或JSONArray再代理</td></tr>
     * <tr><td>JSONObject/JSONArray</td><td colspan="2">被代理的目标</td></tr> <tr><td>JsonClass子类</td><td colspan="2">随后转换为JSONObject再代理</td></tr>
     * <tr><td>Map</td><td colspan="2">随后转换为JSONObject再代理</td></tr> <tr><td>List</td><td colspan="2">随后转换为
     * JSONArray 再代理
     * </td></tr> <tr><td>数组</td><td colspan="2">随后转换为JSONArray再代理</td></tr>
     * <tr><td width="25%">JsonModal</td><td colspan="2" width="75%">随后取出JSONObject
     * 和JSONArray分别保存，调用toGeneric时优先返回JSONObject</td></tr>
     * </table>
     */
    public JsonModal(Object data) {
        this.setModal(data);
    }

    /**
     * 根据数据设置当前实例的内部数据
     */
    private void setModal(Object data) {
        // Null is rejected first, so the later getClass call in the List or array test never sees
        // null.
        if (data == null) throw new RuntimeException("data is null");
        if (data instanceof String) {
            String str = (String) data;
            // Only the first character picks the parser, so an empty string, leading whitespace or
            // any other first character ends in the data is empty error rather than a parse error.
            if (str.length() > 0) {
                char tmp = str.charAt(0);
                if (tmp == '{') {
                    try {
                        data = new JSONObject(str);
                    } catch (Exception cause) {
                        throw new RuntimeException("json format error", cause);
                    }
                } else if (tmp == '[') {
                    try {
                        data = new JSONArray(str);
                    } catch (Exception cause) {
                        throw new RuntimeException("json format error", cause);
                    }
                } else data = null;
            } else data = null;
            if (data instanceof JSONObject) {
                this.jo = (JSONObject) data;
            } else if (data instanceof JSONArray) {
                this.ja = (JSONArray) data;
            } else {
                throw new RuntimeException("data is empty");
            }
        } else if (data instanceof JSONObject) {
            this.jo = (JSONObject) data;
        } else if (data instanceof JSONArray) {
            this.ja = (JSONArray) data;
        } else if (data instanceof Boolean) {
            if ((Boolean) data) {
                this.ja = new JSONArray();
            } else {
                this.jo = new JSONObject();
            }
        } else if (data instanceof JsonClass) {
            this.jo = new JSONObject(LangUtil.toMap(data, true));
        } else if (data instanceof Map) {
            this.jo = LangUtil.toJsonObject((Map) data);
        } else if (data instanceof List || data.getClass().isArray()) {
            this.ja = LangUtil.toJsonArray(data);
        } else if (data instanceof JsonModal) {
            JsonModal tmp = (JsonModal) data;
            this.jo = tmp.jo;
            this.ja = tmp.ja;
        } else {
            throw new RuntimeException("data type unknown");
        }
    }

    /* region JsonObject */

    ///////////////////////////////////////////////////////////
    // 作为JSONObject的方法                                      //
    ///////////////////////////////////////////////////////////

    public int length() {
        // Falls back to the array whenever no object is held, giving the key count in object mode
        // and the element count in array mode.
        return this.jo != null ? this.jo.length() : this.ja.length();
    }

    public Iterator<?> keys() {
        // Object mode only, since jo is null in array mode.
        return this.jo.keys();
    }

    public boolean isNull(String name) {
        // org.json reports true both for a missing key and for a key holding JSONObject.NULL, so
        // isNull and exist cannot tell these apart.
        return this.jo.isNull(name);
    }

    public boolean exist(String name) {
        return !this.jo.isNull(name);
    }

    public boolean hasLength(String name) {
        // optString already gives null for a missing or null key, so LangUtil sees null in both
        // cases.
        String tmp = this.optString(name);
        return LangUtil.hasLength(tmp);
    }

    public boolean hasText(String name) {
        String tmp = this.optString(name);
        return LangUtil.hasText(tmp);
    }

    public JsonModal putNotCast(String name, Object data) {
        try {
            // The value is stored as given, with no conversion; any library exception is rethrown
            // as modal put error.
            this.jo.put(name, data);
        } catch (Exception cause) {
            throw new RuntimeException("modal put error", cause);
        }
        return this;
    }

    public JsonModal put(String name, Object data) {
        // Conversion is skipped for null because toJson calls getClass; null then reaches org.json
        // put, which removes the key.
        if (data != null) {
            data = this.toJson(data);
        }
        this.putNotCast(name, data);
        return this;
    }

    private boolean isNullValue(Object data) {
        return data == null || data == JSONObject.NULL;
    }

    public Object remove(String name) {
        Object tmp = this.jo.remove(name);
        // Both a missing key and a stored JSONObject.NULL come back as Java null.
        if (isNullValue(tmp)) tmp = null;
        return tmp;
    }

    public Object get(String name) {
        Object tmp;
        try {
            // org.json get throws on a missing key, surfacing as modal get error, while a present
            // JSONObject.NULL is then returned as null.
            tmp = this.jo.get(name);
            if (this.jo.isNull(name)) tmp = null;
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
        return tmp;
    }

    public Object opt(String name) {
        return !this.jo.isNull(name) ? this.jo.opt(name) : null;
    }

    public JsonModal getModal(String name) {
        // Adds a check to optModal, so a missing key, a null value or a scalar value such as 5 or
        // "x" all throw.
        JsonModal tmp = this.optModal(name);
        if (tmp == null) {
            throw new RuntimeException("data type unknown");
        }
        return tmp;
    }

    public JsonModal optModal(String name) {
        Object tmp = this.opt(name);
        // A JsonModal value, which putNotCast can store, is accepted too; the new modal shares the
        // nested container and starts with no history.
        if (tmp instanceof JSONObject || tmp instanceof JSONArray
                || tmp instanceof JsonModal) {
            return new JsonModal(tmp);
        }
        return null;
    }

    public JSONObject getJsonObject(String name) {
        try {
            return this.jo.getJSONObject(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public JSONObject optJsonObject(String name) {
        return this.jo.optJSONObject(name);
    }

    public JSONArray getJsonArray(String name) {
        try {
            return this.jo.getJSONArray(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public JSONArray optJsonArray(String name) {
        return this.jo.optJSONArray(name);
    }

    public boolean getBoolean(String name) {
        try {
            return this.jo.getBoolean(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public boolean optBoolean(String name) {
        return this.optBoolean(name, false);
    }

    public boolean optBoolean(String name, boolean def) {
        return this.jo.optBoolean(name, def);
    }

    public int getInt(String name) {
        try {
            return this.jo.getInt(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public int optInt(String name) {
        return this.optInt(name, 0);
    }

    public int optInt(String name, int def) {
        return this.jo.optInt(name, def);
    }

    public long getLong(String name) {
        try {
            return this.jo.getLong(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public long optLong(String name) {
        return this.optLong(name, 0);
    }

    public long optLong(String name, long def) {
        return this.jo.optLong(name, def);
    }

    public float getFloat(String name) {
        double data;
        try {
            // Read as double and then narrowed, so values beyond float range become infinity and
            // precision drops to about seven digits.
            data = this.jo.getDouble(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
        return (float) data;
    }

    public float optFloat(String name) {
        return this.optFloat(name, 0);
    }

    public float optFloat(String name, float def) {
        // The float default widens to double for the lookup and narrows back, so a default such as
        // 0.1f returns unchanged.
        double data = this.jo.optDouble(name, def);
        return (float) data;
    }

    public double getDouble(String name) {
        try {
            return this.jo.getDouble(name);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public double optDouble(String name) {
        return this.optDouble(name, 0);
    }

    public double optDouble(String name, double def) {
        return this.jo.optDouble(name, def);
    }

    public String getString(String name) {
        String tmp;
        try {
            tmp = this.jo.getString(name);
            if (this.jo.isNull(name)) tmp = null;
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
        return tmp;
    }

    public String optString(String name) {
        return this.optString(name, null);
    }

    public String optString(String name, String def) {
        // Checking isNull first makes a stored JSONObject.NULL yield def; other values come back
        // in their text form, so 42 gives "42".
        return !this.jo.isNull(name) ? this.jo.optString(name, def) : def;
    }

    /* endregion JsonObject */

    /* region JsonArray */

    ///////////////////////////////////////////////////////////
    // 作为JSONArray的方法                                       //
    ///////////////////////////////////////////////////////////

    public boolean isNull(int index) {
        // An index outside the array, negative included, also counts as null here.
        return this.ja.isNull(index);
    }

    public boolean exist(int index) {
        return !this.ja.isNull(index);
    }

    public boolean hasLength(int index) {
        String tmp = this.optString(index);
        return LangUtil.hasLength(tmp);
    }

    public boolean hasText(int index) {
        String tmp = this.optString(index);
        return LangUtil.hasText(tmp);
    }

    public JsonModal putNotCast(Object data) {
        try {
            // Appends after the current last element.
            this.ja.put(data);
        } catch (Exception cause) {
            throw new RuntimeException("modal put error", cause);
        }
        return this;
    }

    public JsonModal put(Object data) {
        if (data != null) {
            data = this.toJson(data);
        }
        this.putNotCast(data);
        return this;
    }

    public JsonModal putNotCast(int index, Object data) {
        try {
            // org.json pads the array with nulls when index is past the end and rejects a negative
            // index, which is rethrown as modal put error.
            this.ja.put(index, data);
        } catch (Exception cause) {
            throw new RuntimeException("modal put error", cause);
        }
        return this;
    }

    public JsonModal put(int index, Object data) {
        if (data != null) {
            data = this.toJson(data);
        }
        this.putNotCast(index, data);
        return this;
    }

    public Object get(int index) {
        Object tmp;
        try {
            tmp = this.ja.get(index);
            if (this.ja.isNull(index)) tmp = null;
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
        return tmp;
    }

    public Object opt(int index) {
        return !this.ja.isNull(index) ? this.ja.opt(index) : null;
    }

    public Object get() {
        // The forms without an index read the last element; on an empty array the index is -1, so
        // get throws while opt returns null.
        int index = this.ja.length() - 1;
        return this.get(index);
    }

    public Object opt() {
        int index = this.ja.length() - 1;
        return this.opt(index);
    }

    public JsonModal getModal(int index) {
        JsonModal tmp = this.optModal(index);
        if (tmp == null) {
            throw new RuntimeException("data type unknown");
        }
        return tmp;
    }

    public JsonModal optModal(int index) {
        Object tmp = this.opt(index);
        if (tmp instanceof JSONObject || tmp instanceof JSONArray
                || tmp instanceof JsonModal) {
            return new JsonModal(tmp);
        }
        return null;
    }

    public JsonModal getModal() {
        // Same last-element rule, so a length of 3 reads index 2.
        int index = this.ja.length() - 1;
        return this.getModal(index);
    }

    public JsonModal optModal() {
        int index = this.ja.length() - 1;
        return this.optModal(index);
    }

    public JSONObject getJsonObject(int index) {
        try {
            return this.ja.getJSONObject(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public JSONObject optJsonObject(int index) {
        return this.ja.optJSONObject(index);
    }

    public JSONArray getJsonArray(int index) {
        try {
            return this.ja.getJSONArray(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public JSONArray optJsonArray(int index) {
        return this.ja.optJSONArray(index);
    }

    public JSONObject getJsonObject() {
        int index = this.ja.length() - 1;
        return this.getJsonObject(index);
    }

    public JSONObject optJsonObject() {
        int index = this.ja.length() - 1;
        return this.optJsonObject(index);
    }

    public JSONArray getJsonArray() {
        int index = this.ja.length() - 1;
        return this.getJsonArray(index);
    }

    public JSONArray optJsonArray() {
        int index = this.ja.length() - 1;
        return this.optJsonArray(index);
    }

    public boolean getBoolean(int index) {
        try {
            return this.ja.getBoolean(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public boolean optBoolean(int index) {
        return this.optBoolean(index, false);
    }

    public boolean optBoolean(int index, boolean def) {
        return this.ja.optBoolean(index, def);
    }

    public int getInt(int index) {
        try {
            return this.ja.getInt(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public int optInt(int index) {
        return this.optInt(index, 0);
    }

    public int optInt(int index, int def) {
        return this.ja.optInt(index, def);
    }

    public long getLong(int index) {
        try {
            return this.ja.getLong(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public long optLong(int index) {
        return this.optLong(index, 0);
    }

    public long optLong(int index, long def) {
        return this.ja.optLong(index, def);
    }

    public float getFloat(int index) {
        double data;
        try {
            data = this.ja.getDouble(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
        return (float) data;
    }

    public float optFloat(int index) {
        return this.optFloat(index, 0);
    }

    public float optFloat(int index, float def) {
        // Same widen-then-narrow handling as optFloat(String, float).
        double data = this.ja.optDouble(index, def);
        return (float) data;
    }

    public double getDouble(int index) {
        try {
            return this.ja.getDouble(index);
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
    }

    public double optDouble(int index) {
        return this.optDouble(index, 0);
    }

    public double optDouble(int index, double def) {
        return this.ja.optDouble(index, def);
    }

    public String getString(int index) {
        String tmp;
        try {
            tmp = this.ja.getString(index);
            if (this.ja.isNull(index)) tmp = null;
        } catch (Exception cause) {
            throw new RuntimeException("modal get error", cause);
        }
        return tmp;
    }

    public String optString(int index) {
        return this.optString(index, null);
    }

    public String optString(int index, String def) {
        // Same null rule as optString(String, String), applied to an element.
        return !this.ja.isNull(index) ? this.ja.optString(index, def) : def;
    }

    /* endregion JsonArray */

    /* region JsonMethod */

    ///////////////////////////////////////////////////////////
    // Json 常用方法                                           //
    ///////////////////////////////////////////////////////////

    public boolean isObject() {
        return this.jo != null;
    }

    public boolean isArray() {
        // Array mode is simply no object held, so isArray is always the negation of isObject.
        return this.jo == null;
    }

    public JSONObject toObject() {
        return this.jo;
    }

    public JSONArray toArray() {
        return this.ja;
    }

    public Object toGeneric() {
        // Prefers the object; since only one field is set, this is the current container in either
        // mode.
        return this.jo != null ? this.jo : this.ja;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> toList(Class<? extends T> clazz) {
        // The cast through List<?> retypes the list from LangUtil as List<T>; elements are not
        // checked here. Array mode only.
        return (List<T>) (List<?>) LangUtil.toList(this.ja, clazz);
    }

    public Object toArray(Class<?> clazz) {
        return LangUtil.toArray(this.ja, clazz);
    }

    public Map<String, Object> toMap(Class<?> clazz) {
        // Object mode only, like toClass below.
        return LangUtil.toMap(this.jo, clazz);
    }

    public <T> T toClass(Class<T> clazz) {
        return LangUtil.toObject(this.jo, clazz);
    }

    /* endregion JsonMethod */

    /* region JsonClone */

    ///////////////////////////////////////////////////////////
    // JsonModal 额外提供的功能                                  //
    ///////////////////////////////////////////////////////////

    public int queue() {
        // Counts saved containers, or -1 with no history, so it never returns 0; after two pushes
        // from the root it returns 2.
        return ll != null && !ll.isEmpty() ? ll.size() : -1;
    }

    public JsonModal clone(int index) {
        if (ll == null || ll.isEmpty()) return null;
        // The saved container is wrapped, not restored: this instance keeps its position and the
        // new modal has no history.
        return new JsonModal(ll.get(index));
    }

    public JsonModal clone(boolean deep) {
        JsonModal data = new JsonModal(this.toGeneric());
        // A deep clone shares the same history list, so a later push, pop or reset on either
        // instance changes the history seen by both.
        if (deep) data.ll = this.ll;
        return data;
    }

    @Override
    public JsonModal clone() {
        // The shallow clone shares the current container but starts with no history.
        return this.clone(false);
    }

    public JsonModal reset() {
        if (ll == null || ll.isEmpty()) {
            return this;
        }
        // The first saved entry is the root, so this returns to the top of the document and
        // empties the history; with no history the instance is already at the root.
        Object data = ll.getFirst();
        this.jo = null;
        this.ja = null;
        this.setModal(data);
        this.ll.clear();
        return this;
    }

    public JsonModal skip(int index) {
        if (ll == null || ll.isEmpty()) {
            return this;
        }
        // The entry at index becomes current, and it and every later entry are dropped: history
        // [A, B, C] with skip(1) makes B current and leaves [A]. An out-of-range index throws from
        // LinkedList.get before any field is cleared.
        Object data = ll.get(index);
        this.jo = null;
        this.ja = null;
        this.setModal(data);
        while (ll.size() > index) {
            ll.removeLast();
        }
        return this;
    }

    /* endregion JsonClone */

    /* region JsonQueue */

    public JsonModal push(String name, Object data) {
        // Object mode only; the current object becomes the parent and is saved before the fields
        // are cleared. setModal runs before the put, so the value stored under name is the
        // converted container, not the raw data.
        if (ll == null) ll = new LinkedList<>();
        JSONObject cur = this.toObject();
        ll.add(cur);
        this.jo = null;
        this.ja = null;
        this.setModal(data);
        try {
            cur.put(name, this.toGeneric());
        } catch (Exception cause) {
            throw new RuntimeException("modal push error", cause);
        }
        return this;
    }

    /**
     * Array-mode form that places the child at index, with org.json padding an index past the end.
     */
    public JsonModal push(int index, Object data) {
        if (ll == null) ll = new LinkedList<>();
        JSONArray cur = this.toArray();
        ll.add(cur);
        this.jo = null;
        this.ja = null;
        this.setModal(data);
        try {
            cur.put(index, this.toGeneric());
        } catch (Exception cause) {
            throw new RuntimeException("modal push error", cause);
        }
        return this;
    }

    /**
     * Appends the child as the new last element of the current array and then enters it.
     */
    public JsonModal push(Object data) {
        if (ll == null) ll = new LinkedList<>();
        JSONArray cur = this.toArray();
        ll.add(cur);
        this.jo = null;
        this.ja = null;
        this.setModal(data);
        try {
            cur.put(this.toGeneric());
        } catch (Exception cause) {
            throw new RuntimeException("modal push error", cause);
        }
        return this;
    }

    public JsonModal pop() {
        if (ll == null || ll.isEmpty()) {
            return this;
        }
        // Returns to the most recent parent; with no history the instance is left unchanged.
        Object data = ll.removeLast();
        this.jo = null;
        this.ja = null;
        this.setModal(data);
        return this;
    }

    /* endregion JsonQueue */

    /* region JsonAs */

    ///////////////////////////////////////////////////////////
    // JsonModal 额外提供的方法                                  //
    ///////////////////////////////////////////////////////////

    public JsonModal asModal(String name) {
        JsonModal modal = this;
        Object tmp = this.opt(name);
        // Descends only into an existing nested JSONObject or JSONArray; a missing, null or scalar
        // value leaves the state untouched and returns null instead of this. Unlike push, nothing
        // is written to the parent, and unlike optModal a stored JsonModal is not entered.
        if (tmp instanceof JSONObject || tmp instanceof JSONArray) {
            if (ll == null) {
                ll = new LinkedList<>();
            }
            Object cur = this.toGeneric();
            ll.add(cur);
            this.jo = null;
            this.ja = null;
            this.setModal(tmp);
        } else {
            modal = null;
        }
        return modal;
    }

    /**
     * Index form of asModal(String), with the same rules.
     */
    public JsonModal asModal(int index) {
        JsonModal modal = this;
        Object tmp = this.opt(index);
        if (tmp instanceof JSONObject || tmp instanceof JSONArray) {
            if (ll == null) {
                ll = new LinkedList<>();
            }
            Object cur = this.toGeneric();
            ll.add(cur);
            this.jo = null;
            this.ja = null;
            this.setModal(tmp);
        } else {
            modal = null;
        }
        return modal;
    }

    public JsonModal asModal() {
        JsonModal modal = this;
        // Looks at the last element, so an empty array returns null.
        Object tmp = this.opt();
        if (tmp instanceof JSONObject || tmp instanceof JSONArray) {
            if (ll == null) {
                ll = new LinkedList<>();
            }
            Object cur = this.toGeneric();
            ll.add(cur);
            this.jo = null;
            this.ja = null;
            this.setModal(tmp);
        } else {
            modal = null;
        }
        return modal;
    }

    public JsonModal ofModal(String name) {
        // Like asModal, but failure throws, so chains such as ofModal("a").ofModal(0) stop at the
        // failing step.
        if (this.asModal(name) == null) {
            throw new RuntimeException("json is null");
        }
        return this;
    }

    public JsonModal ofModal(int index) {
        if (this.asModal(index) == null) {
            throw new RuntimeException("json is null");
        }
        return this;
    }

    public JsonModal ofModal() {
        if (this.asModal() == null) {
            throw new RuntimeException("json is null");
        }
        return this;
    }

    public boolean isObject(int index) {
        // History readers index saved parents with 0 as the root, and need at least one earlier
        // descent because ll is null before that.
        return ll.get(index) instanceof JSONObject;
    }

    public boolean isArray(int index) {
        return ll.get(index) instanceof JSONArray;
    }

    public JSONObject toObject(int index) {
        // The cast throws ClassCastException when the entry is the other container type;
        // isObject(int) tells which it is.
        return (JSONObject) ll.get(index);
    }

    public JSONArray toArray(int index) {
        return (JSONArray) ll.get(index);
    }

    public Object toGeneric(int index) {
        return ll.get(index);
    }

    public JSONObject toFirstObject() {
        // First is the root and last the immediate parent of the current container; both need a
        // non-empty history.
        return (JSONObject) ll.getFirst();
    }

    public JSONArray toFirstArray() {
        return (JSONArray) ll.getFirst();
    }

    public Object toFirstGeneric() {
        return ll.getFirst();
    }

    public JSONObject toLastObject() {
        return (JSONObject) ll.getLast();
    }

    public JSONArray toLastArray() {
        return (JSONArray) ll.getLast();
    }

    public Object toLastGeneric() {
        return ll.getLast();
    }

    private Object toJson(Object data) {
        // Order differs from setModal: List and arrays are tested before Map, and other types,
        // strings included, are returned unchanged, so a string is stored as text rather than
        // parsed.
        if (data instanceof JsonClass) {
            data = new JSONObject(LangUtil.toMap(data, true));
        } else if (data instanceof List || data.getClass().isArray()) {
            data = LangUtil.toJsonArray(data);
        } else if (data instanceof Map) {
            data = LangUtil.toJsonObject((Map) data);
        } else if (data instanceof JsonModal) {
            // A JsonModal is reduced to its current container, and its history is left behind.
            data = ((JsonModal) data).toGeneric();
        }
        return data;
    }

    public JsonModal reset(Object data) {
        // Unlike reset(), the history is discarded rather than used, so the new data becomes the
        // root.
        this.jo = null;
        this.ja = null;
        this.ll = null;
        this.setModal(data);
        return this;
    }

    public String toString() {
        // With history the root is printed, so the whole document is serialised wherever the
        // cursor stands: push("a", false) on {} gives {"a":{}}.
        if (ll != null && !ll.isEmpty()) {
            return ll.getFirst().toString();
        } else if (this.jo != null) {
            return this.jo.toString();
        } else {
            return this.ja.toString();
        }
    }

    public static JsonModal create(Object data) {
        JsonModal tmp = null;
        try {
            // Any failure in setModal, such as null input, an empty or unparsable string or an
            // unknown type, becomes a null return instead of an exception.
            tmp = new JsonModal(data);
        } catch (Exception e) {
            // 数据无效时返回null
        }
        return tmp;
    }

    /* endregion JsonAs */

}
