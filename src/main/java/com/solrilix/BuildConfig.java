package com.solrilix;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solrilix";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String GRAPH_HOPPER_PROFILE = "road";
    public static final String MAP_STYLE_URL = "https://routes.example/tiles/styles/liberty.json";
    public static final String MAP_DARK_STYLE_URL = "https://routes.example/tiles/styles/dark.json";
    public static final String ROUTE_NAVIGATION_BASE_URL = "https://routes.example";
}
