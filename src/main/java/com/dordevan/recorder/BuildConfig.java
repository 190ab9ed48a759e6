package com.dordevan.recorder;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dordevan.recorder";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "2.1.3";
    public static final String SITE_URL = "https://app-host.example/";
}
