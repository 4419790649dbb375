package com.elrovel.dev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "se.appcorn.elrovel";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "elrovel";
    public static final int VERSION_CODE = 7334;
    public static final String VERSION_NAME = "3.7.0.534";
}
