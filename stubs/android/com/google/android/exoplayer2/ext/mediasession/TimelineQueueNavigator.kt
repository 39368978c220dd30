// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import com.google.android.exoplayer2.Player

/** Sets the session's queue to one item per window, with the window index as the queue id. */
abstract class TimelineQueueNavigator(private val mediaSession: MediaSessionCompat) :
    MediaSessionConnector.QueueNavigator {

    abstract fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat

    override fun onTimelineChanged(player: Player) {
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
}
