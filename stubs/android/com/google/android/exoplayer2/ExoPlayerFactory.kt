// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2

import android.content.Context

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context, trackSelector: DefaultTrackSelector): SimpleExoPlayer {
        // Both arguments are ignored here, unlike ExoPlayer.
        return SimpleExoPlayer()
    }
}
