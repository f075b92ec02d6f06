package ru.calteto.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.calteto.vpn";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.2.114-selected-owner-routing-start-guard";
    public static final int VERSION_CODE = 114;
    public static final String INDRA_API_BASE_URL = "https://api.vpn-service.example:9443";
}
