package com.mitenor.talkthrough;

public final class R {
  private R() {}

  public static final class drawable {
    public static int talkthrough_icon = 2130968595;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_Talkthrough = 2131296265;

    private style() {}
  }

  public static final class xml {
    public static int audio_paths = 2131427328;

    private xml() {}
  }
}
