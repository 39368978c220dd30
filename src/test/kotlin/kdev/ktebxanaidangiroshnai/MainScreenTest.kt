/*
 * Drives the main screen under Robolectric: bottom-navigation paging and the search and settings
 * buttons, the permission dialog and snackbar across resumes, and the about page's clip, fonts and
 * dial links. Each test builds a fresh MainActivity, through ScreenTest.main() or through its own
 * controller. It then asserts on views, on started intents and on Robolectric shadows. Tab
 * highlights, dialogs and media player state are read back through those shadows, not through the
 * app's own code.
 */
package kdev.ktebxanaidangiroshnai

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.SearchActivity
import kdev.ktebxanaidangiroshnai.act.SettingsActivity
import kdev.ktebxanaidangiroshnai.fragment.AboutFrg
import kdev.ktebxanaidangiroshnai.fragment.PDFBooksFrg
import kdev.ktebxanaidangiroshnai.util.App
import kotlinx.android.synthetic.main.about_view.*
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

class MainScreenTest : ScreenTest() {
    /**
     * The two permissions the main screen requests. The permission test compares the recorded
     * request against this array in this order, and the first test grants both before the screen
     * is built.
     */
    private val permissions = arrayOf(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly, starting
     * at this view itself. It returns null when nothing matches, so callers can use ?. on views
     * that have not appeared yet.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    @Test
    fun onlyTheBottomNavigationChangesPagesAndTheButtonsOpenTheirScreens() {
        shadowOf(app).grantPermissions(*permissions)
        val main = main()
        val tabs = main.bottom_nav as ViewGroup
        // Indexes among the first five tab children whose text colour equals the highlight colour.
        // The cast assumes each of those children is a TextView. At start only index 4 is
        // highlighted.
        fun highlighted() = (0 until 5).filter { (tabs.getChildAt(it) as TextView).currentTextColor == Color.parseColor("#59BAF0") }
        assertEquals(listOf(4), highlighted())

        // a finger dragged to the right across the page
        settle()
        val start = SystemClock.uptimeMillis()
        // Every event shares the same down time. Step n lands at x = 10 + 30n and at time +10n ms,
        // so steps 0 to 10 sweep from x 10 to x 310 over 100 ms.
        fun touch(action: Int, step: Int) = main.mainPager.dispatchTouchEvent(
            MotionEvent.obtain(start, start + step * 10, action, 10f + step * 30, 100f, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..9) touch(MotionEvent.ACTION_MOVE, step)
        touch(MotionEvent.ACTION_UP, 10)
        // Lets any fling or settle animation run out before the page is read. The pager still
        // being on 4 shows that a swipe does not change pages.
        settle(500)
        assertEquals(4, main.mainPager.currentItem)

        // page() taps tab 3 and returns its fragment; after that both the pager and the highlight
        // must follow the tap.
        main.page<PDFBooksFrg>(3)
        assertEquals(3, main.mainPager.currentItem)
        assertEquals(listOf(3), highlighted())

        main.search_button.performClick()
        // next() pops the next started activity, so each button's intent is checked on its own.
        assertEquals(SearchActivity::class.java.name, main.next().component!!.className)
        main.setting_button.performClick()
        assertEquals(SettingsActivity::class.java.name, main.next().component!!.className)
        // Both permissions were granted before the screen was built, so no dialog may have
        // appeared.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun missingPermissionsAreAskedOnEveryResumeAndADenialShowsTheSnackbar() {
        // setup() runs create, start and resume, so the permission dialog is already showing here.
        // The controller is kept so the test can pause and resume the same activity later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Finds the allow button by its localized text inside the dialog; the !! fails the test if
        // the button is absent.
        dialog.window!!.decorView.withText(app.getString(R.string.permission_allow))!!.performClick()
        assertFalse(dialog.isShowing)
        val request = shadowOf(main).lastRequestedPermission
        // Request code 100 must match the code handed back to onRequestPermissionsResult below.
        assertEquals(100, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())

        // Delivers a denial of both permissions, as the system would answer the request.
        main.onRequestPermissionsResult(100, permissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // await runs the looper until the snackbar's message is found and shown.
        await { main.window.decorView.withText(app.getString(R.string.alert_msg3))?.isShown == true }

        // The permissions are still denied, so resuming must raise a new dialog, not reuse the old
        // one.
        controller.pause().resume()
        val again = ShadowDialog.getLatestDialog()
        assertNotSame(dialog, again)
        assertTrue(again.isShowing)
        again.dismiss()
        shadowOf(app).grantPermissions(*permissions)
        controller.pause().resume()
        // Once both permissions are granted, a resume shows nothing, and the latest dialog stays
        // the one dismissed above.
        assertSame(again, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aboutPlaysItsClipUntilTappedAgainAndDialsTheNumbers() {
        // Every media source reports a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start the raw clip.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val main = main()
        val about = main.page<AboutFrg>(0)
        val font = App.instance().font
        // Typefaces are compared by identity, so getFont must hand back the same instance for the
        // same file name.
        assertSame(font.getFont("afarin.ttf"), about.txt.typeface)
        assertSame(font.getFont("bold.ttf"), about.korek.typeface)
        assertSame(font.getFont("bold.ttf"), about.zain.typeface)

        // Both the text and the play button toggle the clip, so each goes through the same
        // start-then-stop cycle.
        for (control in listOf(about.txt, about.playAudio)) {
            control.performClick()
            // The shadow is taken after the first click, because the player exists only while
            // playing; the second click leaves mediaPlayer null.
            val player = shadowOf(about.mediaPlayer)
            assertEquals(R.raw.darbara, player.sourceResId)
            assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
            control.performClick()
            assertEquals(ShadowMediaPlayer.State.END, player.state)
            assertNull(about.mediaPlayer)
        }

        // Each number view must start a dial intent whose tel: URI carries exactly its number.
        for ((number, view) in listOf("07500000001" to about.korek, "07800000002" to about.zain)) {
            view.performClick()
            val dial = main.next()
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals(Uri.parse("tel:$number"), dial.data)
        }
    }
}
