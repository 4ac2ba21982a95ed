package com.evsaro.rdkmobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evsaro.rdkmobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 21;
    public static final String VERSION_NAME = "RDK 21";
}
