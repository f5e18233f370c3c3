// ExoPlayer 1.x stand-in (see README): the video renderer, one track per variant. It decodes
// nothing; while it has a surface and the position moves, it draws each frame as a solid fill.
package com.google.android.exoplayer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.hls.HlsSampleSource;

import java.io.IOException;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
  public static final int MSG_SET_SURFACE = 1;

  public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    void onDroppedFrames(int count, long elapsedMs);
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    void onDrawnToSurface(Surface surface);
  }

  private final Handler eventHandler;
  private final EventListener eventListener;
  private Surface surface;
  private long lastFrameMs = -1;

  public MediaCodecVideoTrackRenderer(HlsSampleSource source, Handler eventHandler, EventListener eventListener) {
    super(source, source.getVideoFormats());
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  protected void enable(int track, long positionMs) throws IOException {
    source.selectVariant(track);
    MediaFormat format = formats[track];
    // Reports the variant's declared size on enable in this stub, whereas ExoPlayer reports the
    // size of the decoded output.
    eventHandler.post(() -> eventListener.onVideoSizeChanged(format.width, format.height, 0, 1));
  }

  protected long doSomeWork(long positionMs) throws IOException {
    long bufferedMs = super.doSomeWork(positionMs);
    if (surface != null && positionMs != lastFrameMs && positionMs <= bufferedMs) {
      lastFrameMs = positionMs;
      Canvas canvas = surface.lockCanvas(null);
      canvas.drawColor(Color.DKGRAY);
      surface.unlockCanvasAndPost(canvas);
    }
    return bufferedMs;
  }

  public void handleMessage(int messageType, Object message) {
    if (messageType == MSG_SET_SURFACE) {
      surface = (Surface) message;
    }
  }
}
