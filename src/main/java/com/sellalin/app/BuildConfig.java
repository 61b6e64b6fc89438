package com.sellalin.app;

public final class BuildConfig {
    public static final boolean DEBUG           = false;
    public static final String  APPLICATION_ID  = "com.ekushai.app";
    public static final String  VERSION_NAME    = "1.5.4";
    public static final int     VERSION_CODE    = 12;
    public static final String  FLAVOR          = "play";
    public static final String  BUILD_TYPE      = "release";
    public static final String  CLOUD_URL       = "https://cloud.example";
    public static final boolean BUBBLE          = true;
}
