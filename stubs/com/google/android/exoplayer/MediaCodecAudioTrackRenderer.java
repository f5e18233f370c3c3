// ExoPlayer 1.x stand-in (see README): the audio renderer, which keeps and logs the volume.
package com.google.android.exoplayer;

import android.util.Log;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.hls.HlsSampleSource;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
  public static final int MSG_SET_VOLUME = 1;

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    void onAudioTrackInitializationError(AudioTrack.InitializationException e);
    void onAudioTrackWriteError(AudioTrack.WriteException e);
    void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
  }

  private float volume = 1;

  public MediaCodecAudioTrackRenderer(HlsSampleSource source) {
    super(source, MediaFormat.UNKNOWN);
  }

  public void handleMessage(int messageType, Object message) {
    if (messageType == MSG_SET_VOLUME) {
      // Only stored and logged in this stub; ExoPlayer sets the volume on its AudioTrack.
      volume = (Float) message;
      Log.i("AudioTrackRenderer", "volume " + volume);
    }
  }
}
