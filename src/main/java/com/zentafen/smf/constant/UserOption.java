/*
 * Lists option keys, each bound to the exact Java class its value must have. code() numbers them
 * from 0x1000 upward by ordinal, so SMF_VERIFY_SERVER_CERT is 0x1001.
 */
package com.zentafen.smf.constant;

/**
 * 用户选项
 *
 */
public enum UserOption {
    SMF_CERTCHAIN_DIR(String.class),
    SMF_VERIFY_SERVER_CERT(Boolean.class),
    SMF_TRACE_ID(String.class),
    SMF_ENCRYPTED_DEVID(String.class),
    SMF_ENCRYPT_PADDING(Integer.class),
    SMF_SIGN_ID(String.class),
    SMF_USEROPT_CERT_SERVER(String.class),
    SMF_USEROPT_SKS_SERVER(String.class),
    SMF_USEROPT_TIMEOUT(Integer.class),
    SMF_USEROPT_CONNECT_TIMEOUT(Integer.class),
    SMF_USEROPT_PROXY_USERNAME(String.class),
    SMF_USEROPT_PROXY_USERPWD(String.class),
    SMF_USE_LAST_URL(Integer.class);

    Class<?> type;
    static int base = 0x1000;

    UserOption(Class<?> cls){
        type = cls;
    }

    public int code() { return base + ordinal(); }

    /**
     * Requires the exact class, so a subclass instance fails. An int argument autoboxes to Integer
     * and passes for Integer-typed options, and null always fails.
     */
    public boolean typeCheck(Object obj) {
        if (obj == null)
            return false;
        return (type.equals(obj.getClass()));
    }
}
