package com.talvato.android.quinoa_fcm;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.talvato.android.quinoa_fcm";
  public static final String BUILD_TYPE = "alpha";
  public static final int VERSION_CODE = 470;
  public static final String VERSION_NAME = "4.7.0";
  public static final int MIN_SUPPORTED_ANDROID_VERSION = 19;
  public static final boolean DEBUG = false;
}
