package io.vivi.client;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "io.vivi.client";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.21.4";
  public static final int VERSION_CODE = 1006133;
}
