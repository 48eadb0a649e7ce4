package com.jalmerio.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  // Field from default config.
  public static final String APPLICATION_ID = "com.jalmerio.mobile";

  // Field from build type: release
  public static final String BUILD_TYPE = "release";

  public static final long _BUILDINFO_TIMESTAMP = 1752706726900L;

  // Field from default config.
  public static final int VERSION_CODE = 1529186779;

  // Field from default config.
  public static final String VERSION_NAME = "25.7.31";
}
