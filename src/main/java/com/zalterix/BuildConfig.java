package com.zalterix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalterix.valentine.red.theme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valentinered";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.2.1";
  public static final String APP_ID = "YOUR_APP_ID";
}
