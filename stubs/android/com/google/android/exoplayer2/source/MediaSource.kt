// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.source

import com.google.android.exoplayer2.ExoPlaybackException

/** Media that a player plays as one or more windows. */
interface MediaSource {
    val windowCount: Int

    /**
     * Opens window [index] (0 until windowCount) and returns its duration in ms, or C.TIME_UNSET
     * when not known. Throws ExoPlaybackException when the window cannot be played.
     */
    fun openWindow(index: Int): Long
}
