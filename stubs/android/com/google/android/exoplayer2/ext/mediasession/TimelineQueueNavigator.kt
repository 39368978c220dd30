// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.seekToNextWindow
import com.google.android.exoplayer2.seekToPreviousWindow

/**
 * Sets the session's queue to one item per window, with the window index as the queue id, and
 * skips to the previous window (or the start of the first), the next one, or the queue id's window.
 */
abstract class TimelineQueueNavigator(private val mediaSession: MediaSessionCompat) :
    MediaSessionConnector.QueueNavigator {

    abstract fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat

    override fun onTimelineChanged(player: Player) {
        // All windows go in the queue; the library caps the queue at ten items around the current
        // one.
        val queue = (0 until player.currentTimeline.windowCount).map { windowIndex ->
            MediaSessionCompat.QueueItem(
                getMediaDescription(player, windowIndex), windowIndex.toLong()
            )
        }
        mediaSession.setQueue(queue)
    }

    override fun getActiveQueueItemId(player: Player): Long {
        return player.currentWindowIndex.toLong()
    }

    override fun onSkipToPrevious(player: Player) = player.seekToPreviousWindow()

    override fun onSkipToNext(player: Player) = player.seekToNextWindow()

    override fun onSkipToQueueItem(player: Player, id: Long) {
        if (id >= 0 && id < player.currentTimeline.windowCount)
            player.seekTo(id.toInt(), 0)
    }
}
