package com.draveLio.androidApp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.draveLio.androidApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "xiaomi";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.6.0";
  public static final int BannerAdCode = 970478610;
  public static final int SplashAdCode = 891946381;
}
