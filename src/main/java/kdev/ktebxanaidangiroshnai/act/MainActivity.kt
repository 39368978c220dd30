/*
 * Hosts the app's main screen: a pager of fragments that cannot be swiped and is driven by a
 * bottom navigation bar, plus a toolbar with search and settings buttons. onCreate first sets the
 * shared static flags that other screens read, then builds the toolbar, then the pager, then the
 * navigation, because the navigation wraps the pager that was already set up. Extras on the
 * launching intent are handled once, at creation. Each resume re-checks permissions through a
 * dialog. On destroy, the playback service and the media button receiver are shut down only when
 * no player is active.
 */
package kdev.ktebxanaidangiroshnai.act

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.media.session.MediaButtonReceiver
import androidx.viewpager.widget.ViewPager

import io.reactivex.disposables.CompositeDisposable

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.adapter.MainPagerAdapter
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper
import kdev.ktebxanaidangiroshnai.util.helper.Permission
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import kdev.ktebxanaidangiroshnai.util.view.BottomNavigation

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // The permission dialog that was built last. It is kept so that givePermission does not stack
    // a second one and so that onDestroy can dismiss it.
    private var alert: AlertDialog? = null
    // Collects the subscription created in addNotificationToAnalytic.
    private val compositeDisposable = CompositeDisposable()
    // Stays null until setBottomNavigation runs, so the page listener's safe call ignores any page
    // event that arrives earlier.
    private var bottomNavigation: BottomNavigation? = null

    // Static flags that other screens read; for example, PdfBooksActivity checks isEnglishLayout
    // to choose right-to-left layout.
    companion object {
        var isAppActive: Boolean = false
        var isEnglishLayout: Boolean = true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.open, R.anim.close)
        isAppActive = true
        // Computed before setContentView, so the right-to-left direction on the decor view applies
        // to all content inflated below it.
        isEnglishLayout = LocaleHelper.isEnglishLayout(this)
        if (!isEnglishLayout)
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar_main)
        initToolbar()
        setMainPager()
        // Must come after setMainPager, because BottomNavigation is built from mainPager after
        // that pager has its adapter and listener.
        setBottomNavigation()
        Utility.setupLastPlayedInfo(this)
        addNotificationToAnalytic()
        screenView()
    }

    private fun addNotificationToAnalytic() {
        intent?.let {
            if (it.hasExtra("note_id")) {

                // Falls back to "-1" when the extra key is present but has no string value.
                val msgId = it.getStringExtra("note_id") ?: "-1"
                compositeDisposable += Utility.sendNotificationOpened(msgId).subscribe()
            }
            // Tries the market scheme first; if no installed app handles it,
            // ActivityNotFoundException sends the same request to the web details page instead.
            if (it.hasExtra("updateAppNotification")) {
                val appPackageName =
                    packageName // getPackageName() from Context or Activity object

                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        ).apply {
                            // A new-task flag is set on the store intent.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                } catch (anfe: ActivityNotFoundException) {
                    Log.e("ee", anfe.toString())
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=kdev.ktebxanaidangiroshnai")
                        ).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                }
            }
        }
    }

    private fun initToolbar() {
        search_button.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        setting_button.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // The title's bold typeface comes from the app-wide font holder.
        val font = App.instance(applicationContext).font
        main_title.typeface = font.getFont("bold.ttf")
    }

    private fun setMainPager() {
        // With paging disabled, pages change only through the bottom navigation. The pager opens
        // on index 4 rather than index 0.
        mainPager.setPagingEnabled(false)
        mainPager.adapter = MainPagerAdapter(supportFragmentManager)
        mainPager.currentItem = 4
        mainPager.addOnPageChangeListener(pageChangeListener)
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int, positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // Forwards the selected index so the bottom bar's highlight follows the pager.
        override fun onPageSelected(position: Int) {
            bottomNavigation?.newPageSelected(position)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    private fun setBottomNavigation() {
        bottomNavigation = BottomNavigation(mainPager, findViewById(R.id.bottom_nav))
    }

    override fun onDestroy() {
        // Cleans up only when PlayService reports no active player; otherwise playback and media
        // buttons keep working after this screen is gone.
        if (!PlayService.isActivePlayer) {
            stopService(Intent(this, PlayService::class.java))
            val receiver = ComponentName(this, MediaButtonReceiver::class.java)
            // Disables the media button receiver so it stops receiving broadcasts. DONT_KILL_APP
            // keeps the process from being killed by this change.
            packageManager.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
        // Dismissing here prevents a dialog window from outliving its activity.
        alert?.dismiss()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        givePermission()
    }

    // Runs on each resume, so the dialog reappears until permission is granted; one still
    // showing is kept rather than stacked.
    private fun givePermission() {
        if (!Permission.hasPermission(applicationContext) && alert?.isShowing != true) {
            // The button's click first dismisses the dialog. If shouldRequestPermission returns
            // true, it then shows a snackbar that points to the settings.
            alert = Permission.makeBuilder(this, View.OnClickListener {
                alert?.dismiss()
                if (Permission.shouldRequestPermission(this)) {
                    Permission.showSnackBarInfoSettings(findViewById(R.id.main), this)
                }
            }).create()

            // Skips show() when the activity is already closing.
            if (!isFinishing)
                alert?.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        // Handles only request code 100; every other code goes to super. The loop returns at the
        // first denied storage-write or phone-state permission, so at most one snackbar is shown.
        // For example, with results [GRANTED, DENIED] for those two permissions, the snackbar
        // appears at index 1.
        if (requestCode == 100) {
            for (i in permissions.indices) {
                if (permissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE || permissions[i] == Manifest.permission.READ_PHONE_STATE) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Permission.showSnackBarInfo(findViewById(R.id.main), this)
                        return
                    }
                }
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

}
