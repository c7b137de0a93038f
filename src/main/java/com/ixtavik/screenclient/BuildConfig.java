package com.ixtavik.screenclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ixtavik.screenclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bijie";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "1.0.24";
}
