package com.rallelio.staging;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.rallelio.staging";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String VERSION_NAME = "0.14.0";
    public static final int VERSION_CODE = 14;
    public static final String API_BASE_URL = "https://staging.example";
    public static final String GOOGLE_WEB_CLIENT_ID = "";
}
