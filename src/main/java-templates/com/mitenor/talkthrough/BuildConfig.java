package com.mitenor.talkthrough;

public final class BuildConfig {
  public static final boolean DEBUG = ${build.debug};
  public static final String APPLICATION_ID = "com.mitenor.talkthrough";
  public static final String BUILD_TYPE = "${build.type}";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
  public static final String ANDROID_COACH_URL = "${build.coachUrl}";
  public static final String ANDROID_MODEL_URL = "${build.modelUrl}";
}
