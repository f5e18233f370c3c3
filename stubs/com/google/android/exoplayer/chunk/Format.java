// ExoPlayer 1.x stand-in (see README): the format of a loaded chunk.
package com.google.android.exoplayer.chunk;

/**
 * ExoPlayer's holds an id, MIME type and size.
 */
public class Format {
}
