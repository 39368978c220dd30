package kdev.ktebxanaidangiroshnai

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.data.model.UpdatedItem
import kdev.ktebxanaidangiroshnai.data.update.Updater
import kdev.ktebxanaidangiroshnai.util.App
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the library screen tests share: the catalogue, the main screen, lists and rows. */
abstract class ScreenTest : AppTest() {
    fun catalogue() {
        catalogueServer()
        // Fails the test at once if the sync reports failure.
        assertTrue(sync())
    }

    /** Runs the main looper's clock on, so drawn frames and delayed posts happen. */
    fun settle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each poll first advances the clock 20 ms, so conditions that wait on posts or frames can
     * come true.
     */
    fun await(condition: () -> Boolean) = waitFor { settle(); condition() }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Taps the bottom navigation item of this page and returns the page's fragment. */
    inline fun <reified T : Fragment> MainActivity.page(index: Int): T {
        findViewById<ViewGroup>(R.id.bottom_nav).getChildAt(index).performClick()
        // single() fails if the page's fragment is missing or present more than once.
        return supportFragmentManager.fragments.filterIsInstance<T>().single()
    }

    fun Activity.list(): RecyclerView = findViewById(R.id.main_recycler)
    fun Fragment.list(): RecyclerView = requireView().findViewById(R.id.main_recycler)
    fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Only attached children: rows scrolled off or not yet bound are not seen.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    private fun View.title() = findViewById<TextView>(R.id.text).text.toString()

    /** Titles of the rows on screen. */
    fun RecyclerView.titles(): List<String> = rows().map { it.title() }

    /** Taps the row with this title, on its text or on another of its views. */
    fun RecyclerView.tap(title: String, view: Int = R.id.text) {
        // Waits until the row is bound, then taps the first match.
        await { rows().any { it.title() == title } }
        rows().first { it.title() == title }.findViewById<View>(view).performClick()
    }

    /**
     * 0 while no adapter is set.
     */
    fun itemCount(list: RecyclerView) = list.adapter?.itemCount ?: 0

    /** Books of the app's own update path: title, Kurdish title "title (ku)", date in list order. */
    fun seedAudioBooks(cat: Int, titles: List<String>, firstId: Int = 100) =
        Updater.updateAudioBooks(App.instance().db, titles.mapIndexedTo(ArrayList()) { i, t ->
            UpdatedItem(firstId + i, 1, cat, t, "$t (ku)", i, 1000 + firstId + i, null, null)
        })

    /**
     * Ids from 100, category 4, and every book points at the same PDF address.
     */
    fun seedPdfBooks(titles: List<String>) =
        Updater.updatePdfBook(App.instance().db, titles.mapIndexedTo(ArrayList()) { i, t ->
            UpdatedItem(100 + i, 1, 4, t, "$t (ku)", i, 1000 + i, null, "http://audiobooks.example/files/book1.pdf")
        })
}
