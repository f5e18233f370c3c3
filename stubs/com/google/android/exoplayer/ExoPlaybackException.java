// ExoPlayer 1.x stand-in (see README): the error that the player reports.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
  /**
   * ExoPlayer's also takes a message.
   */
  public ExoPlaybackException(Throwable cause) {
    super(cause);
  }
}
