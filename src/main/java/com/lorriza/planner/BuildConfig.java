package com.lorriza.planner;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tikamo.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 212;
    public static final String VERSION_NAME = "1.20";
    public static final String TAPSELL_KEY = "YOUR_TAPSELL_KEY";
    public static final String TAPSELL_ZONE_REWARDED = "YOUR_TAPSELL_ZONE_ID";
}
