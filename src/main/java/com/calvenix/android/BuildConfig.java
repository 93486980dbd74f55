package com.calvenix.android;

/**
 * Build flags that the network layer reads: the app's DEBUG flag, the dev-environment switch
 * (off) and the default base URL of the shared API client.
 */
public final class BuildConfig {

    public static final boolean DEBUG = com.calvenix.app.BuildConfig.DEBUG;

    public static final boolean CALVENIX_ENV_DEV = false;

    public static final String CALVENIX_API_URL = "https://api.service.example/api";
}
