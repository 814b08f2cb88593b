package com.meldenor.bro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long BUILD_EPOCH = 1786395494L;
  public static final String APPLICATION_ID = "com.meldenor.bro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.398";
  public static final int VERSION_CODE = 29773258;
}
