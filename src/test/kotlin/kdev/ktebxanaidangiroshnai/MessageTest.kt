/*
 * Feeds data messages straight into MessageService.onMessageReceived and reads back what was
 * posted. It checks the notifications, the intents behind their content PendingIntents, the update
 * screen's choice between store and web, and the topic subscription on a new token. The service is
 * built lazily once per test, so every receive call in a test reaches the same instance. Their
 * notifications therefore add up in the one NotificationManager shadow.
 */
package kdev.ktebxanaidangiroshnai

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.UpdateActivity
import kdev.ktebxanaidangiroshnai.service.MessageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessageTest : AppTest() {
    private val service by lazy { Robolectric.buildService(MessageService::class.java).create().get() }
    /**
     * A getter, so each access re-reads the current list of posted notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Wraps the key/value pairs in a Bundle of string extras, the form in which RemoteMessage
     * takes a data payload.
     */
    private fun receive(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    /**
     * The PendingIntent shadow keeps the Intent it wraps, so the target activity and extras can be
     * inspected.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun aNewerVersionAlsoPostsTheUpdateNotification() {
        // Version 17 adds an update notification to the message. With 16 or with no version, the
        // next test shows that only the message is posted.
        receive("note_id" to "5", "title" to "New books", "title_ku" to "New books ku", "version" to "17")
        assertEquals(2, notifications.size)
        val message = notifications.single { it.opens().component!!.className == MainActivity::class.java.name }
        // The notification text carries the plain title, not the title_ku value.
        assertEquals("New books", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Roshnai", message.channelId)
        assertEquals("5", message.opens().getStringExtra("note_id"))
        val update = notifications.single { it.opens().component!!.className == UpdateActivity::class.java.name }
        assertTrue(update.opens().getBooleanExtra("updateAppNotification", false))
    }

    @Test
    fun thisVersionOrNoneOnlyPostsTheMessage() {
        receive("note_id" to "6", "title" to "A", "version" to "16")
        receive("note_id" to "7", "title" to "B")
        // Two messages and two notifications, so neither message added an update notification.
        assertEquals(2, notifications.size)
        assertTrue(notifications.all { it.opens().component!!.className == MainActivity::class.java.name })
    }

    @Test
    fun eachMessageOpensWithItsOwnNoteId() {
        receive("note_id" to "6", "title" to "A")
        receive("note_id" to "7", "title" to "B")
        // Both note ids survive, so the second message did not replace the first. The set
        // comparison ignores posting order.
        assertEquals(setOf("6", "7"), notifications.map { it.opens().getStringExtra("note_id") }.toSet())
    }

    @Test
    fun updateScreensOpenTheStoreOrTheWebPage() {
        // With this on, startActivity throws unless some activity resolves the intent, so the
        // ResolveInfo entries below decide which target is reachable.
        shadowOf(app).checkActivities(true)
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${app.packageName}"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=kdev.ktebxanaidangiroshnai"))
        // At first only the web URL resolves, so the update screen must fall back to it.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        val launch = Intent(app, UpdateActivity::class.java).putExtra("updateAppNotification", true)
        val noStore = Robolectric.buildActivity(UpdateActivity::class.java, launch).setup().get()
        assertEquals(web.data, shadowOf(noStore).nextStartedActivity.data)

        // Once the market URI also resolves, it is chosen over the web page, and the screen
        // finishes itself.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo())
        val withStore = Robolectric.buildActivity(UpdateActivity::class.java, launch).setup().get()
        assertEquals(market.data, shadowOf(withStore).nextStartedActivity.data)
        assertTrue(withStore.isFinishing)

        // The same extra sent to MainActivity must also lead to the store.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(launch).setClass(app, MainActivity::class.java)).setup().get()
        assertEquals(market.data, shadowOf(main).nextStartedActivity.data)
    }

    @Test
    fun aNewTokenSubscribesToTheTopic() {
        // Android installs the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        // The check polls the preferences file used by the Firebase library until its
        // topic_operation_queue entry mentions the topic.
        service.onNewToken("token")
        val queue = app.getSharedPreferences("com.google.android.gms.appid", 0)
        waitFor { queue.getString("topic_operation_queue", "")!!.contains("roshnai-android") }
    }
}
