package com.mitenor.talkthrough

/**
 * JNI bridge into the native `talkthrough` shared library.
 */
object NativeWhisper {
  /**
   * Runs once, on first access to NativeWhisper, so the library is loaded before run resolves.
   */
  init {
    System.loadLibrary("talkthrough")
  }

  /**
   * Runs the native engine on [audio] with the given [model] and [vad] files
   * and [terms], and returns its output as bytes. The call blocks on the
   * caller's thread; [control] is handed to the native side.
   */
  external fun run(
    model: String,
    vad: String,
    audio: String,
    terms: Array<ByteArray>,
    control: RunControl,
  ): ByteArray
}
