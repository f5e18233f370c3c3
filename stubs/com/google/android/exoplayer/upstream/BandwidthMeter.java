// ExoPlayer 1.x stand-in (see README): a bitrate estimate from the transfers it is told of.
package com.google.android.exoplayer.upstream;

/**
 * ExoPlayer's is an interface; this one averages every transfer.
 */
public class BandwidthMeter {
  public interface EventListener {
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
  }

  private long totalBytes, totalNanos;

  public synchronized void onTransfer(long bytes, long elapsedNanos) {
    totalBytes += bytes;
    totalNanos += elapsedNanos;
  }

  public synchronized long getBitrateEstimate() {
    return totalNanos <= 0 ? -1 : (long) (totalBytes * 8e9 / totalNanos);
  }
}
