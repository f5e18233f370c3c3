/*
 * Prints HLSPlayer's progress for one playlist to stdout, where ShadowLog also writes. Each frame
 * drains the main looper, moves any new video frame into texture 1, and prints each state change
 * with position, duration and buffered percentage. It stops at FINISHED, at ERROR or after 15000
 * frames (600 s), then lists the video tracks, the bandwidth estimate and the frame count.
 */
package com.alradex.telltale;

import static com.alradex.telltale.HLSPlayer.*;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Does the engine's part for the playlist at -Durl, in frames of 40 ms (see README).
@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        HLSPlayer player = new HLSPlayer(RuntimeEnvironment.getApplication());
        player.setTexture(1);
        player.setSource(System.getProperty("url"));
        // Indexed by the state value, so the order must follow the MOVIESTATUS numbers from 0.
        String[] names = "NONE ERROR PREPARING BUFFERING PLAYING PAUSED FINISHED STOPPED SLOW".split(" ");
        // -1 matches no state, so the first state reached is printed.
        int state = -1, frames = 0;
        for (int i = 0; i < 15000 && state != MOVIESTATUS_FINISHED && state != MOVIESTATUS_ERROR; i++)
        {
            SystemClock.sleep(40);
            ShadowLooper.idleMainLooper();
            Thread.sleep(1);
            // A frame is consumed into the texture, and counted, only when the player has flagged
            // one.
            if (player.checkAndClearFrameAvailablity())
            {
                player.updateTexture();
                frames++;
            }
            if (player.getPlaybackState() != state)
            {
                state = player.getPlaybackState();
                System.out.printf("%s at %d of %d ms, %d%% buffered%n", names[state], player.getCurrentPosition(), player.getDuration(), player.getBufferedPercentage());
            }
        }
        System.out.printf("%d video, %d audio tracks%n", player.getTrackCount(TYPE_VIDEO), player.getTrackCount(TYPE_AUDIO));
        for (int i = 0; i < player.getTrackCount(TYPE_VIDEO); i++)
        {
            var format = player.getTrackFormat(TYPE_VIDEO, i);
            System.out.printf("Video %d: %d bit/s, %dx%d%n", i, format.bitrate, format.width, format.height);
        }
        System.out.printf("Bandwidth: %s bit/s, frames: %d%n", player.getBandwidthMeter() == null ? "-" : player.getBandwidthMeter().getBitrateEstimate(), frames);
        player.release();
    }
}
