package com.pririto.robotctl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pririto.robotctl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 20301;
  public static final String VERSION_NAME = "2.3.1";
  public static final String ADMOB_BANNER_ID = "";
  public static final String GOOGLE_WEB_CLIENT_ID = "";
}
