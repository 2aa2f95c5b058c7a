package com.garvira.libsportal;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    @Deprecated
    public static final String APPLICATION_ID = "com.garvira.libsportal";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.6";
    public static final String BUILD_TIME = "2023-07-30 15:48:52";
    public static final String LIBRARY_PACKAGE_NAME = "com.garvira.libsportal";
}
