// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline

/**
 * Shows a media notification for a player while one is set. setPlayer(player) posts it at once
 * (telling the listener onNotificationStarted the first time) and it is updated on every player
 * event; setPlayer(null) cancels it (telling the listener onNotificationCancelled).
 */
class PlayerNotificationManager(
    private val context: Context,
    private val channelId: String,
    private val notificationId: Int,
    private val mediaDescriptionAdapter: MediaDescriptionAdapter
) {

    /** Gives the notification's content for the player's current window. */
    interface MediaDescriptionAdapter {
        fun getCurrentContentTitle(player: Player): String

        fun createCurrentContentIntent(player: Player): PendingIntent?

        fun getCurrentContentText(player: Player): String?

        /** Returns the icon now, or null and later hands it to [callback]. */
        fun getCurrentLargeIcon(player: Player, callback: BitmapCallback): Bitmap?
    }

    interface BitmapCallback {
        fun onBitmap(bitmap: Bitmap)
    }

    interface NotificationListener {
        fun onNotificationStarted(notificationId: Int, notification: Notification)

        fun onNotificationCancelled(notificationId: Int)
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val handler = Handler(Looper.getMainLooper())
    private var player: Player? = null
    private var notificationListener: NotificationListener? = null
    private var smallIconResId = android.R.drawable.ic_media_play
    private var mediaSessionToken: MediaSessionCompat.Token? = null
    private var isNotificationStarted = false
    private var largeIconRequest = 0

    private val playerListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline) = startOrUpdateNotification()

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) =
            startOrUpdateNotification()

        override fun onPlayerError(error: ExoPlaybackException) = startOrUpdateNotification()

        override fun onPositionDiscontinuity(reason: Int) = startOrUpdateNotification()
    }

    companion object {
        /** Creates the notification channel [channelId] named by string [channelName] (API 26+). */
        @JvmStatic
        fun createWithNotificationChannel(
            context: Context,
            channelId: String,
            channelName: Int,
            notificationId: Int,
            mediaDescriptionAdapter: MediaDescriptionAdapter
        ): PlayerNotificationManager {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    channelId, context.getString(channelName), NotificationManager.IMPORTANCE_LOW
                )
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .createNotificationChannel(channel)
            }
            return PlayerNotificationManager(
                context, channelId, notificationId, mediaDescriptionAdapter
            )
        }
    }

    fun setSmallIcon(resId: Int) {
        smallIconResId = resId
        if (isNotificationStarted)
            startOrUpdateNotification()
    }

    fun setNotificationListener(listener: NotificationListener) {
        notificationListener = listener
    }

    fun setMediaSessionToken(token: MediaSessionCompat.Token) {
        mediaSessionToken = token
        if (isNotificationStarted)
            startOrUpdateNotification()
    }

    fun setPlayer(player: Player?) {
        if (this.player === player)
            return
        this.player?.removeListener(playerListener)
        this.player = player
        if (player == null) {
            stopNotification()
        } else {
            player.addListener(playerListener)
            startOrUpdateNotification()
        }
    }

    private fun startOrUpdateNotification(iconFromCallback: Bitmap? = null) {
        val player = this.player ?: return
        val request = ++largeIconRequest
        val callback = object : BitmapCallback {
            override fun onBitmap(bitmap: Bitmap) {
                handler.post {
                    if (request == largeIconRequest)
                        startOrUpdateNotification(bitmap)
                }
            }
        }
        val largeIcon =
            iconFromCallback ?: mediaDescriptionAdapter.getCurrentLargeIcon(player, callback)
        val state = player.playbackState
        val playing = player.playWhenReady &&
            (state == Player.STATE_READY || state == Player.STATE_BUFFERING)
        val style = MediaStyle()
        mediaSessionToken?.let { style.setMediaSession(it) }
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIconResId)
            .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
            .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
            .setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
            .setLargeIcon(largeIcon)
            .setStyle(style)
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build()
        notificationManager.notify(notificationId, notification)
        if (!isNotificationStarted) {
            isNotificationStarted = true
            notificationListener?.onNotificationStarted(notificationId, notification)
        }
    }

    private fun stopNotification() {
        largeIconRequest++
        if (!isNotificationStarted)
            return
        isNotificationStarted = false
        notificationManager.cancel(notificationId)
        notificationListener?.onNotificationCancelled(notificationId)
    }
}
