// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.ext.mediasession

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

/**
 * Publishes a player to a media session: the queue (through the QueueNavigator) and a
 * PlaybackStateCompat with the active queue item and the actions it takes, refreshed on every
 * player event. While a player is set, the session's commands (and so its media buttons) act on
 * it: play, pause, stop, seek to, and skip through the QueueNavigator.
 */
class MediaSessionConnector(val mediaSession: MediaSessionCompat) {

    /** Publishes the player's windows as the session's queue. */
    interface QueueNavigator {
        fun onTimelineChanged(player: Player)

        fun getActiveQueueItemId(player: Player): Long

        fun onSkipToPrevious(player: Player)

        fun onSkipToNext(player: Player)

        fun onSkipToQueueItem(player: Player, id: Long)
    }

    /** Prepares playback on request of the session; not used here. */
    interface PlaybackPreparer

    private var player: Player? = null
    private var queueNavigator: QueueNavigator? = null
    private var playerError: ExoPlaybackException? = null

    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline) {
            publishQueue()
            publishPlaybackState()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState != Player.STATE_IDLE)
                playerError = null
            publishPlaybackState()
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            playerError = error
            publishPlaybackState()
        }

        override fun onPositionDiscontinuity(reason: Int) = publishPlaybackState()
    }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // This only sets playWhenReady; the library also prepares through the playback
            // preparer when the player is idle.
            player?.playWhenReady = true
        }

        override fun onPause() {
            player?.playWhenReady = false
        }

        override fun onStop() {
            player?.stop()
        }

        override fun onSeekTo(positionMs: Long) {
            player?.seekTo(positionMs)
        }

        override fun onSkipToPrevious() {
            player?.let { queueNavigator?.onSkipToPrevious(it) }
        }

        override fun onSkipToNext() {
            player?.let { queueNavigator?.onSkipToNext(it) }
        }

        override fun onSkipToQueueItem(id: Long) {
            player?.let { queueNavigator?.onSkipToQueueItem(it, id) }
        }
    }

    fun setQueueNavigator(navigator: QueueNavigator) {
        queueNavigator = navigator
        publishQueue()
        publishPlaybackState()
    }

    /** Attaches [player] and takes the session's commands for it (null detaches and stops that). */
    fun setPlayer(player: Player?, playbackPreparer: PlaybackPreparer?) {
        // playbackPreparer is ignored here; the library keeps it for the session's prepare and
        // play-from commands.
        this.player?.removeListener(playerListener)
        this.player = player
        playerError = null
        if (player == null) {
            mediaSession.setCallback(null)
        } else {
            mediaSession.setCallback(sessionCallback, Handler(Looper.getMainLooper()))
            player.addListener(playerListener)
            publishQueue()
            publishPlaybackState()
        }
    }

    private fun publishQueue() {
        val player = this.player ?: return
        queueNavigator?.onTimelineChanged(player)
    }

    private fun publishPlaybackState() {
        val player = this.player ?: return
        val error = playerError
        val state = when {
            error != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            player.playbackState == Player.STATE_READY ->
                if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING
                else PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f
        val builder = PlaybackStateCompat.Builder()
            .setState(state, player.currentPosition, speed, SystemClock.elapsedRealtime())
            .setActions(
                PLAYER_ACTIONS or (if (queueNavigator != null) NAVIGATOR_ACTIONS else 0L)
            )
            .setActiveQueueItemId(
                queueNavigator?.getActiveQueueItemId(player)
                    ?: MediaSessionCompat.QueueItem.UNKNOWN_ID.toLong()
            )
        if (error != null)
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.message)
        mediaSession.setPlaybackState(builder.build())
    }

    private companion object {
        const val PLAYER_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_SEEK_TO
        const val NAVIGATOR_ACTIONS = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
    }
}
