package kdev.ktebxanaidangiroshnai

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.data.UpdateData
import kdev.ktebxanaidangiroshnai.server.CatalogueServer
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps the app's static state between tests: each test starts from a fresh App,
 * preferences and flags, on the new application's own files.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: MyApp get() = RuntimeEnvironment.getApplication() as MyApp

    @Before
    fun freshApp() {
        // Clears the cached App so App.instance(app) below builds a new one on this test's
        // application.
        App::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The cached preferences would otherwise still point at the previous application's files.
        Utility::class.java.getDeclaredField("pref").apply { isAccessible = true }.set(null, null)
        MainActivity.isEnglishLayout = true
        PlayService.isActivePlayer = false
        PlayService.isServiceRunning = false
        App.instance(app)
    }

    /**
     * Every server started is kept here so stopServers can stop it after the test.
     */
    private val servers = ArrayList<CatalogueServer>()

    /** The catalogue server replacement, which the app's fixed hosts reach through the proxy settings. */
    fun catalogueServer(): CatalogueServer = CatalogueServer().start().also { it.useProxy(); servers.add(it) }

    /** The app's own catalogue sync, as the splash screen runs it. */
    fun sync(): Boolean = UpdateData.updateData().blockingFirst()

    @After
    fun stopServers() {
        servers.forEach { it.stop() }
    }

    /**
     * Only table names written in the tests are put into the query.
     */
    fun count(table: String): Int = App.instance().db.rawQuery("SELECT COUNT(*) FROM $table", null)
        .use { it.moveToNext(); it.getInt(0) }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        // seconds is converted to ms: the default of 10 allows 10000 ms.
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Runs the callbacks posted to the main thread, which Robolectric holds until the
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // The short sleep gives background threads time before the next check.
            Thread.sleep(20)
        }
    }
}
