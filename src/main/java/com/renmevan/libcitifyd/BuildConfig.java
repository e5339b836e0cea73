package com.renmevan.libcitifyd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 6561;
  public static final String VERSION_NAME = "5.5.0";
  @Deprecated
  public static final String APPLICATION_ID = "com.renmevan.libcitifyd";
  public static final String LIBRARY_PACKAGE_NAME = "com.renmevan.libcitifyd";
  // Fields from product flavor: production
  public static final String CODEPUSH_KEY = "YOUR_CODEPUSH_DEPLOYMENT_KEY";
  public static final String ENVIRONMENT = "production";
  public static final String OVERRIDE_SENTRY_ENVIRONMENT = "null";
}
