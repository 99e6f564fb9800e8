package com.mitenor.talkthrough;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mitenor.talkthrough";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
  public static final String ANDROID_COACH_URL = "https://api.vendor.example/coach/android";
  public static final String ANDROID_MODEL_URL = "https://models.vendor.example/android/speech/v1";
}
