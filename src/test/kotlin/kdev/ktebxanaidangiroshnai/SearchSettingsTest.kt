/*
 * Covers the search screen's filter, row actions and paging, and the settings screen's language
 * choices and stored switch. The tests use the shared ScreenTest helpers. catalogue() loads books
 * through the sync path, seedAudioBooks writes rows straight into the database, and await and
 * settle run the main looper until views match. One test swaps the RxJava io scheduler for a
 * trampoline, so the @After reset runs after every test to restore plain schedulers.
 */
package kdev.ktebxanaidangiroshnai

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.act.SearchActivity
import kdev.ktebxanaidangiroshnai.act.SettingsActivity
import kdev.ktebxanaidangiroshnai.fragment.AudioCategoryFrg
import kdev.ktebxanaidangiroshnai.model.SearchViewModel
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import kdev.ktebxanaidangiroshnai.util.networking.Param
import kotlinx.android.synthetic.main.search_view.*
import kotlinx.android.synthetic.main.setting_view.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SearchSettingsTest : ScreenTest() {
    private fun search() = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @After
    fun plainSchedulers() = RxJavaPlugins.reset()

    @Test
    fun searchFiltersTheNewestBooksAndOpensOrDownloadsOne() {
        catalogue()
        val search = search()
        val list = search.list()
        // On open, the list shows these five titles in this order before any query is typed.
        await { list.titles() == listOf("The Last Winter", "Letters Home", "Mountain Roads", "River Tales", "The Old Mill") }
        // A query with no match hides the list and shows the empty-search message.
        search.search_txt.setText("nothing like it")
        await { search.msg_view.isShown && !list.isShown }
        assertEquals(app.getString(R.string.empty_search_files), search.msg_view.text)
        // Matching ignores case: "OLD " finds "The Old Mill".
        search.search_txt.setText("OLD ")
        await { list.isShown && list.titles() == listOf("The Old Mill") }

        list.tap("The Old Mill")
        val play = search.next()
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(1, play.getIntExtra("data_to_load", 0))
        assertEquals("The Old Mill", play.getStringExtra("book_name"))

        // Android's part: the granted permissions and the download manager's package
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.providers.downloads" })
        // Tapping the row's menu view opens a dialog offering to download every part.
        list.tap("The Old Mill", R.id.menu)
        val download = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.download)
        assertEquals(app.getString(R.string.download_all), download.text)
        download.performClick()
        // Reads each queued download's title from the DownloadManager cursor; use closes the
        // cursor afterwards.
        val queued = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)) else null }.toList()
        }
        // One download per part. Sorting keeps the check free of queue order.
        assertEquals(listOf("The Old Mill, part 1", "The Old Mill, part 2"), queued.sorted())
    }

    @Test
    fun searchPagesByTwoHundredAndStopsAfterThreeEmptyPages() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() } // each page is read when asked for
        // 250 matching books are more than one page of 200 can hold.
        seedAudioBooks(2, (1..250).map { "Book $it" })
        val search = search()
        val list = search.list()
        await { itemCount(list) == 200 }
        // Scrolling near the end, then nudging the list, asks for the next page, which brings the
        // total to 250.
        list.scrollToPosition(170)
        settle()
        list.scrollBy(0, 10)
        await { itemCount(list) == 250 }

        val model = ViewModelProvider(search)[SearchViewModel::class.java]
        // Settles the looper before counting, so the latest page has been applied.
        fun results(): Int { settle(); return itemCount(list) }
        model.searchForItems("needle")
        assertEquals(0, results())
        repeat(2) { model.loadMoreSearch(); results() } // offsets 200 and 400: empty
        seedAudioBooks(2, (1..700).map { "Needle $it" }, firstId = 1000)
        model.loadMoreSearch()
        assertEquals(100, results()) // offset 600
        model.loadMoreSearch()
        assertEquals(100, results()) // offset 800: the third empty page
        seedAudioBooks(2, (1..500).map { "Needle more $it" }, firstId = 2000)
        model.loadMoreSearch()
        assertEquals(100, results()) // offset 1000 holds books, but paging has stopped
        // A fresh search resets the offset and the empty-page count: 200 on the first page, 400
        // after one more page.
        model.searchForItems("needle")
        assertEquals(200, results())
        model.loadMoreSearch()
        assertEquals(400, results())
    }

    @Test
    fun choosingALanguageRestartsMainWithItAndTheSwitchIsStored() {
        catalogue()
        val first = settings()
        // The switch's new state is written to preferences at once.
        first.switch1.performClick()
        assertTrue(Utility.getPreferences(app).getBoolean(Param.param_last_info_enabled, false))
        first.english.performClick() // the current language
        settle(600)
        // Choosing the current language only finishes the screen and starts nothing.
        assertTrue(first.isFinishing)
        assertNull(shadowOf(first).nextStartedActivity)

        val second = settings()
        second.arabic.performClick()
        settle(600)
        val restart = second.next()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart clears the task, so MainActivity comes back as the only screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertEquals("ar", LocaleHelper.getLanguage(app))
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        // Arabic lays the window out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.window.decorView.layoutDirection)
        val categories = main.supportFragmentManager.fragments.filterIsInstance<AudioCategoryFrg>().single().list()
        // Under Arabic the category list reads the Kurdish titles, matching the title_ku column
        // the next test expects.
        await { categories.titles() == listOf("Stories (ku)", "History (ku)") }
    }

    @Test
    fun onlyEnglishLayoutsReadTitleAndRunLeftToRight() {
        // Each pair holds a language and whether it gets the English layout. ku-la counts as
        // English; ar and ku do not.
        for ((language, english) in listOf("en" to true, "ku-la" to true, "ar" to false, "ku" to false)) {
            LocaleHelper.setLocale(app, language)
            val main = main()
            // The language is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(language, english, MainActivity.isEnglishLayout)
            assertEquals(language, if (english) "title" else "title_ku", LocaleHelper.getColumnTitle())
            assertEquals(language, if (english) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL,
                main.window.decorView.layoutDirection)
        }
    }
}
