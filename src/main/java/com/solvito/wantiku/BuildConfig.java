package com.solvito.wantiku;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvito.yinghangZP";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "WTK_z_yinghangZP";
    public static final int VERSION_CODE = 3830;
    public static final String VERSION_NAME = "3.8.3.0";
}
