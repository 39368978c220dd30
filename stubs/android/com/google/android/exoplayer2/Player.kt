// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2

/** A player of a playlist of windows. All calls and callbacks happen on the main thread. */
interface Player {

    /** Callbacks of a player. They are always posted to the main looper. */
    interface EventListener {
        /**
         * Takes only the timeline, unlike ExoPlayer 2.9, which also passes the manifest and a
         * change reason.
         */
        fun onTimelineChanged(timeline: Timeline) {}

        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

        fun onPlayerError(error: ExoPlaybackException) {}

        fun onPositionDiscontinuity(reason: Int) {}
    }

    /** An EventListener to extend that overrides only what it needs. */
    abstract class DefaultEventListener : EventListener

    val currentTimeline: Timeline

    val currentWindowIndex: Int

    /** The window after the current one, or C.INDEX_UNSET at the last window. */
    val nextWindowIndex: Int

    /** The window before the current one, or C.INDEX_UNSET at the first window. */
    val previousWindowIndex: Int

    var playWhenReady: Boolean

    /** One of STATE_IDLE, STATE_BUFFERING, STATE_READY, STATE_ENDED. */
    val playbackState: Int

    /** Position in the current window, in ms. */
    val currentPosition: Long

    /** Duration of the current window in ms, or C.TIME_UNSET when not known. */
    val duration: Long

    fun addListener(listener: EventListener)

    fun removeListener(listener: EventListener)

    fun seekTo(windowIndex: Int, positionMs: Long)

    fun seekTo(positionMs: Long)

    /** Stops loading and playing and goes to STATE_IDLE; the window and position stay. */
    fun stop()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4

        /** Playback went on from one window to the next. */
        const val DISCONTINUITY_REASON_PERIOD_TRANSITION = 0

        /** A seek moved to another window. */
        const val DISCONTINUITY_REASON_SEEK = 1
    }
}

/** Goes to the previous window, or to the start of the current one when there is none. */
internal fun Player.seekToPreviousWindow() {
    val previous = previousWindowIndex
    seekTo(if (previous != C.INDEX_UNSET) previous else currentWindowIndex, 0)
}

/** Goes to the next window, if there is one. */
internal fun Player.seekToNextWindow() {
    val next = nextWindowIndex
    if (next != C.INDEX_UNSET)
        seekTo(next, 0)
}
