/*
 * Starts the app from its launcher intent with the catalogue server replacement running, then
 * prints what the user would see. The splash runs first, and the intent it starts is captured and
 * used to build MainActivity. The output covers the splash toast, the main title, and the bottom
 * tab labels with the current page bracketed. It ends with the rows of the visible page's list.
 */
package kdev.ktebxanaidangiroshnai

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.SplashActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: the README's start command. Starts the app as the launcher does, with the catalogue
 * server replacement, and prints what the main screen shows. The test run leaves it out.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        catalogueServer()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        var next: Intent? = null
        // nextStartedActivity takes the intent off Robolectric's queue, so it is kept in next the
        // first time it is non-null.
        waitFor(60) { next = shadowOf(splash).nextStartedActivity; next != null }
        // Prints "no update" when the splash showed no toast at all.
        println("splash: ${ShadowToast.getTextOfLatestToast() ?: "no update"}")

        // visible() attaches the window so the list lays out; without it the list may have no
        // child views to print.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get()
        // single fails unless exactly one fragment is both visible and the user-visible page.
        val page = main.supportFragmentManager.fragments.single { it.isVisible && it.userVisibleHint }
        val list = page.requireView().findViewById<RecyclerView>(R.id.main_recycler)
        // A list with no adapter counts as zero items, so the wait continues until items arrive.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        val tabs = main.bottom_nav as ViewGroup
        println("title: ${main.main_title.text}")
        // Each tab child must be a TextView or the cast throws; with five tabs on page 4 the last
        // label is bracketed.
        println("pages: " + (0 until tabs.childCount).joinToString(" | ") {
            val label = (tabs.getChildAt(it) as TextView).text
            if (it == main.mainPager.currentItem) "[$label]" else "$label"
        })
        println("list:")
        // Prints only the rows laid out as child views, not every item in the adapter.
        for (i in 0 until list.childCount) println("  " + list.getChildAt(i).findViewById<TextView>(R.id.text).text)
    }
}
