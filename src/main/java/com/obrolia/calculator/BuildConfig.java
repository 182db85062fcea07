package com.obrolia.calculator;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obrolia.calculator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.52";
  public static final int VERSION_CODE = 27;
}
