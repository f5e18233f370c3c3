// ExoPlayer 1.x stand-in (see README): a renderer with no tracks that waits for no buffer.
package com.google.android.exoplayer;

public class DummyTrackRenderer extends TrackRenderer {
}
