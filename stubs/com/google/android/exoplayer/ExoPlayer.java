// ExoPlayer 1.x stand-in (see README): the player. It works on its own thread, in a tick every
// 10 ms, and posts listener calls to the Looper of the thread that created it.
package com.google.android.exoplayer;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

public class ExoPlayer {
  public interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    /**
     * Never called by this stub; ExoPlayer 1.x calls it once the playback thread has applied a
     * setPlayWhenReady change.
     */
    void onPlayWhenReadyCommitted();
    void onPlayerError(ExoPlaybackException error);
  }

  public static class Factory {
    public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
      return new ExoPlayer(rendererCount, minBufferMs, minRebufferMs);
    }
  }

  public static final int STATE_IDLE = 1, STATE_PREPARING = 2, STATE_BUFFERING = 3, STATE_READY = 4, STATE_ENDED = 5;
  public static final int TRACK_DISABLED = -1;
  private static final int TICK_MS = 10;

  private interface Work {
    void run() throws Exception;
  }

  private final int minBufferMs, minRebufferMs;
  private final int[] selectedTracks;
  private final HandlerThread thread = new HandlerThread("ExoPlayer");
  private final Handler handler;
  private final Handler eventHandler = new Handler(Looper.myLooper());
  private final Runnable tick = () -> attempt(this::doSomeWork);
  private Listener listener;
  private volatile TrackRenderer[] renderers = {};
  private volatile int state = STATE_IDLE;
  private volatile boolean playWhenReady;
  private volatile long positionMs, bufferedMs, durationMs = -1;
  private long lastTickMs;
  private boolean rebuffering;

  private ExoPlayer(int rendererCount, int minBufferMs, int minRebufferMs) {
    this.minBufferMs = minBufferMs;
    this.minRebufferMs = minRebufferMs;
    selectedTracks = new int[rendererCount];
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * Keeps only one listener, replacing any earlier one, whereas ExoPlayer 1.x keeps a set of
   * listeners and calls each of them.
   */
  public void addListener(Listener listener) {
    this.listener = listener;
  }

  public void prepare(TrackRenderer... renderers) {
    this.renderers = renderers;
    run(() -> {
      setState(STATE_PREPARING);
      for (int type = 0; type < renderers.length; type++) {
        renderers[type].prepare();
        enable(type);
      }
      rebuffering = false;
      lastTickMs = SystemClock.elapsedRealtime();
      setState(STATE_BUFFERING);
      handler.removeCallbacks(tick);
      handler.postDelayed(tick, TICK_MS);
    });
  }

  public int getTrackCount(int type) {
    return type < renderers.length ? renderers[type].formats.length : 0;
  }

  public MediaFormat getTrackFormat(int type, int index) {
    return renderers[type].formats[index];
  }

  public int getSelectedTrack(int type) {
    return selectedTracks[type];
  }

  public void setSelectedTrack(int type, int index) {
    selectedTracks[type] = index;
    run(() -> {
      if (state != STATE_IDLE) {
        enable(type);
      }
    });
  }

  public void sendMessage(TrackRenderer target, int messageType, Object message) {
    run(() -> target.handleMessage(messageType, message));
  }

  public void blockingSendMessage(TrackRenderer target, int messageType, Object message) {
    ConditionVariable handled = new ConditionVariable();
    sendMessage(target, messageType, message);
    if (run(handled::open)) {
      handled.block();
    }
  }

  /**
   * Makes no listener call in this stub; ExoPlayer 1.x calls onPlayerStateChanged at once when the
   * flag changes.
   */
  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public void seekTo(long positionMs) {
    this.positionMs = positionMs;
    run(() -> {
      this.positionMs = positionMs;
      for (TrackRenderer renderer : renderers) {
        renderer.seekTo(positionMs);
      }
      rebuffering = false;
      if (state == STATE_READY || state == STATE_ENDED) {
        setState(STATE_BUFFERING);
      }
    });
  }

  public void stop() {
    run(() -> setState(STATE_IDLE));
  }

  /**
   * Returns without waiting here, whereas ExoPlayer 1.x blocks until its playback thread has
   * released.
   */
  public void release() {
    stop();
    thread.quitSafely();
  }

  public int getPlaybackState() {
    return state;
  }

  public long getCurrentPosition() {
    return positionMs;
  }

  public long getDuration() {
    return durationMs;
  }

  public int getBufferedPercentage() {
    long duration = durationMs;
    return duration <= 0 ? 0 : (int) (Math.min(bufferedMs, duration) * 100 / duration);
  }

  public Looper getPlaybackLooper() {
    return thread.getLooper();
  }

  private boolean run(Work work) {
    return handler.post(() -> attempt(work));
  }

  private void attempt(Work work) {
    try {
      work.run();
    } catch (Exception e) {
      eventHandler.post(() -> listener.onPlayerError(new ExoPlaybackException(e)));
      setState(STATE_IDLE);
    }
  }

  private void enable(int type) throws Exception {
    TrackRenderer renderer = renderers[type];
    int track = selectedTracks[type] < renderer.formats.length ? selectedTracks[type] : TRACK_DISABLED;
    if (track != renderer.enabledTrack) {
      renderer.enabledTrack = track;
      if (track != TRACK_DISABLED) {
        renderer.enable(track, positionMs);
      }
    }
  }

  private void doSomeWork() throws Exception {
    if (state == STATE_IDLE) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    if (state == STATE_READY && playWhenReady) {
      positionMs += now - lastTickMs;
    }
    lastTickMs = now;
    long buffered = TrackRenderer.END_OF_TRACK, duration = -1;
    for (TrackRenderer renderer : renderers) {
      duration = Math.max(duration, renderer.getDurationMs());
      if (renderer.enabledTrack != TRACK_DISABLED) {
        buffered = Math.min(buffered, renderer.doSomeWork(positionMs));
      }
    }
    durationMs = duration;
    bufferedMs = buffered;
    boolean holdsEnd = duration >= 0 && buffered >= duration;
    if (duration >= 0 && positionMs >= duration) {
      positionMs = duration;
      setState(STATE_ENDED);
    } else if (state == STATE_READY && buffered <= positionMs && !holdsEnd) {
      rebuffering = true;
      setState(STATE_BUFFERING);
    } else if (state == STATE_BUFFERING && (holdsEnd || buffered - positionMs >= (rebuffering ? minRebufferMs : minBufferMs))) {
      setState(STATE_READY);
    }
    handler.postDelayed(tick, TICK_MS);
  }

  private void setState(int newState) {
    if (state != newState) {
      state = newState;
      boolean play = playWhenReady;
      eventHandler.post(() -> listener.onPlayerStateChanged(play, newState));
    }
  }
}
