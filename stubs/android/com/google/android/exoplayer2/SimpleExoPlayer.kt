// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.MediaSource

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps the playlist, the current window, the state and the position; making sound is the
 * device's part. Use it on the main thread. Every listener callback is posted to the main looper
 * and goes to the listeners registered when it runs.
 *
 * - prepare() goes to window 0 at 0 ms in STATE_BUFFERING, and a posted task opens the current
 *   window: READY, or onPlayerError and IDLE when it cannot be played.
 * - A seek to another window (or any seek when ENDED) goes to BUFFERING and opens that window the
 *   same way; in IDLE a seek only moves the window and position (prepare() again to play).
 * - The position runs with SystemClock.elapsedRealtime() while READY and playWhenReady. When it
 *   reaches a known duration, the next window is opened at once (PERIOD_TRANSITION), or after the
 *   last window the state becomes ENDED. This is checked by a posted task when the end is due and
 *   whenever a member is read or called.
 */
class SimpleExoPlayer internal constructor() : Player {
    /**
     * Callbacks always go to the main looper; ExoPlayer uses the looper of the thread that built
     * the player.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Player.EventListener>()
    private val analyticsListeners = CopyOnWriteArraySet<AnalyticsListener>()
    private var mediaSource: MediaSource? = null
    private var timeline = Timeline(0)
    private var window = 0
    private var state = Player.STATE_IDLE
    private var windowDurationMs = C.TIME_UNSET
    private var basePositionMs = 0L
    private var baseRealtimeMs = SystemClock.elapsedRealtime()
    private var loadGeneration = 0
    private var released = false
    private val endCheck = Runnable { checkEnd() }

    override val currentTimeline: Timeline
        get() = timeline

    override val currentWindowIndex: Int
        get() {
            checkEnd()
            return window
        }

    override val nextWindowIndex: Int
        get() = if (currentWindowIndex + 1 < timeline.windowCount) window + 1 else C.INDEX_UNSET

    override val previousWindowIndex: Int
        get() = if (currentWindowIndex > 0) window - 1 else C.INDEX_UNSET

    override var playWhenReady: Boolean = false
        set(value) {
            checkEnd()
            if (field == value)
                return
            settlePosition()
            field = value
            postStateChanged()
            scheduleEndCheck()
        }

    override val playbackState: Int
        get() {
            checkEnd()
            return state
        }

    override val currentPosition: Long
        get() {
            checkEnd()
            return position()
        }

    override val duration: Long
        get() {
            checkEnd()
            return windowDurationMs
        }

    override fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    fun addAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners.add(listener)
    }

    fun removeAnalyticsListener(listener: AnalyticsListener) {
        analyticsListeners.remove(listener)
    }

    fun prepare(mediaSource: MediaSource) {
        if (released)
            return
        this.mediaSource = mediaSource
        timeline = Timeline(mediaSource.windowCount)
        val newTimeline = timeline
        post { listener -> listener.onTimelineChanged(newTimeline) }
        window = 0
        windowDurationMs = C.TIME_UNSET
        basePositionMs = 0
        baseRealtimeMs = SystemClock.elapsedRealtime()
        setState(Player.STATE_BUFFERING)
        postLoad()
        scheduleEndCheck()
    }

    override fun seekTo(windowIndex: Int, positionMs: Long) {
        if (released)
            return
        checkEnd()
        // An invalid index throws IllegalArgumentException here; ExoPlayer throws
        // IllegalSeekPositionException.
        require(windowIndex >= 0 && (timeline.isEmpty || windowIndex < timeline.windowCount)) {
            "Invalid window index $windowIndex for ${timeline.windowCount} windows"
        }
        val windowChanged = windowIndex != window
        window = windowIndex
        basePositionMs = maxOf(0L, positionMs)
        baseRealtimeMs = SystemClock.elapsedRealtime()
        if (windowChanged)
            windowDurationMs = C.TIME_UNSET
        // As 2.9 does, every seek is reported, also one within the current window
        postDiscontinuity(Player.DISCONTINUITY_REASON_SEEK)
        if (mediaSource != null && state != Player.STATE_IDLE &&
            (windowChanged || state == Player.STATE_ENDED)
        ) {
            setState(Player.STATE_BUFFERING)
            postLoad()
        }
        checkEnd()
    }

    override fun seekTo(positionMs: Long) {
        seekTo(currentWindowIndex, positionMs)
    }

    override fun stop() {
        if (released)
            return
        checkEnd()
        loadGeneration++
        setState(Player.STATE_IDLE)
        scheduleEndCheck()
    }

    /** Stops all callbacks and forgets the listeners. The player is not used after this. */
    fun release() {
        if (released)
            return
        settlePosition()
        released = true
        state = Player.STATE_IDLE
        handler.removeCallbacksAndMessages(null)
        listeners.clear()
        analyticsListeners.clear()
    }

    private fun position(): Long {
        if (state != Player.STATE_READY || !playWhenReady)
            return basePositionMs
        return basePositionMs + (SystemClock.elapsedRealtime() - baseRealtimeMs)
    }

    /** Makes the current position the base, so the clock can start or stop from here. */
    private fun settlePosition() {
        basePositionMs = position()
        baseRealtimeMs = SystemClock.elapsedRealtime()
    }

    private fun setState(newState: Int) {
        if (state == newState)
            return
        settlePosition()
        state = newState
        postStateChanged()
    }

    /** Opens the current window after a posted step, as a player thread would. */
    private fun postLoad() {
        val generation = ++loadGeneration
        handler.post {
            if (!released && generation == loadGeneration && state == Player.STATE_BUFFERING) {
                if (timeline.isEmpty) {
                    setState(Player.STATE_ENDED)
                } else if (openCurrentWindow()) {
                    setState(Player.STATE_READY)
                    checkEnd()
                }
            }
        }
    }

    /** Reads the current window's duration; on failure reports the error and goes to IDLE. */
    private fun openCurrentWindow(): Boolean {
        val source = mediaSource ?: return false
        try {
            windowDurationMs = source.openWindow(window)
            return true
        } catch (e: ExoPlaybackException) {
            windowDurationMs = C.TIME_UNSET
            post { listener -> listener.onPlayerError(e) }
            setState(Player.STATE_IDLE)
            return false
        }
    }

    /** Moves on to the next window, or to ENDED, when the position has reached the duration. */
    private fun checkEnd() {
        if (released)
            return
        while (state == Player.STATE_READY && windowDurationMs != C.TIME_UNSET &&
            position() >= windowDurationMs
        ) {
            if (window + 1 < timeline.windowCount) {
                basePositionMs = position() - windowDurationMs
                baseRealtimeMs = SystemClock.elapsedRealtime()
                window++
                postDiscontinuity(Player.DISCONTINUITY_REASON_PERIOD_TRANSITION)
                openCurrentWindow()
            } else {
                basePositionMs = windowDurationMs
                baseRealtimeMs = SystemClock.elapsedRealtime()
                state = Player.STATE_ENDED
                postStateChanged()
            }
        }
        scheduleEndCheck()
    }

    private fun scheduleEndCheck() {
        handler.removeCallbacks(endCheck)
        if (!released && state == Player.STATE_READY && playWhenReady &&
            windowDurationMs != C.TIME_UNSET
        ) {
            handler.postDelayed(endCheck, maxOf(0L, windowDurationMs - position()))
        }
    }

    private fun postStateChanged() {
        val whenReady = playWhenReady
        val newState = state
        post { listener -> listener.onPlayerStateChanged(whenReady, newState) }
    }

    private fun postDiscontinuity(reason: Int) {
        val eventTime = AnalyticsListener.EventTime(SystemClock.elapsedRealtime(), window, position())
        handler.post {
            if (!released) {
                for (listener in listeners)
                    listener.onPositionDiscontinuity(reason)
                for (listener in analyticsListeners)
                    listener.onPositionDiscontinuity(eventTime, reason)
            }
        }
    }

    private fun post(event: (Player.EventListener) -> Unit) {
        handler.post {
            if (!released) {
                for (listener in listeners)
                    event(listener)
            }
        }
    }
}
