// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.analytics

/** Player events with the time and window they happened at. Posted to the main looper. */
interface AnalyticsListener {

    /**
     * When and where an event happened: [realtimeMs] is SystemClock.elapsedRealtime(),
     * [windowIndex] the window the player is in after the event and [eventPlaybackPositionMs]
     * the position in that window.
     */
    class EventTime(val realtimeMs: Long, val windowIndex: Int, val eventPlaybackPositionMs: Long)

    fun onPositionDiscontinuity(eventTime: EventTime?, reason: Int) {}
}
