package com.garnedor.plugin_map;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.garnedor.plugin_map";
  public static final String BUILD_TYPE = "release";
}
