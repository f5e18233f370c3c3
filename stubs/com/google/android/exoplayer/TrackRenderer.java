// ExoPlayer 1.x stand-in (see README): what the player asks of a renderer; times are in ms.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer {
  public static final long END_OF_TRACK = Long.MAX_VALUE;

  // The formats of the renderer's tracks, and the one that the player has enabled.
  MediaFormat[] formats = {};
  int enabledTrack = ExoPlayer.TRACK_DISABLED;

  protected void prepare() throws IOException {
  }

  protected void enable(int track, long positionMs) throws IOException {
  }

  // Returns the buffered position.
  protected long doSomeWork(long positionMs) throws IOException {
    // Unlike this stub, ExoPlayer's doSomeWork returns nothing and takes its times in
    // microseconds.
    return END_OF_TRACK;
  }

  // -1 while unknown.
  protected long getDurationMs() {
    return -1;
  }

  protected void seekTo(long positionMs) {
  }

  public void handleMessage(int messageType, Object message) {
  }
}
