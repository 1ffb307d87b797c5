package com.xd.ssrpgtw;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.xd.ssrpgtw";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18831;
  public static final String VERSION_NAME = "1.18.1";
}
