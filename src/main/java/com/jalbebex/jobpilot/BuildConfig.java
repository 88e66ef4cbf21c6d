package com.jalbebex.jobpilot;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.jobpilot";
  public static final String BUILD_TYPE = "debug";
  public static final String JOBPILOT_MOBILE_API_URL = "https://jobpilot-api.example:8448/";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "0.1.18";
}
