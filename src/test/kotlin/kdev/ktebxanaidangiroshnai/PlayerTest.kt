/*
 * Plays seeded audiobook tracks through PlayerActivity bound to a real PlayService. It checks play
 * state, notification and media-button controls, track order at the ends, the time label, local
 * folder order, reopening and the stored last-played record. Before each test, one book with id 7
 * and three tracks are written through Updater. The service Robolectric builds is registered as
 * the binder for PlayService binds, so the activity and the test share one instance. Playback
 * settles asynchronously, so tests poll with waitFor until the shown title and
 * PlayService.isActivePlayer agree.
 */
package kdev.ktebxanaidangiroshnai

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.data.model.UpdatedItem
import kdev.ktebxanaidangiroshnai.data.update.Updater
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import kdev.ktebxanaidangiroshnai.util.networking.Param
import kotlinx.android.synthetic.main.activity_player.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class PlayerTest : AppTest() {
    private lateinit var service: PlayService

    @Before
    fun bookAndService() {
        val db = App.instance().db
        Updater.updateAudioBooks(db, arrayListOf(UpdatedItem(7, 1, 1, "Book", "Book ku", 1, 1, null, null)))
        // Each track is built from it = 1..3: ids 71 to 73, titles Part 1 to Part 3, and its own
        // file URL.
        Updater.updateTrackData(db, arrayListOf(1, 2, 3).mapTo(ArrayList()) {
            UpdatedItem(70 + it, 1, null, "Part $it", "Part $it ku", it, 1, 7, "http://audiobooks.example/files/p$it.wav")
        })
        // Android's part: the service the activity binds to
        service = Robolectric.buildService(PlayService::class.java).create().get()
        // Any bindService to this component now receives this service's binder, so the activity
        // drives the very instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayService::class.java), service.onBind(Intent()))
    }

    /**
     * Builds a PlayerActivity intent with the given extras and runs the full create-start-resume
     * lifecycle.
     */
    private fun open(extras: Intent.() -> Unit): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java).apply(extras)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    /**
     * The order extra picks which track starts; it defaults to the first.
     */
    private fun openBook(order: Int = 1) = open {
        putExtra("data_to_load", 7); putExtra("book_name", "Book"); putExtra("order", order)
    }

    /**
     * Both conditions are required, because the title can change before playback has really
     * started.
     */
    private fun waitForTrack(player: PlayerActivity, title: String) =
        waitFor { player.track_title.text == title && PlayService.isActivePlayer }

    @Test
    fun openingABookPlaysItsFirstTrack() {
        val player = openBook()
        waitForTrack(player, "Part 1")
        assertEquals(2, service.currentStateOfPlayer())
        assertEquals("Pause", player.play_pause.text)
        // One row per seeded track.
        assertEquals(3, player.main_recycler.adapter!!.itemCount)

        // Back closes the screen; playback goes on under the service's notification
        player.onBackPressed()
        assertTrue(player.isFinishing)
        assertTrue(PlayService.isActivePlayer)
        // single() also asserts that exactly one notification, the service's, is posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Part 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun mediaButtonsAndNotificationControlsReachThePlayer() {
        // A headset key: MediaButtonReceiver hands it to the service that takes MEDIA_BUTTON
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)
        // setPackage limits the broadcast to this app's receivers; idling the looper delivers it.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName).putExtra(Intent.EXTRA_KEY_EVENT, key))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver forwards the key as a service start carrying the same KeyEvent.
        val started = shadowOf(app).nextStartedService
        assertEquals(PlayService::class.java.name, started.component!!.className)
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, started.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!.keyCode)

        val player = openBook()
        waitForTrack(player, "Part 1")
        // Finds the action with this title on the only notification and sends its PendingIntent,
        // as a tap on that control would.
        fun press(control: String) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single().actions.single { it.title == control }.actionIntent.send()
        press("Pause")
        waitFor { player.play_pause.text == "Play" && !PlayService.isActivePlayer }
        press("Next")
        waitFor { player.track_title.text == "Part 2" }
    }

    @Test
    fun openingABookReleasesTheSessionBuiltBefore() {
        // Reflection reads the private mediaSession before any activity opens, so this is the
        // session built with the service.
        val first = PlayService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)
        val controller = MediaControllerCompat(app, first as MediaSessionCompat)
        val player = openBook()
        waitForTrack(player, "Part 1")
        player.play_pause.performClick()
        waitFor { player.play_pause.text == "Play" && !PlayService.isActivePlayer }
        // Released, with its connector detached, the first session no longer follows the player
        assertNotEquals(PlaybackStateCompat.STATE_PAUSED, controller.playbackState?.state)
    }

    @Test
    fun nextAndPreviousFollowPlayServiceAtTheEnds() {
        // Starting on the last track: next wraps to Part 1, and previous on Part 1 stays on Part
        // 1.
        val player = openBook(order = 3)
        waitForTrack(player, "Part 3")
        player.next.performClick()
        waitForTrack(player, "Part 1")
        player.previous.performClick()
        waitForTrack(player, "Part 1")
        player.next.performClick()
        waitForTrack(player, "Part 2")
        player.previous.performClick()
        waitForTrack(player, "Part 1")
        player.play_pause.performClick()
        // The test ends paused, which also confirms that the play/pause button stops playback.
        waitFor { player.play_pause.text == "Play" && !PlayService.isActivePlayer }
    }

    @Test
    fun timeLabelFollowsThePositionAndFastForwardSteps() {
        val player = openBook()
        waitForTrack(player, "Part 1")
        // Parses mm:ss into seconds; for example "01:05" gives 65.
        fun seconds() = player.current_time.text.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        // Advances the looper clock by 3 s. Allowing 2 to 4 absorbs one tick of timing slack
        // either way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        val before = seconds()
        assertTrue(before in 2..4)
        player.fast_forward.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // Fast forward plus 1 s of playing must move the label ahead by 10 to 12 seconds.
        assertTrue(seconds() - before in 10..12)
    }

    @Test
    fun localFolderPlaysInNumberOrder() {
        // The folder sits under the app's own external Downloads directory.
        val folder = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KtebxanaiRoshnai/Book")
        folder.mkdirs()
        // Files are written out of order. Ordering by the numeric prefix gives 1, 2, 10, where
        // plain string order would put 10 before 2. The shown title drops the prefix and the
        // extension.
        listOf("10_Ten.mp3", "2_Two.mp3", "1_One.mp3").forEach { File(folder, it).writeText("x") }
        val player = open {
            putExtra("is_local", true); putExtra("data_to_load", folder.path); putExtra("book_name", "Book")
        }
        waitForTrack(player, "One")
        player.next.performClick()
        waitForTrack(player, "Two")
        player.next.performClick()
        waitForTrack(player, "Ten")
    }

    @Test
    fun reopeningThePlayingBookDoesNotRestartIt() {
        val first = openBook()
        waitForTrack(first, "Part 1")
        first.next.performClick()
        waitForTrack(first, "Part 2")
        // Opening the playing book again with order 1 keeps Part 2 playing instead of restarting
        // it.
        val again = openBook(order = 1)
        waitForTrack(again, "Part 2")
        // 1 is the zero-based index of Part 2.
        assertEquals(1, service.currentPlayingPosition)
    }

    @Test
    fun lastPlayedIsStoredAndRestoredFromMain() {
        val player = openBook()
        waitForTrack(player, "Part 1")
        player.next.performClick()
        waitForTrack(player, "Part 2")
        // The record is pipe-separated. Fields 0 to 4 and field 6 are checked; field 6 holds the
        // playing track's id, 72 for Part 2.
        val record = Utility.getPreferences(app).getString(Param.param_last_info, "")!!.split("|")
        assertEquals(listOf("false", "Book", "7", "1", "Part 2"), record.take(5))
        assertEquals("72", record[6])

        // Turning restore on and marking nothing as playing makes MainActivity reopen the player
        // on create.
        Utility.getPreferences(app).edit().putBoolean(Param.param_last_info_enabled, true).apply()
        PlayService.isActivePlayer = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val restore = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, restore.component!!.className)
        assertEquals(7, restore.getIntExtra("data_to_load", 0))
        // Order 2 matches Part 2, the last track recorded.
        assertEquals(2, restore.getIntExtra("order", 0))
        assertTrue(restore.getBooleanExtra("config", false))
    }
}
