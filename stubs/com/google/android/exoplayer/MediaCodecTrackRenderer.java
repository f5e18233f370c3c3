// ExoPlayer 1.x stand-in (see README): a renderer of an HlsSampleSource's tracks, decoding nothing.
package com.google.android.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {
  public interface EventListener {
    void onDecoderInitializationError(DecoderInitializationException e);
    void onCryptoError(MediaCodec.CryptoException e);
    void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
  }

  /**
   * Empty in this stub; ExoPlayer's carries a message and a cause.
   */
  public static class DecoderInitializationException extends Exception {
  }

  protected final HlsSampleSource source;

  protected MediaCodecTrackRenderer(HlsSampleSource source, MediaFormat... formats) {
    this.source = source;
    this.formats = formats;
  }

  protected void prepare() throws IOException {
    source.prepare();
  }

  protected long doSomeWork(long positionMs) throws IOException {
    return source.continueBuffering(positionMs);
  }

  protected long getDurationMs() {
    return source.getDurationMs();
  }

  protected void seekTo(long positionMs) {
    source.seekTo(positionMs);
  }
}
