package com.calvenix.app;

public final class BuildConfig {

    public static final Boolean IS_SITE_BUILD = true;

    public static final String APPLICATION_ID = "com.calvenix.app";

    public static final String BUILD_NUMBER = "5386";

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String BUILD_TYPE = "debug";

    public static final String FLAVOR = "site";

    public static final int VERSION_CODE = 1779976386;

    public static final String VERSION_NAME = "3.7.6";
}
