package com.telbevex.tar;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.telbevex.tar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 10090;
  public static final String VERSION_NAME = "1.0.9";
  public static final boolean DEBUG = false;
	public static final boolean ADS = false;
	public static final boolean LITE = false;
}
