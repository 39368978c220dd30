// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.seekToNextWindow
import com.google.android.exoplayer2.seekToPreviousWindow

/**
 * Shows a media notification for a player while one is set. setPlayer(player) posts it at once
 * (telling the listener onNotificationStarted the first time) and it is updated on every player
 * event; setPlayer(null) cancels it (telling the listener onNotificationCancelled).
 * Its controls (previous, rewind 5 s, play or pause, fast-forward 15 s, next while there is a next
 * window) are broadcasts to a receiver of its own, registered while a player is set.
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
    /**
     * The default small icon here is the platform's play icon; ExoPlayer's own
     * PlayerNotificationManager defaults to its library drawable exo_notification_small_icon
     * instead.
     */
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

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val player = this@PlayerNotificationManager.player ?: return
            when (intent.action) {
                ACTION_PREVIOUS -> player.seekToPreviousWindow()
                ACTION_REWIND -> player.seekTo(maxOf(player.currentPosition - REWIND_MS, 0))
                ACTION_PLAY -> player.playWhenReady = true
                ACTION_PAUSE -> player.playWhenReady = false
                ACTION_FAST_FORWARD -> {
                    val duration = player.duration
                    val position = player.currentPosition + FAST_FORWARD_MS
                    player.seekTo(if (duration != C.TIME_UNSET) minOf(position, duration) else position)
                }
                ACTION_NEXT -> player.seekToNextWindow()
            }
        }
    }

    companion object {
        private const val ACTION_PREVIOUS = "com.google.android.exoplayer2.ui.PREVIOUS"
        private const val ACTION_REWIND = "com.google.android.exoplayer2.ui.REWIND"
        private const val ACTION_PLAY = "com.google.android.exoplayer2.ui.PLAY"
        private const val ACTION_PAUSE = "com.google.android.exoplayer2.ui.PAUSE"
        private const val ACTION_FAST_FORWARD = "com.google.android.exoplayer2.ui.FAST_FORWARD"
        private const val ACTION_NEXT = "com.google.android.exoplayer2.ui.NEXT"
        private const val REWIND_MS = 5000L
        private const val FAST_FORWARD_MS = 15000L

        /** Each control's icon and title. */
        private val controls = mapOf(
            ACTION_PREVIOUS to (android.R.drawable.ic_media_previous to "Previous"),
            ACTION_REWIND to (android.R.drawable.ic_media_rew to "Rewind"),
            ACTION_PLAY to (android.R.drawable.ic_media_play to "Play"),
            ACTION_PAUSE to (android.R.drawable.ic_media_pause to "Pause"),
            ACTION_FAST_FORWARD to (android.R.drawable.ic_media_ff to "Fast forward"),
            ACTION_NEXT to (android.R.drawable.ic_media_next to "Next")
        )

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
        val hadPlayer = this.player != null
        this.player?.removeListener(playerListener)
        this.player = player
        if (player == null) {
            if (hadPlayer)
                context.unregisterReceiver(actionReceiver)
            stopNotification()
        } else {
            if (!hadPlayer) {
                ContextCompat.registerReceiver(
                    context, actionReceiver, IntentFilter().apply { controls.keys.forEach(::addAction) },
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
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
        val actions = mutableListOf(
            ACTION_PREVIOUS, ACTION_REWIND, if (playing) ACTION_PAUSE else ACTION_PLAY,
            ACTION_FAST_FORWARD
        )
        if (player.nextWindowIndex != C.INDEX_UNSET)
            actions.add(ACTION_NEXT)
        val style = MediaStyle().setShowActionsInCompactView(2)
        mediaSessionToken?.let { style.setMediaSession(it) }
        val builder = NotificationCompat.Builder(context, channelId)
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
        for (action in actions) {
            val intent = Intent(action).setPackage(context.packageName)
            val pendingIntent = PendingIntent.getBroadcast(
                context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT
            )
            val (icon, title) = controls.getValue(action)
            builder.addAction(icon, title, pendingIntent)
        }
        val notification = builder.build()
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
