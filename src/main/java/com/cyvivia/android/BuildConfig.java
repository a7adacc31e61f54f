package com.cyvivia.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.cyvivia.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.12.2-prerelease";
}
