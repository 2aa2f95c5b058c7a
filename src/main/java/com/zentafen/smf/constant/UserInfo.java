/*
 * Keeps one typed value slot per setting in a CommonValue, and because each enum constant exists
 * once, that slot is shared JVM-wide. Callers write through object() and read with the to_*
 * accessor that matches the declared type. Any other accessor throws SmfException naming the right
 * one.
 */
package com.zentafen.smf.constant;

import com.zentafen.smf.exception.SmfException;

import java.util.HashMap;
import java.util.Map;

public enum UserInfo {

    NONE(String.class),
    SMF_TRACE_ID(String.class),
    SMF_DEFAULT_DEVID(String.class),
    SMF_LOG_DIR(String.class);

    Map<String, String> inner_map = new HashMap<>();

    Class type;
    CommonValue inner_obj;
    int base;

    /**
     * base picks a block per value type: String 1048576, Integer 2097152, Boolean 3145728, Double
     * 4194304, in steps of 1048576; any other class leaves it at 0.
     */
    UserInfo(Class cls) {
        type = cls;
        inner_obj = new CommonValue();
        if (type.equals(String.class))
            base = 1048576;
        else if (type.equals(Integer.class))
            base = 2097152;
        else if (type.equals(Boolean.class))
            base = 3145728;
        else if (type.equals(Double.class))
            base = 4194304;

        inner_map.put("java.lang.String", "to_string");
        inner_map.put("java.lang.Integer", "to_int");
        inner_map.put("java.lang.Boolean", "to_boolean");
        inner_map.put("java.lang.Double", "to_double");
    }
    /**
     * For SMF_TRACE_ID, a String key with ordinal 1, this gives 1048576 + 1 = 1048577.
     */
    public int code() { return base + ordinal(); }

    public CommonValue object() { return inner_obj; }

    public String to_string() {
        if (type.equals(String.class))
            return inner_obj.str_value;
        else
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no String value, try " + inner_map.get(type.getName()));
    }

    /**
     * On a String-typed key this throws with the message "no Integer value, try to_string".
     */
    public int to_int() {
        if (type.equals(Integer.class))
            return inner_obj.int_value;
        else
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no Integer value, try " + inner_map.get(type.getName()));
    }

    public boolean to_boolean() {
        if (type.equals(Boolean.class))
            return inner_obj.bool_value;
        else
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no Boolean value, try " + inner_map.get(type.getName()));
    }

    public double to_double() {
        if (type.equals(Double.class))
            return inner_obj.double_value;
        else
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), "no Double value, try " + inner_map.get(type.getName()));
    }

    /**
     * Fields read as null, 0, false or 0.0 until written.
     */
    public class CommonValue {
        public String str_value;
        public int int_value;
        public boolean bool_value;
        public double double_value;
    }
}
