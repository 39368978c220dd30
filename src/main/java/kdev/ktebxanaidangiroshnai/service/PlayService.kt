/*
 * A started and bound Android service that plays an ordered list of DataModel tracks through one
 * ExoPlayer instance, shows a media notification and exposes transport controls through a
 * MediaSession. onCreate builds the player and prepares a single placeholder item in init mode;
 * clients then bind through MyBinder and call setupTrackPlayer with a real list, which rebuilds
 * the concatenated source, the notification link and the media session. Player events pass through
 * playerListener to serviceModel.listener and update the shared isActivePlayer flag, while
 * analyticsListener and onDestroy save the current track and position to preferences. A
 * Handler-driven runnable reports progress to whichever SeekBarUpdater is attached.
 */
package kdev.ktebxanaidangiroshnai.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.PlayerControllerStatus
import kdev.ktebxanaidangiroshnai.interfaces.SeekBarUpdater
import kdev.ktebxanaidangiroshnai.model.ServiceModel
import kdev.ktebxanaidangiroshnai.util.helper.MediaUtil
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import kdev.ktebxanaidangiroshnai.util.networking.Param

class PlayService : Service() {
    var i = 0
    /**
     * Title returned by getNotificationTitle when the window index falls outside listOfPlaying.
     */
    val defaultValue = ""
    /**
     * On each position discontinuity, saves the track at the event's window index; an index
     * outside the list saves a DataModel(-1, "", "") with position -1 instead. setupAnalytics
     * registers it on the player.
     */
    private val analyticsListener = object : DefaultAnalyticsListener() {
        override fun onPositionDiscontinuity(eventTime: AnalyticsListener.EventTime?, reason: Int) {
            super.onPositionDiscontinuity(eventTime, reason)

            if (eventTime != null) {
                val model = if (isRealPosition(eventTime.windowIndex))
                    this@PlayService.listOfPlaying?.get(eventTime.windowIndex) else DataModel(-1, "", "")

                saveLastPlayingItem(model, eventTime.windowIndex)
            }

        }
    }
    /**
     * Holds the book title, id, identifier, current track and UI listener, and is read by the
     * player listener, the notification adapter and the queue navigator.
     */
    val serviceModel = ServiceModel()
    private val playerListener = object : Player.DefaultEventListener() {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // While initMode is set, the player only holds the placeholder item prepared in
            // onCreate. Listeners are told PAUSE no matter the real state, and the player
            // is never reported as active.
            if (initMode) {
                serviceModel.listener?.onPlayerControllerChanged(PlayerControllerStatus.PAUSE)
                isActivePlayer = false
                return
            }

            // With no listener attached the UI hears nothing, but isActivePlayer is still updated
            // below; STATE_IDLE has no branch here.
            serviceModel.listener?.apply {
                when (playbackState) {
                    Player.STATE_ENDED -> onPlayerControllerChanged(PlayerControllerStatus.PAUSE)
                    Player.STATE_BUFFERING -> onBuffering(true)
                    Player.STATE_READY -> {
                        onBuffering(false)
                        if (playWhenReady)
                            onPlayerControllerChanged(PlayerControllerStatus.PLAYING)
                        else
                            onPlayerControllerChanged(PlayerControllerStatus.PAUSE)
                    }
                }
            }

            changeActivePlayerStatusService(playWhenReady, playbackState)
        }

        // isActivePlayer ends up true only for READY with playWhenReady set; buffering and ended
        // clear it, and IDLE leaves it unchanged.
        fun changeActivePlayerStatusService(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    isActivePlayer = false
                }
                Player.STATE_ENDED -> {
                    isActivePlayer = false
                }
                Player.STATE_READY -> {
                    isActivePlayer = playWhenReady
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            if (initMode) {
                serviceModel.listener?.onPlayerControllerChanged(PlayerControllerStatus.PAUSE)
                isActivePlayer = false
                return
            }

            serviceModel.listener?.onError()
            isActivePlayer = false
        }

        // Called when playback moves to another window, such as an automatic advance or a seek, so
        // currentPlaying and onTrackChanged follow the player's window index.
        override fun onPositionDiscontinuity(reason: Int) {
            super.onPositionDiscontinuity(reason)
            if (initMode)
                return

            val position = player?.currentWindowIndex ?: -1
            if (position == -1)
                return
            // The bounds check makes the get below return an item for this index.
            if (position >= 0 && position < listOfPlaying!!.size) {

                val currentPosition = listOfPlaying?.get(position)
                serviceModel.currentPlaying = currentPosition
                serviceModel.listener?.onTrackChanged(currentPosition!!)
            }
        }
    }

    /**
     * The getter ignores the backing field, so reading always yields the player's current window,
     * or -1 with no player, whatever was last assigned.
     */
    var currentPlayingPosition: Int = -1
        get() {
            return player?.currentWindowIndex ?: -1
        }
        set(value) {
            field = value
        }

    private val myBinder = MyBinder()
    /**
     * Created while the service is constructed, so seekUpdater runs on the looper of that thread.
     */
    private val handler = Handler()


    /**
     * While playWhenReady is set, reports position and duration in milliseconds and as timer
     * strings; it then reschedules itself through broadcastSeekPosition, so it repeats about once
     * a second as long as a notifier is attached, even while paused.
     */
    private val seekUpdater: Runnable = Runnable {
        try {
            player?.apply {
                if (playWhenReady) {
                    seekBarUpdaterListener?.onUpdate(
                        this.currentPosition.toInt(),
                        this.duration.toInt(),
                        MediaUtil.milliSecondToTimer(this.currentPosition),
                        MediaUtil.milliSecondToTimer(this.duration)
                    )
                }
                broadcastSeekPosition()
            }
        } catch (ex: Exception) {
        }
    }
    private var player: SimpleExoPlayer? = null

    private var playerNotificationManager: PlayerNotificationManager? = null
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    private var seekBarUpdaterListener: SeekBarUpdater? = null

    /**
     * Gates the rescheduling in broadcastSeekPosition; set by attachPlayerNotifier and cleared by
     * detachPlayerNotifier.
     */
    private var attachedToPlayer = false

    /**
     * The queue: setupTrackPlayer adds one media source per element in list order, so player
     * window i corresponds to element i.
     */
    private var listOfPlaying: ArrayList<DataModel>? = null


    private var initMode = false
    var errorInMediaSession: String = ""

    /**
     * The last item is saved before release because saveLastPlayingItem reads the player's current
     * position. The session and its player links are then dropped, and the player is released and
     * nulled, so the static flags show that the service has stopped.
     */
    override fun onDestroy() {
        Log.e("tag", "destroyed service")
        val model: DataModel? = if (isRealPosition(player?.currentWindowIndex ?: -1)) {
            this.listOfPlaying?.get(player?.currentWindowIndex ?: -1)
        } else DataModel(-1, "", "")
        saveLastPlayingItem(model, player?.currentWindowIndex ?: -1)
        mediaSession?.release()
        mediaSessionConnector?.setPlayer(null, null)
        playerNotificationManager?.setPlayer(null)
        player?.release()
        player = null
        isActivePlayer = false
        isServiceRunning = false
        super.onDestroy()
    }

    /**
     * Every bind receives the same MyBinder instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return myBinder
    }

    /**
     * Media button intents are handed to the current session; START_STICKY asks the system to
     * recreate the service after it is killed, and recreation runs onCreate and its placeholder
     * again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return Service.START_STICKY
    }

    /**
     * The placeholder list holds one item titled with the app name, with book id -1 and initMode
     * true, so listeners see PAUSE until a real list is set up or selectNewTrack is called.
     */
    override fun onCreate() {
        super.onCreate()
        isServiceRunning = true
        player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector())
        initPlayerNotificationManager()
        val appName = this.getString(R.string.app_name)
        this.setupTrackPlayer(
            0, "", "0",
            arrayListOf(DataModel(0, appName, "")), -1, true
        )
    }

    /**
     * NEXT, PREVIOUS and PLAY_PAUSE are the action codes accepted by playerControllerAction; the
     * flags below are static, so other components can read them without binding.
     */
    companion object {

        const val NEXT = 1
        const val PREVIOUS = 2
        const val PLAY_PAUSE = 0

        private const val MEDIA_SESSION_TAG = "roshnai_media_s_"
        private const val CHANNEL_ID = "ktebxanai-roshnai"
        private const val NOTIFICATION_ID = 123

        var isServiceRunning = false
        var currentSecond: Long = 0
        var isActivePlayer = false

        /**
         * The track title serves as both media id and title, and the book title becomes the
         * description.
         */
        private fun getMediaDescription(
            model: DataModel,
            bookTitle: String
        ): MediaDescriptionCompat {
            return MediaDescriptionCompat.Builder()
                .setMediaId(model.title)
                .setTitle(model.title)
                .setDescription(bookTitle)
                .build()
        }
    }

    /**
     * Called once from onCreate. The adapter takes the title from the current window, the text
     * from serviceModel.bookTitle, opens MainActivity on tap and supplies no large icon.
     */
    private fun initPlayerNotificationManager() {
        playerNotificationManager =
            PlayerNotificationManager.createWithNotificationChannel(
                this, CHANNEL_ID,
                R.string.app_name, NOTIFICATION_ID,
                object : PlayerNotificationManager.MediaDescriptionAdapter {
                    override fun getCurrentContentTitle(player: Player): String {
                        return getNotificationTitle(player.currentWindowIndex)
                    }

                    override fun createCurrentContentIntent(player: Player): PendingIntent? {
                        val intent =
                            Intent(applicationContext, MainActivity::class.java)
                        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse and
                        // update the same PendingIntent.
                        return PendingIntent.getActivity(
                            this@PlayService, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }

                    override fun getCurrentContentText(player: Player): String? {
                        return serviceModel.bookTitle
                    }

                    override fun getCurrentLargeIcon(
                        player: Player,
                        callback: PlayerNotificationManager.BitmapCallback
                    ): Bitmap? {
                        return null
                    }
                }

            )
        playerNotificationManager?.setSmallIcon(R.drawable.ic_notification)

    }

    /**
     * Clears errorInMediaSession on each lookup, then returns the title at the window index, or
     * defaultValue when the index is outside the list.
     */
    private fun getNotificationTitle(currentWindowIndex: Int): String {
        errorInMediaSession = ""
        if (isRealPosition(currentWindowIndex))
            return listOfPlaying?.get(currentWindowIndex)?.title ?: defaultValue
        return defaultValue
    }

    /**
     * Removing before adding keeps repeated setupTrackPlayer calls from registering the same
     * analytics listener twice.
     */
    private fun setupAnalytics() {
        player?.removeAnalyticsListener(analyticsListener)
        player?.addAnalyticsListener(analyticsListener)
    }

    /**
     * isLocal is true when the first item's link lacks "http" and false for an empty or null list;
     * itemPosition becomes -1 for an index outside the list. The position is read from the player,
     * so this must run before the player is released.
     */
    private fun saveLastPlayingItem(item: DataModel?, windowIndex: Int) {
        val isLocal = if ((listOfPlaying?.size ?: 0) > 0)
            !(listOfPlaying?.get(0)?.link?.contains("http") ?: false) else false

        val bookTitle = serviceModel.bookTitle
        val bookId = serviceModel.bookId
        val itemPosition = if (isRealPosition(windowIndex)) windowIndex else -1
        val preferences = Utility.getPreferences(this).edit()
        // The link comes from item, so it belongs to the same track as the saved title and id.
        val link = item?.link ?: ""
        // Stores one pipe-separated record under Param.param_last_info. Field order: isLocal,
        // bookTitle, bookId, itemPosition, item title, link, item id, position in ms. For example
        // "true|Book|7|2|Chapter 3|file.mp3|42|15300". Titles that contain '|' would shift the
        // later fields, so readers must split with that in mind.
        preferences
            .putString(
                Param.param_last_info,
                "$isLocal|$bookTitle|$bookId|$itemPosition|${item?.title ?: ""}|$link|${item?.id ?: -1}|${player?.currentPosition?.toInt() ?: 0}"
            )
            .apply()
    }

    /**
     * A posted notification promotes the service to the foreground, and a cancelled one stops the
     * service. Reinstalled on each setupTrackPlayer call.
     */
    private fun setupPlayerNotificationManager() {
        playerNotificationManager?.setNotificationListener(
            object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationStarted(notificationId: Int, notification: Notification) {
                    startForeground(notificationId, notification)
                }

                override fun onNotificationCancelled(notificationId: Int) {
                    stopSelf()
                }
            }
        )
    }

    /**
     * A position outside the list falls back to 0, so position 5 with three items starts at item
     * 0. An empty or null list returns early after storing the book fields and the list, leaving
     * the player's previous source and initMode in place. seekTo is an offset in milliseconds
     * within the chosen window.
     */
    fun setupTrackPlayer(
        position: Int, bookName: String, bookIdentifier: String,
        playItems: ArrayList<DataModel>?,
        bookId: Int, initMode: Boolean = false,
        playWhenReady: Boolean = true,
        seekTo: Long = 0
    ) {

        serviceModel.bookTitle = bookName
        serviceModel.currentBookIdentifier = bookIdentifier
        serviceModel.bookId = bookId
        listOfPlaying = playItems
        val newPosition: Int = if (!isRealPosition(position)) {
            if ((listOfPlaying?.size ?: 0) > 0)
                0
            else
                return
        } else
            position
        serviceModel.currentPlaying = listOfPlaying?.get(newPosition)

        // All items share one data source factory whose user agent is built from the app name.
        val userAgent = Util.getUserAgent(this, this.getString(R.string.app_name))
        val dataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        val concatenatingMediaSource = ConcatenatingMediaSource()
        listOfPlaying?.forEach {
            concatenatingMediaSource.addMediaSource(
                ExtractorMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(it.link))
            )
        }
        // The player is prepared with the whole queue, then moved to window newPosition at offset
        // seekTo.
        player?.prepare(concatenatingMediaSource)
        player?.seekTo(newPosition, seekTo)
        player?.playWhenReady = playWhenReady
        player?.addListener(playerListener)
        setupAnalytics()
        setupPlayerNotificationManager()
        playerNotificationManager?.setPlayer(player)
        // Each call builds a new MediaSessionCompat, so the previous session is released first,
        // with its connector detached from the player.
        mediaSessionConnector?.setPlayer(null, null)
        mediaSession?.release()
        this.mediaSession = MediaSessionCompat(
            this, MEDIA_SESSION_TAG,
            ComponentName(applicationContext, MediaButtonReceiver::class.java.name), null
        )

        this.mediaSession?.isActive = true
        playerNotificationManager!!.setMediaSessionToken(mediaSession!!.sessionToken)
        mediaSessionConnector = MediaSessionConnector(this.mediaSession!!)
        mediaSessionConnector?.setQueueNavigator(object :
            TimelineQueueNavigator(this.mediaSession!!) {
            override fun getMediaDescription(
                player: Player,
                windowIndex: Int
            ): MediaDescriptionCompat {
                // Marks that the session asked for a description; getNotificationTitle and the
                // track-change calls clear this again.
                this@PlayService.errorInMediaSession = "mediaSession"
                // An index outside the list yields an "error" description instead of an item
                // lookup.
                if (isRealPosition(windowIndex)) {
                    return Companion.getMediaDescription(
                        listOfPlaying!![windowIndex],
                        serviceModel.bookTitle
                    )
                }
                return Companion.getMediaDescription(
                    DataModel(-1, "error", "error")
                    , serviceModel.bookTitle
                )
            }
        })
        // Attached after the queue navigator so the session takes its queue from the current list.
        mediaSessionConnector?.setPlayer(player, null)

        // Assigned last, after the player and session are set up for the new list.
        this.initMode = initMode


    }

    /**
     * Returns PLAYING when set to play and PAUSE otherwise, including when there is no player.
     */
    fun currentStateOfPlayer(): Int {
        if (player != null) {
            if (player == null)
                return PlayerControllerStatus.PAUSE

            return if (player?.playWhenReady == true)
                PlayerControllerStatus.PLAYING
            else PlayerControllerStatus.PAUSE
        } else {
            return PlayerControllerStatus.PAUSE
        }
    }

    /**
     * Ignores indices outside the list. Leaving init mode lets later player events reach the
     * listener; PAUSE is reported at once, and the real state follows from onPlayerStateChanged
     * once the seek completes.
     */
    fun selectNewTrack(position: Int) {
        this.errorInMediaSession = ""
        if (!isRealPosition(position))
            return
        initMode = false
        this.serviceModel.listener?.onPlayerControllerChanged(PlayerControllerStatus.PAUSE)

        player?.seekTo(position, 0)
    }

    /**
     * PLAY_PAUSE toggles only in STATE_READY, so presses while buffering, ended or idle are
     * ignored. At the last item nextWindowIndex is C.INDEX_UNSET when repeat is off, so NEXT wraps
     * to item 0; with three items at index 2, NEXT seeks to 0. PREVIOUS at item 0 restarts item 0.
     * Neither wraps while in init mode.
     */
    fun playerControllerAction(action: Int) {

        when (action) {
            PLAY_PAUSE -> {
                if (player?.playbackState == Player.STATE_READY) {
                    player?.playWhenReady = !player?.playWhenReady!!
                }

            }
            NEXT -> {
                this.errorInMediaSession = ""
                if (isRealPosition(player?.nextWindowIndex ?: -1)) {
                    player?.seekTo(player?.nextWindowIndex ?: -1, 0)
                } else {
                    if ((listOfPlaying?.size ?: 0) > 0)
                        if (!initMode)
                            player?.seekTo(0, 0)
                }
            }
            PREVIOUS -> {
                this.errorInMediaSession = ""
                if (isRealPosition(player?.previousWindowIndex ?: -1)) {
                    player?.seekTo(player?.previousWindowIndex ?: -1, 0)
                } else {
                    if ((listOfPlaying?.size ?: 0) > 0)
                        if (!initMode)
                            player?.seekTo(0, 0)
                }
            }
        }
    }

    /**
     * A null list counts as size 0, so every index is rejected; each rejection also calls
     * showError.
     */
    private fun isRealPosition(position: Int): Boolean {
        return if (position >= 0 && position < (listOfPlaying?.size ?: 0))
            true
        else {
            showError(position)
            false
        }
    }

    /**
     * Seeks within the current window to toProgress milliseconds and restarts the update loop;
     * does nothing without a player.
     */
    fun changeSeekBar(toProgress: Int) {
        val player = this.player
        if (player != null) {
            player.seekTo(toProgress.toLong())
            handler.removeCallbacks(seekUpdater)
            broadcastSeekPosition()
        }

    }

    /**
     * Starts the roughly one-second update loop for this listener.
     */
    fun attachPlayerNotifier(listener: SeekBarUpdater) {
        this.attachedToPlayer = true
        this.seekBarUpdaterListener = listener
        broadcastSeekPosition()
    }

    /**
     * With attachedToPlayer cleared, broadcastSeekPosition only removes the pending run, which
     * ends the loop.
     */
    fun detachPlayerNotifier() {
        this.attachedToPlayer = false
        this.seekBarUpdaterListener = null
        broadcastSeekPosition()

    }

    /**
     * Removing first keeps at most one pending run, so repeated calls never stack updates.
     */
    private fun broadcastSeekPosition() {
        handler.removeCallbacks(seekUpdater)
        if (this.attachedToPlayer) {
            handler.postDelayed(seekUpdater, 999L)
        }
    }

    fun showError(position: Int) {

    }

    /**
     * For binds within the same process, hands the client the service instance so it can call
     * setupTrackPlayer and the control methods directly.
     */
    inner class MyBinder : Binder() {
        fun getService(): PlayService = this@PlayService
    }


}
