/*
 * Checks the launch path without any catalogue server. The launcher intent must name
 * SplashActivity, and the splash must start MainActivity. MainActivity opens on the last of its
 * five pages, which shows AudioCategoryFrg.
 */
package kdev.ktebxanaidangiroshnai

import android.content.Intent
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.SplashActivity
import kdev.ktebxanaidangiroshnai.fragment.AudioCategoryFrg
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun launcherOpensMainOnAudioCategories() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        var next: Intent? = null
        // The polled intent is stored on the first non-null read, since reading removes it.
        waitFor { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(5, main.mainPager.adapter!!.count)
        // Index 4 of a 5-page adapter is the last page.
        assertEquals(4, main.mainPager.currentItem)
        // single fails if more than one fragment is visible and user-visible.
        val page = main.supportFragmentManager.fragments.single { it.isVisible && it.userVisibleHint }
        assertEquals(AudioCategoryFrg::class.java, page.javaClass)
    }
}
