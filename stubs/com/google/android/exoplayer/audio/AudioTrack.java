// ExoPlayer 1.x stand-in (see README): the audio errors that listeners name.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
  /**
   * ExoPlayer's holds the AudioTrack state.
   */
  public static final class InitializationException extends Exception {
  }

  public static final class WriteException extends Exception {
  }
}
