package com.mivorio.dev540689.app540152;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mivorio.dev540689.app540152";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1071;
  public static final String VERSION_NAME = "3.0.1";
}
