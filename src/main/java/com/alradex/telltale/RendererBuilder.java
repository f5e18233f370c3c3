/*
 * Contract between HLSPlayer and its renderer factory; after cancel, a pending build must not call
 * back.
 */
package com.alradex.telltale;

import android.content.Context;

/**
 * Builds the renderers in the background for HLSPlayer.onRenderers, or fails to onRenderersError.
 */
public interface RendererBuilder
{
    void buildRenderers(Context context, String userAgent, String url, HLSPlayer player);

    void cancel();
}
