/*
 * Runs catalogue syncs against the server replacement from catalogueServer(). The tests cover a
 * first sync, a later sync that edits and deletes entries, a category with no titles, and a
 * failing or stopped server. They also cover reporting an opened notification and MyOkHttp's
 * offline and online results. Tests change the server's catalogue or success flag before a sync,
 * then read table counts through count().
 */
package kdev.ktebxanaidangiroshnai

import android.content.Intent
import android.net.ConnectivityManager
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.SplashActivity
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.interfaces.OnRequestListener
import kdev.ktebxanaidangiroshnai.interfaces.OnRequestListener.STATE
import kdev.ktebxanaidangiroshnai.util.networking.MyOkHttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class SyncTest : AppTest() {

    /**
     * Built without a launch intent; used both after successful syncs and after failed ones.
     */
    private fun splashOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun firstSyncFillsTheDatabaseAndTheSplashShowsTheCount() {
        val server = catalogueServer()
        splashOpensMain()
        assertEquals(listOf(4, 5, 10, 2), listOf("category", "audio_books", "tracks", "pdf_books").map { count(it) })
        // 17 is the sum of the audio_books, tracks and pdf_books counts (5 + 10 + 2); the 4
        // categories are not included.
        assertEquals("17 new books added", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1), server.appCounts)
    }

    @Test
    fun aLaterSyncAppliesChangesAndDeletions() {
        val server = catalogueServer()
        assertTrue(sync())
        // String.replace needs an exact text match, so a formatting change in catalogue.json makes
        // an edit silently do nothing. This renames River Tales and flips three entries to
        // deleted, each with changed raised to 1700020000.
        val changed = File("stubs/server/catalogue.json").readText()
            .replace("\"title\": \"River Tales\", \"title_ku\": \"River Tales (ku)\", \"sort\": 2, \"date_published\": 1700000200, \"changed\": 1700001020",
                "\"title\": \"River Tales, revised\", \"title_ku\": \"River Tales (ku)\", \"sort\": 2, \"date_published\": 1700000200, \"changed\": 1700020000")
            .replace("\"changed\": 1700001010, \"deleted\": false", "\"changed\": 1700020000, \"deleted\": true")
            .replace("\"changed\": 1700002040, \"deleted\": false", "\"changed\": 1700020000, \"deleted\": true")
            .replace("\"changed\": 1700003010, \"deleted\": false", "\"changed\": 1700020000, \"deleted\": true")
        server.setCatalogue(changed)
        assertTrue(sync())
        // Category stays at 4 while each of the other three counts drops by one.
        assertEquals(listOf(4, 4, 9, 1), listOf("category", "audio_books", "tracks", "pdf_books").map { count(it) })
        val stories = LibraryData.getAudioBookTitlesData(2, 0).blockingFirst().map { it.title }
        assertEquals(listOf("The Last Winter", "River Tales, revised"), stories)
    }

    @Test
    fun aCategoryWithoutTitlesIsStoredAndTheRestStillApplies() {
        val server = catalogueServer()
        server.setCatalogue(File("stubs/server/catalogue.json").readText()
            .replace("\"title\": \"Poetry\", \"title_ku\": \"Poetry (ku)\", ", ""))
        assertTrue(sync())
        assertEquals(listOf(4, 5, 10, 2), listOf("category", "audio_books", "tracks", "pdf_books").map { count(it) })
        assertEquals(listOf("History", ""), LibraryData.getPdfLibraryCategories().blockingFirst().map { it.title })
    }

    @Test
    fun aFailedSyncLeavesTheDatabaseAndStillOpensMain() {
        val server = catalogueServer()
        server.success = false
        // Covers both a server that reports failure and, after stop(), one that cannot be reached;
        // main must open both times.
        splashOpensMain()
        server.stop()
        splashOpensMain()
        assertEquals(0, count("audio_books") + count("category"))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun mainReportsTheOpenedNotification() {
        val server = catalogueServer()
        Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("note_id", "42")).setup()
        // Waits until the server has received exactly one note id, "42".
        waitFor { server.noteIds == listOf("42") }
    }

    @Test
    fun myOkHttpReportsOfflineOrTheBody() {
        catalogueServer()
        // A thread-safe list, because callbacks may add entries while the test thread reads it.
        val states = CopyOnWriteArrayList<Any>()
        val listener = object : OnRequestListener {
            override fun onStateListener(state: STATE) { states.add(state) }
            override fun onResult(data: String) { states.add(data) }
        }
        val request = MyOkHttp(app, "http://api-host.example/app/api/roshnai_v2/update.php", listener)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        request.sendData()
        // Checked without waiting, so with no network the result is reported at once and is the
        // only entry.
        assertEquals(listOf<Any>(STATE.NoINTERNET), states)

        states.clear()
        connectivity.setActiveNetworkInfo(online)
        request.setJsonString<String>("{\"last_update_time\": 0}").sendData()
        // Waits for both entries; Finished must come before the body.
        waitFor { states.size == 2 }
        assertEquals(STATE.Finished, states[0])
        assertTrue((states[1] as String).contains("\"type\":\"full_update\""))
    }
}
