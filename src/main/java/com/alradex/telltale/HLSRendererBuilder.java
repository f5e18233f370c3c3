/*
 * Turns a playlist URL into video and audio renderers for an HLSPlayer, or into its error
 * callback. Every buildRenderers call creates a new token, and both outcomes go through deliver,
 * which compares tokens on the main thread. A build overtaken by a later call or by cancel
 * therefore ends silently.
 */
package com.alradex.telltale;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * Loads the playlist on a background thread, then builds the renderers on the main handler.
 */
public class HLSRendererBuilder implements RendererBuilder
{
    // Only the current build delivers; a cancel clears it.
    private Object mCurrentBuild;

    @Override
    public void buildRenderers(Context context, String userAgent, String url, HLSPlayer player)
    {
        // Compared by identity, so two builds of the same URL still stay distinct.
        Object build = mCurrentBuild = new Object();
        new Thread(() -> {
            try
            {
                // This is a blocking network read, which is why it runs on the new thread.
                var playlist = HlsSampleSource.loadPlaylist(url, userAgent);
                deliver(build, player, () -> {
                    BandwidthMeter bandwidthMeter = new BandwidthMeter();
                    // Both renderers share this one source, so they read the same segments.
                    HlsSampleSource source = new HlsSampleSource(playlist, userAgent, bandwidthMeter);
                    TrackRenderer[] renderers = new TrackRenderer[HLSPlayer.RENDERER_COUNT];
                    renderers[HLSPlayer.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(source, player.getMainHandler(), player);
                    renderers[HLSPlayer.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(source);
                    player.onRenderers(renderers, bandwidthMeter);
                });
            }
            catch (Exception e)
            {
                deliver(build, player, () -> player.onRenderersError(e));
            }
        }).start();
    }

    private void deliver(Object build, HLSPlayer player, Runnable result)
    {
        player.getMainHandler().post(() -> {
            // Clearing the token here makes each build deliver at most once.
            if (mCurrentBuild == build)
            {
                mCurrentBuild = null;
                result.run();
            }
        });
    }

    @Override
    public void cancel()
    {
        mCurrentBuild = null;
    }
}
