// ExoPlayer 1.x stand-in (see README): HLS playlists, and the source that both renderers share; it
// loads the selected variant's media playlist and its segments in order.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class HlsSampleSource {
  public interface EventListener extends ChunkSampleSource.EventListener {
  }

  public record Variant(String url, MediaFormat format) {
  }

  public record Segment(String url, long endMs) {
  }

  public static final class Playlist {
    public final List<Variant> variants = new ArrayList<>();
    public final List<Segment> segments = new ArrayList<>();
    public long durationMs;
  }

  private static final long LOAD_AHEAD_MS = 30000;

  private final Playlist playlist;
  private final String userAgent;
  private final BandwidthMeter bandwidthMeter;
  private int variant = -1;
  private Playlist media;
  private int nextSegment;
  private long bufferedMs;

  public HlsSampleSource(Playlist playlist, String userAgent, BandwidthMeter bandwidthMeter) {
    this.playlist = playlist;
    this.userAgent = userAgent;
    this.bandwidthMeter = bandwidthMeter;
  }

  /**
   * Reads only #EXT-X-STREAM-INF and #EXTINF here; ExoPlayer parses playlists in
   * HlsPlaylistParser, which handles other tags too.
   */
  public static Playlist loadPlaylist(String url, String userAgent) throws IOException {
    String[] lines = new String(fetch(url, userAgent), StandardCharsets.UTF_8).split("\r?\n");
    if (!lines[0].startsWith("#EXTM3U")) {
      throw new IOException("Not an HLS playlist: " + url);
    }
    Playlist playlist = new Playlist();
    String streamInf = null;
    long segmentMs = -1;
    for (String line : lines) {
      if (line.startsWith("#EXT-X-STREAM-INF:")) {
        streamInf = line;
      } else if (line.startsWith("#EXTINF:")) {
        segmentMs = Math.round(Double.parseDouble(line.substring(8).split(",")[0]) * 1000);
      } else if (!line.isBlank() && !line.startsWith("#")) {
        String uri = new URL(new URL(url), line.trim()).toString();
        if (streamInf != null) {
          playlist.variants.add(new Variant(uri, new MediaFormat(attribute(streamInf, "BANDWIDTH", 1),
              attribute(streamInf, "RESOLUTION", 1), attribute(streamInf, "RESOLUTION", 2))));
        } else if (segmentMs >= 0) {
          playlist.durationMs += segmentMs;
          playlist.segments.add(new Segment(uri, playlist.durationMs));
        }
        streamInf = null;
        segmentMs = -1;
      }
    }
    return playlist;
  }

  // As in BANDWIDTH=800000 or RESOLUTION=640x360.
  private static int attribute(String streamInf, String name, int group) {
    var matcher = Pattern.compile("[:,]" + name + "=(\\d+)x?(\\d*)").matcher(streamInf);
    return matcher.find() ? Integer.parseInt(matcher.group(group)) : MediaFormat.NO_VALUE;
  }

  private static byte[] fetch(String url, String userAgent) throws IOException {
    var connection = new URL(url).openConnection();
    connection.setRequestProperty("User-Agent", userAgent);
    try (var in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }

  // One per variant; a bare media playlist is one track.
  public MediaFormat[] getVideoFormats() {
    return playlist.variants.isEmpty() ? new MediaFormat[] {MediaFormat.UNKNOWN}
        : playlist.variants.stream().map(Variant::format).toArray(MediaFormat[]::new);
  }

  public void prepare() throws IOException {
    if (media == null) {
      selectVariant(0);
    }
  }

  /**
   * Switches only when asked; ExoPlayer's chunk source also switches variants by measured
   * bandwidth.
   */
  public void selectVariant(int index) throws IOException {
    if (index != variant) {
      media = playlist.variants.isEmpty() ? playlist : loadPlaylist(playlist.variants.get(index).url(), userAgent);
      variant = index;
      nextSegment = segmentAt(bufferedMs);
    }
  }

  // Returns the buffered position.
  public long continueBuffering(long positionMs) throws IOException {
    // Fetches a whole segment on the calling playback thread, while ExoPlayer loads on a separate
    // loader thread.
    if (media != null && nextSegment < media.segments.size() && bufferedMs < positionMs + LOAD_AHEAD_MS) {
      Segment segment = media.segments.get(nextSegment++);
      long start = System.nanoTime();
      bandwidthMeter.onTransfer(fetch(segment.url(), userAgent).length, System.nanoTime() - start);
      bufferedMs = segment.endMs();
    }
    return bufferedMs;
  }

  public long getDurationMs() {
    return media == null ? -1 : media.durationMs;
  }

  // Loading starts again at the segment that holds the position.
  public void seekTo(long positionMs) {
    if (media != null) {
      nextSegment = segmentAt(positionMs);
      bufferedMs = nextSegment == 0 ? 0 : media.segments.get(nextSegment - 1).endMs();
    }
  }

  private int segmentAt(long positionMs) {
    int index = 0;
    while (index < media.segments.size() && media.segments.get(index).endMs() <= positionMs) {
      index++;
    }
    return index;
  }
}
