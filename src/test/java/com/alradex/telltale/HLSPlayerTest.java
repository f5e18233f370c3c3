/*
 * Checks HLSPlayer in Robolectric against local playlists. Each test sets a source and steps
 * frames until a MOVIESTATUS state shows, covering full playback and release, pause and seek,
 * volume and track changes, texture frames across backgrounding, and recovery from failed sources.
 * Stepping drains both the main looper, where the builder's results land, and the playback looper.
 */
package com.alradex.telltale;

import static com.alradex.telltale.HLSPlayer.*;
import static org.junit.Assert.*;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

// Drives HLSPlayer as the engine does, on the playlists in resources/hls.
@RunWith(RobolectricTestRunner.class)
public class HLSPlayerTest
{
    private final HLSPlayer mPlayer = new HLSPlayer(RuntimeEnvironment.getApplication());

    @After
    public void tearDown()
    {
        mPlayer.release();
    }

    // Engine frames of 40 ms, until the state is reached.
    private void run(int frames, int state) throws Exception
    {
        // run(n, 0) steps exactly n frames as long as the player never reports state 0, so tests
        // use it for fixed waits.
        for (int i = 0; i < frames && mPlayer.getPlaybackState() != state; i++)
        {
            // Robolectric's SystemClock.sleep only moves the simulated clock, which the player's
            // ticks read.
            SystemClock.sleep(40);
            ShadowLooper.idleMainLooper();
            // Runs the playback looper's due tasks, including the player's ticks, before the next
            // frame.
            Shadows.shadowOf(mPlayer.getPlaybackLooper()).idle();
            // A real millisecond lets the renderer builder's own thread, which the simulated clock
            // does not drive, make progress.
            Thread.sleep(1);
        }
    }

    private void until(int state) throws Exception
    {
        // 10000 frames of 40 ms give 400 s of simulated time before the assertion fails.
        run(10000, state);
        assertEquals(state, mPlayer.getPlaybackState());
    }

    private void play(String name, int state) throws Exception
    {
        // Resource folder URL plus the name, so relative paths inside the playlists resolve
        // against that folder.
        mPlayer.setSource(getClass().getResource("/hls/") + name);
        until(state);
    }

    private static boolean logged(String message)
    {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void playsToTheEndAndReleases() throws Exception
    {
        play("master.m3u8", MOVIESTATUS_PREPARING);
        until(MOVIESTATUS_BUFFERING);
        until(MOVIESTATUS_PLAYING);
        until(MOVIESTATUS_FINISHED);
        assertEquals(5500, mPlayer.getDuration());
        assertEquals(100, mPlayer.getBufferedPercentage());
        assertTrue(mPlayer.getBandwidthMeter().getBitrateEstimate() > 0);
        Thread playbackThread = mPlayer.getPlaybackLooper().getThread();
        mPlayer.release();
        // release quits the playback thread; the join shows that it really ends.
        playbackThread.join(5000);
        assertFalse(playbackThread.isAlive());
    }

    @Test
    public void pauseHoldsThePositionAndSeekMovesIt() throws Exception
    {
        play("master.m3u8", MOVIESTATUS_PLAYING);
        mPlayer.setPlayWhenReady(false);
        // One frame lets the pause reach the player before the position is read.
        run(1, 0);
        long position = mPlayer.getCurrentPosition();
        run(1, 0);
        assertEquals(MOVIESTATUS_PAUSED, mPlayer.getPlaybackState());
        assertEquals(position, mPlayer.getCurrentPosition());
        mPlayer.seekTo(3000);
        mPlayer.setPlayWhenReady(true);
        run(3, 0);
        // Three frames after the seek and resume, 120 ms, must carry the position past the 3000 ms
        // target.
        assertTrue(mPlayer.getCurrentPosition() > 3000);
    }

    @Test
    public void volumeAndTracksReachTheRenderers() throws Exception
    {
        play("master.m3u8", MOVIESTATUS_PLAYING);
        mPlayer.setVolume(0.5f);
        var high = mPlayer.getTrackFormat(TYPE_VIDEO, 1);
        assertEquals(List.of(2, 800000, 640, 360), List.of(mPlayer.getTrackCount(TYPE_VIDEO), high.bitrate, high.width, high.height));
        mPlayer.setSelectedTrack(TYPE_VIDEO, 1);
        run(2, 0);
        // Both checks read the log: the audio renderer logs the volume message, and selecting
        // track 1 logs its 640x360 size.
        assertTrue(logged("volume 0.5"));
        assertTrue(logged("HLSPlayer.onVideoSizeChanged - Width: 640 Height: 360"));
    }

    @Test
    public void framesReachTheTextureUntilBackgrounded() throws Exception
    {
        mPlayer.setTexture(1);
        play("master.m3u8", MOVIESTATUS_PLAYING);
        run(1, 0);
        // The flag is set by a drawn frame and cleared by reading it, so a second read without a
        // new frame is false.
        assertTrue(mPlayer.checkAndClearFrameAvailablity());
        assertFalse(mPlayer.checkAndClearFrameAvailablity());
        mPlayer.updateTexture();
        mPlayer.setSelectedTrack(TYPE_VIDEO, 1);
        mPlayer.setBackgrounded(true);
        assertEquals(List.of(-1, -1), List.of(mPlayer.getSelectedTrack(TYPE_VIDEO), mPlayer.getSelectedTrack(TYPE_AUDIO)));
        assertNull(mPlayer.getSurface());
        run(1, 0);
        // Discards a frame that may have been flagged before backgrounding took effect.
        mPlayer.checkAndClearFrameAvailablity();
        run(1, 0);
        assertFalse(mPlayer.checkAndClearFrameAvailablity());
        mPlayer.setBackgrounded(false);
        assertEquals(List.of(1, 0), List.of(mPlayer.getSelectedTrack(TYPE_VIDEO), mPlayer.getSelectedTrack(TYPE_AUDIO)));
        run(2, 0);
        assertTrue(mPlayer.checkAndClearFrameAvailablity());
        var surface = mPlayer.getSurface();
        mPlayer.release();
        assertFalse(surface.isValid());
    }

    @Test
    public void errorsLastUntilAnotherSource() throws Exception
    {
        play("seg.ts", MOVIESTATUS_ERROR);
        // seg.ts fails the #EXTM3U check in the playlist loader, so the build reports an error.
        assertTrue(logged("HLSPlayer.onRenderersError: java.io.IOException: Not an HLS"));
        play("master.m3u8", MOVIESTATUS_PLAYING);
        run(1, 0);
        // broken.m3u8 builds, then its second segment fails.
        play("broken.m3u8", MOVIESTATUS_ERROR);
        assertTrue(logged("HLSPlayer.onPlayerError"));
        // The build for missing.m3u8 is cancelled, so its error never shows.
        play("missing.m3u8", MOVIESTATUS_PREPARING);
        play("master.m3u8", MOVIESTATUS_PLAYING);
        assertEquals(0, mPlayer.getCurrentPosition());
    }
}
