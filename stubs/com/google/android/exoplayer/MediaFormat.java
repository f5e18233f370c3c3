// ExoPlayer 1.x stand-in (see README): the format of one track.
package com.google.android.exoplayer;

public class MediaFormat {
  public static final int NO_VALUE = -1;
  public static final MediaFormat UNKNOWN = new MediaFormat(NO_VALUE, NO_VALUE, NO_VALUE);

  /**
   * ExoPlayer's also carries a MIME type.
   */
  public final int bitrate, width, height;

  public MediaFormat(int bitrate, int width, int height) {
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
  }
}
