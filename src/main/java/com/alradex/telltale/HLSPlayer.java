/*
 * Streams an HLS source through an ExoPlayer with two renderer slots (video and audio) into an
 * OpenGL texture wrapped by a SurfaceTexture. setSource stops any built player, cancels the
 * renderer builder and starts a new build, and onRenderers or onRenderersError then take the
 * result: installing renderers, pushing the current surface and preparing the player, or flagging
 * an error. Callers poll getPlaybackState, which folds the error flag, the building state and the
 * ExoPlayer state into one MOVIESTATUS code. New frames raise a flag under the object lock, which
 * a consumer reads with checkAndClearFrameAvailablity before calling updateTexture. Backgrounding
 * saves and disables both tracks and detaches the surface, and foregrounding reverses this.
 */
package com.alradex.telltale;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.BandwidthMeter;

import java.io.IOException;

/**
 * Tracks the state of an HLS Video
 */
public class HLSPlayer implements ExoPlayer.Listener, ChunkSampleSource.EventListener, HlsSampleSource.EventListener,
                           BandwidthMeter.EventListener, MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
                           SurfaceTexture.OnFrameAvailableListener
{
    private static final String TAG = "SDL";
    private static final String USER_AGENT = "Telltale HLSPlayer";

    /**
     * Build progress: BUILDING from setSource until a renderer callback, BUILT once the player is
     * prepared, IDLE before any build, after a failure and after release.
     */
    private static final int RENDERER_BUILDING_STATE_IDLE = 1;
    private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
    private static final int RENDERER_BUILDING_STATE_BUILT = 3;

    /**
     * Slot indexes into the renderer array, also passed to ExoPlayer as track type indexes in the
     * track methods below.
     */
    public static final int RENDERER_COUNT = 2;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;

    /**
     * Codes returned by getPlaybackState.
     */
    public static final int MOVIESTATUS_NONE = 0;
    public static final int MOVIESTATUS_ERROR = 1;
    public static final int MOVIESTATUS_PREPARING = 2;
    public static final int MOVIESTATUS_BUFFERING = 3;
    public static final int MOVIESTATUS_PLAYING = 4;
    public static final int MOVIESTATUS_PAUSED = 5;
    public static final int MOVIESTATUS_FINISHED = 6;
    public static final int MOVIESTATUS_STOPPED = 7;
    public static final int MOVIESTATUS_SLOW = 8;

    // Buffer 1 second before we can start playing
    private static final int MIN_BUFFER_MS = 1000;

    // Rebuffering only brings us up to 5 seconds
    private static final int MIN_REBUFFER_MS = 5000;

    private final Context mContext;
    private final RendererBuilder mRendererBuilder;
    private final ExoPlayer mPlayer;
    private final Handler mMainHandler;

    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Set by onFrameAvailable and read-and-cleared by checkAndClearFrameAvailablity, both under
     * this object's lock.
     */
    private boolean mbFrameAvailable;

    private int mRendererBuildingState;

    private BandwidthMeter mBandwidthMeter;

    private TrackRenderer mVideoRenderer;
    private TrackRenderer mAudioRenderer;

    private boolean mbError;

    private boolean mBackgrounded;
    /**
     * Track indexes saved when going to the background, so they can be reselected on return.
     */
    private int mAudioTrackToRestore;
    private int mVideoTrackToRestore;

    public HLSPlayer(Context context)
    {
        this.mContext = context;
        this.mRendererBuilder = new HLSRendererBuilder();
        this.mPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
        this.mPlayer.addListener(this);

        // The no-argument Handler binds to the constructing thread's Looper, so this constructor
        // must run on a thread that has one.
        mMainHandler = new Handler();
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    }

    public void setTexture(int texture)
    {
        // Cleared before the new texture exists, so a frame flagged for an earlier texture is not
        // reported for this one.
        mbFrameAvailable = false;
        mSurfaceTexture = new SurfaceTexture(texture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        createSurface();
    }

    public void updateTexture()
    {
        // SurfaceTexture requires this call on the thread whose GL context owns the texture.
        mSurfaceTexture.updateTexImage();
    }

    public boolean checkAndClearFrameAvailablity()
    {
        // Reading and clearing under one lock means a frame flagged between the read and the clear
        // cannot be lost.
        synchronized (this)
        {
            boolean bFrame = mbFrameAvailable;
            mbFrameAvailable = false;
            return bFrame;
        }
    }

    public Surface getSurface()
    {
        return this.mSurface;
    }

    /**
     * Does nothing until setTexture has run; otherwise wraps the texture in a new Surface and
     * hands it to the video renderer without waiting.
     */
    private void createSurface()
    {
        if (mSurfaceTexture != null)
        {
            this.mSurface = new Surface(mSurfaceTexture);
            pushSurface(false);
        }
    }

    private void blockingClearSurface()
    {
        Surface surface = mSurface;
        // The field is nulled before pushing, so the renderer is sent a null surface.
        this.mSurface = null;
        // Waits until the renderer has taken the null surface, so the decoder stops drawing into
        // the old surface before it is released. With no video renderer the push is skipped and
        // the release happens at once.
        pushSurface(true);
        if (surface != null)
            surface.release();
    }

    private void pushSurface(boolean blockForSurfacePush)
    {
        // Before renderers are built there is nobody to tell; onRenderers pushes the current
        // surface once they exist.
        if (mVideoRenderer == null)
        {
            return;
        }

        if (blockForSurfacePush)
        {
            mPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
        }
        else
        {
            mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
        }
    }

    public int getTrackCount(int type)
    {
        return mPlayer.getTrackCount(type);
    }

    public MediaFormat getTrackFormat(int type, int index)
    {
        return mPlayer.getTrackFormat(type, index);
    }

    public int getSelectedTrack(int type)
    {
        return mPlayer.getSelectedTrack(type);
    }

    public void setSelectedTrack(int type, int index)
    {
        mPlayer.setSelectedTrack(type, index);
    }

    public boolean getBackgrounded()
    {
        return mBackgrounded;
    }

    public void setBackgrounded(boolean backgrounded)
    {
        // Repeated calls with the same value do nothing.
        if (mBackgrounded != backgrounded)
        {
            mBackgrounded = backgrounded;
            if (mBackgrounded)
            {
                // The selection is saved before disabling, e.g. video track 0 is stored, then set
                // to TRACK_DISABLED, and set back to 0 on return.
                mVideoTrackToRestore = getSelectedTrack(HLSPlayer.TYPE_VIDEO);
                setSelectedTrack(HLSPlayer.TYPE_VIDEO, ExoPlayer.TRACK_DISABLED);

                mAudioTrackToRestore = getSelectedTrack(HLSPlayer.TYPE_AUDIO);
                setSelectedTrack(HLSPlayer.TYPE_AUDIO, ExoPlayer.TRACK_DISABLED);
                // Cleared only after both tracks are disabled.
                blockingClearSurface();
            }
            else
            {
                // The surface is recreated before tracks are reselected, so the video renderer has
                // a target when it resumes.
                createSurface();
                setSelectedTrack(HLSPlayer.TYPE_VIDEO, mVideoTrackToRestore);
                setSelectedTrack(HLSPlayer.TYPE_AUDIO, mAudioTrackToRestore);
            }

            Log.i(TAG, "HLSPlayer.setBackgrounded: " + backgrounded);
        }
    }

    void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter)
    {
        // Empty slots get a DummyTrackRenderer so prepare always receives RENDERER_COUNT non-null
        // renderers; the array must have at least that many entries.
        for (int i = 0; i < RENDERER_COUNT; ++i)
        {
            if (renderers[i] == null)
                renderers[i] = new DummyTrackRenderer();
        }

        mVideoRenderer = renderers[TYPE_VIDEO];
        mAudioRenderer = renderers[TYPE_AUDIO];

        mBandwidthMeter = bandwidthMeter;

        // Delivers any surface created while the build was running.
        pushSurface(false);
        mPlayer.prepare(renderers);
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
    }

    void onRenderersError(Exception e)
    {
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        // Makes getPlaybackState report MOVIESTATUS_ERROR until the next setSource.
        mbError = true;
        Log.i(TAG, "HLSPlayer.onRenderersError: " + e);
    }

    public void setSource(String url)
    {
        Log.i(TAG, "HLSPlayer.setSource: " + url);

        // A prepared player is stopped and rewound before the new build replaces its renderers.
        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT)
        {
            mPlayer.stop();
            mPlayer.seekTo(0);
        }

        mbError = false;
        mRendererBuilder.cancel();
        // With no renderers, pushSurface and setVolume are skipped until the new build arrives.
        mVideoRenderer = null;
        mAudioRenderer = null;
        mRendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
        mRendererBuilder.buildRenderers(mContext, USER_AGENT, url, this);
        // Playback starts on its own once the new renderers are prepared.
        setPlayWhenReady(true);
    }

    public void setPlayWhenReady(boolean bPlayWhenReady)
    {
        mPlayer.setPlayWhenReady(bPlayWhenReady);
    }

    public void setVolume(float volume)
    {
        // A volume set before renderers exist is dropped and not reapplied later.
        if (mAudioRenderer != null)
            mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
    }

    public void seekTo(long time)
    {
        mPlayer.seekTo(time);
    }

    public void release()
    {
        mRendererBuilder.cancel();
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        // Done before the player is released, because the blocking surface message needs a live
        // player.
        blockingClearSurface();
        mPlayer.release();
        if (mSurfaceTexture != null)
            mSurfaceTexture.release();
    }

    public int getPlaybackState()
    {
        // Precedence is error first, then an unfinished build, then the player's own state.
        if (mbError)
            return MOVIESTATUS_ERROR;

        if (mRendererBuildingState == RENDERER_BUILDING_STATE_BUILDING)
            return MOVIESTATUS_PREPARING;

        int playerState = mPlayer.getPlaybackState();

        switch (playerState)
        {
        case ExoPlayer.STATE_IDLE:
            // IDLE after a finished build counts as still preparing; IDLE without one means
            // nothing is loaded, e.g. before setSource or after release.
            return mRendererBuildingState == RENDERER_BUILDING_STATE_BUILT ? MOVIESTATUS_PREPARING : MOVIESTATUS_NONE;

        case ExoPlayer.STATE_BUFFERING:
            return MOVIESTATUS_BUFFERING;

        case ExoPlayer.STATE_READY:
            // READY splits on playWhenReady: true gives PLAYING, false gives PAUSED.
            if (getPlayWhenReady())
                return MOVIESTATUS_PLAYING;

            return MOVIESTATUS_PAUSED;

        case ExoPlayer.STATE_ENDED:
            return MOVIESTATUS_FINISHED;

        case ExoPlayer.STATE_PREPARING:
            return MOVIESTATUS_PREPARING;

        default:
            break;
        }

        return MOVIESTATUS_NONE;
    }

    public long getCurrentPosition()
    {
        return mPlayer.getCurrentPosition();
    }

    public long getDuration()
    {
        return mPlayer.getDuration();
    }

    public int getBufferedPercentage()
    {
        return mPlayer.getBufferedPercentage();
    }

    public boolean getPlayWhenReady()
    {
        return mPlayer.getPlayWhenReady();
    }

    Looper getPlaybackLooper()
    {
        return mPlayer.getPlaybackLooper();
    }

    Handler getMainHandler()
    {
        return mMainHandler;
    }

    public BandwidthMeter getBandwidthMeter()
    {
        return mBandwidthMeter;
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state)
    {
        // Only logs; callers learn the state by polling getPlaybackState.
        switch (state)
        {
        default:
            Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_UNKNOWN");
            break;

        case ExoPlayer.STATE_IDLE:
            Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_IDLE");
            break;

        case ExoPlayer.STATE_BUFFERING:
            Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_BUFFERING");
            break;

        case ExoPlayer.STATE_READY:
            Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_READY");
            break;

        case ExoPlayer.STATE_PREPARING:
            Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_PREPARING");
            break;

        case ExoPlayer.STATE_ENDED:
            Log.i(TAG, "HLSPlayer.onPlayerStateChanged: STATE_ENDED");
            break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        // Flags the error and drops the build state; only setSource clears the flag.
        mRendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
        mbError = true;
        Log.i(TAG, "HLSPlayer.onPlayerError: " + error);
    }

    @Override
    public void onPlayWhenReadyCommitted()
    {
    }

    /**
     * The listener callbacks from here down are empty apart from the size log and the frame flag;
     * nothing here reacts to load, bandwidth, decoder or audio track events.
     */
    @Override
    public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
    }

    @Override
    public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate){
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio)
    {
        // The size is only logged and not stored for callers.
        Log.i(TAG, "HLSPlayer.onVideoSizeChanged - Width: " + width + " Height: " + height);
    }

    @Override
    public void onDrawnToSurface(Surface surface) {
    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture aSurfaceTexture)
    {
        // Synchronized on this object, the same lock checkAndClearFrameAvailablity takes.
        mbFrameAvailable = true;
    }
}
