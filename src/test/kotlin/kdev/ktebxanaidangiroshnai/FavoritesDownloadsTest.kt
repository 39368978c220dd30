/*
 * Runs the favourite, download and share row menus on real screens under Robolectric, using the
 * catalogue server replacement or download folders prepared on disk. The top-level helpers let any
 * AppTest set up the download manager and storage permissions and read back each enqueued request.
 * Each player gets a freshly bound PlayService, and rows are laid out on demand so their menus can
 * be clicked. The rules class calls MenuHelper, LibraryData and LocalData directly to pin down
 * download naming, favourite storage and the order of local tracks.
 */
package kdev.ktebxanaidangiroshnai

import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kdev.ktebxanaidangiroshnai.act.AudioBooksActivity
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.LocalData
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.fragment.DownloadFrg
import kdev.ktebxanaidangiroshnai.fragment.FavoriteFrg
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.helper.MenuHelper
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_player.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Package of the platform download manager; its enabled state decides whether downloads may start.
 */
const val DOWNLOADS = "com.android.providers.downloads"

/**
 * Root where downloads are expected: the app's external downloads directory, with one subfolder
 * per book.
 */
fun AppTest.downloadDir() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "KtebxanaiRoshnai")

/** What the download manager was asked for, in order. */
fun AppTest.requests() = shadowOf(app.getSystemService(DownloadManager::class.java)).let { dm ->
    (0 until dm.requestCount).map { shadowOf(dm.getRequest(it.toLong())) }
}

/** The device's part: the storage permissions and the download manager in the given state. */
fun AppTest.allowDownloads(managerState: Int = COMPONENT_ENABLED_STATE_DEFAULT) {
    // Grants the same two permissions that Permission checks.
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE)
    // The package must exist before its enabled state can be set.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = DOWNLOADS
        applicationInfo = ApplicationInfo().apply { packageName = DOWNLOADS }
    })
    // DEFAULT counts as enabled; tests pass DISABLED to make the manager unusable.
    app.packageManager.setApplicationEnabledSetting(DOWNLOADS, managerState, 0)
}

class FavoritesDownloadsTest : AppTest() {

    /** Android's part: a new PlayService for the next player to bind to. */
    private fun newPlayService() {
        // Each player needs its own service, so this is called again before every new player.
        val service = Robolectric.buildService(PlayService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlayService::class.java), service.onBind(Intent()))
    }

    /**
     * setClass lets an intent started by another screen be launched as a PlayerActivity.
     */
    private fun player(intent: Intent) =
        Robolectric.buildActivity(PlayerActivity::class.java, intent.setClass(app, PlayerActivity::class.java)).setup().get()

    /**
     * Without "is_local" the player treats "data_to_load" as an online book id.
     */
    private fun book(id: Int, name: String) = Intent().putExtra("data_to_load", id).putExtra("book_name", name)

    private fun tracksOf(player: PlayerActivity, count: Int) = player.main_recycler.also { list ->
        waitFor { list.adapter?.itemCount == count }
    }

    /**
     * Selects the pager page, then waits until that page's fragment exists; single() fails if two
     * instances are attached.
     */
    private inline fun <reified F : Fragment> mainPage(page: Int): Pair<MainActivity, F> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.mainPager.currentItem = page
        waitFor { main.supportFragmentManager.fragments.any { it is F } }
        return main to main.supportFragmentManager.fragments.filterIsInstance<F>().single()
    }

    private fun Fragment.list() = requireView().findViewById<RecyclerView>(R.id.main_recycler)
        .also { list -> waitFor { list.adapter != null } }

    private fun Fragment.message() = requireView().findViewById<TextView>(R.id.msg_view)

    private fun titles(list: RecyclerView) = (list.adapter as OneItemAdapter).items.map { it.title }

    private fun row(list: RecyclerView, pos: Int): View {
        // Rows get view holders only after a layout pass; measuring and laying out at 480x800
        // binds the rows that fit, and !! fails for a row outside that height.
        list.requestLayout()
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun tap(list: RecyclerView, pos: Int) = row(list, pos).findViewById<View>(R.id.text).performClick()

    /** Opens the row's menu and picks an item of the popup. */
    private fun menu(list: RecyclerView, pos: Int, item: Int) {
        row(list, pos).findViewById<View>(R.id.menu).performClick()
        // The row's menu shows as a dialog, so the item is looked up in the latest one.
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
    }

    private fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes each intent as it is read, so every call returns a newer
        // start.
        waitFor { next = shadowOf(activity).nextStartedActivity; next != null }
        return next!!
    }

    private fun sharedIntent(activity: Activity) =
        nextStarted(activity).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun aFavouriteTrackIsListedOpensItsBookAtItAndIsRemoved() {
        catalogueServer(); sync()
        newPlayService()
        // Favourites the second track of book 2 from the player's list.
        menu(tracksOf(player(book(2, "River Tales")), 2), 1, R.id.fav)

        val (main, page) = mainPage<FavoriteFrg>(1)
        val list = page.list()
        assertEquals(listOf("River Tales, part 2"), titles(list))
        tap(list, 0)
        val open = nextStarted(main)
        newPlayService() // as after the first player's book was stopped
        val player = player(open)
        waitFor { player.track_title.text == "River Tales, part 2" }
        assertEquals("River Tales", player.title_back.text)

        // Unfavouriting on the favourites page removes the row, shows the empty message, and
        // clears the stored flag.
        menu(list, 0, R.id.fav)
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.VISIBLE, page.message().visibility)
        assertEquals(app.getString(R.string.empty_favorite_files), page.message().text)
        assertFalse(LibraryData.isFav(5))
    }

    @Test
    fun unfavouritingInABooksTrackListKeepsTheTrack() {
        catalogueServer(); sync()
        newPlayService()
        val tracks = tracksOf(player(book(2, "River Tales")), 2)
        menu(tracks, 1, R.id.fav)
        // Toggling twice from a book's own list clears the favourite but keeps the row.
        menu(tracks, 1, R.id.fav)
        assertEquals(2, tracks.adapter!!.itemCount)
        assertFalse(LibraryData.isFav(5))
    }

    @Test
    fun trackAndBookDownloadsAreEnqueuedIntoTheBookFolder() {
        catalogueServer(); sync()
        allowDownloads()
        newPlayService()
        // A single track's file name takes its order number, here 2.
        menu(tracksOf(player(book(2, "River Tales")), 2), 1, R.id.download)

        val category = Intent(app, AudioBooksActivity::class.java).putExtra(AudioBooksActivity.CAT_INFO, CategoryModel(2, "Stories"))
        val books = Robolectric.buildActivity(AudioBooksActivity::class.java, category).setup().get()
        val list = books.findViewById<RecyclerView>(R.id.main_recycler)
        waitFor { list.adapter?.itemCount == 3 }
        // The book-level download queues every track of "The Old Mill", in order.
        menu(list, titles(list).indexOf("The Old Mill"), R.id.download)

        val files = "http://audiobooks.example/files/track"
        // File names are order_title.mp3, placed in the book's folder whatever the source
        // extension.
        assertEquals(listOf(
            File(downloadDir(), "River Tales/2_River Tales, part 2.mp3") to "${files}2.wav",
            File(downloadDir(), "The Old Mill/1_The Old Mill, part 1.mp3") to "${files}1.wav",
            File(downloadDir(), "The Old Mill/2_The Old Mill, part 2.mp3") to "${files}2.wav"),
            requests().map { File(it.destination.path!!) to it.uri.toString() })
        assertEquals(app.getString(R.string.please_wait_downloading), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadWaitsForTheManagerAndThePermissions() {
        catalogueServer(); sync()
        // With the manager disabled, the download is refused and the manager's settings page is
        // opened.
        allowDownloads(COMPONENT_ENABLED_STATE_DISABLED)
        newPlayService()
        val player = player(book(1, "The Old Mill"))
        val tracks = tracksOf(player, 2)
        menu(tracks, 0, R.id.download)
        assertEquals(app.getString(R.string.enable_download_manager), ShadowToast.getTextOfLatestToast())
        assertEquals("package:$DOWNLOADS", nextStarted(player).dataString)

        allowDownloads()
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        // Storage denied with a rationale shows the message and the app's settings page, and
        // nothing is enqueued.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        menu(tracks, 0, R.id.download)
        assertEquals(app.getString(R.string.alert_msg3), ShadowToast.getTextOfLatestToast())
        val settings = nextStarted(player)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        assertEquals(0, requests().size)

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Granting storage alone is enough for the download to be enqueued.
        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        menu(tracks, 0, R.id.download)
        assertEquals(1, requests().size)
    }

    @Test
    fun downloadsPageOpensSharesAndDeletesBookFolders() {
        val mill = File(downloadDir(), "The Old Mill").apply { mkdirs() }
        // Files are written out of order so the player's numeric sorting can be checked.
        listOf("2_The Old Mill, part 2.mp3", "1_The Old Mill, part 1.mp3").forEach { File(mill, it).writeText(it) }
        File(downloadDir(), "River Tales").mkdirs()

        val (main, page) = mainPage<DownloadFrg>(2)
        val list = page.list()
        // Folder order on the page is not fixed, so a set is compared.
        assertEquals(setOf("The Old Mill", "River Tales"), titles(list).toSet())
        tap(list, titles(list).indexOf("The Old Mill"))
        newPlayService()
        val player = player(nextStarted(main))
        val tracks = tracksOf(player, 2)
        waitFor { player.track_title.text == "The Old Mill, part 1" }
        assertEquals(listOf("The Old Mill, part 1", "The Old Mill, part 2"), titles(tracks))

        menu(tracks, 0, R.id.share)
        val stream = sharedIntent(player).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A local share goes through the app's content provider instead of a file path.
        assertEquals("kdev.ktebxanaidangiroshnai.provider", stream.authority)
        // the provider gives the file's name and size back for the uri
        val shared = app.contentResolver.query(stream, null, null, null, null)!!.use { it.moveToFirst(); it.getString(0) to it.getLong(1) }
        assertEquals("1_The Old Mill, part 1.mp3" to File(mill, "1_The Old Mill, part 1.mp3").length(), shared)

        // Deleting row 0 twice removes both folders, whichever order they are listed in.
        menu(list, 0, R.id.delete)
        menu(list, 0, R.id.delete)
        assertEquals(0, list.adapter!!.itemCount)
        assertFalse(mill.exists())
        // The root folder stays, but empty.
        assertEquals(emptyList<String>(), downloadDir().list()!!.toList())
        assertEquals(View.VISIBLE, page.message().visibility)
        assertEquals(app.getString(R.string.empty_download_files), page.message().text)
    }

    @Test
    fun shareOnAnOnlineTrackSendsItsTitleAndLink() {
        catalogueServer(); sync()
        newPlayService()
        val player = player(book(1, "The Old Mill"))
        menu(tracksOf(player, 2), 1, R.id.share)
        // An online share sends the title, a newline and the track link as text.
        assertEquals("The Old Mill, part 2\nhttp://audiobooks.example/files/track2.wav",
            sharedIntent(player).getStringExtra(Intent.EXTRA_TEXT))
    }
}

/** The rules the row menus rest on. */
class FavoritesDownloadsRulesTest : AppTest() {

    @Test
    fun downloadNamesTakeTheOrderAndATitleCutAt99WithoutSlashes() {
        allowDownloads()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // After the slash is removed, 121 characters are left, and the expected cut keeps 98 of
        // them: "a" followed by 97 b's.
        val long = "a/" + "b".repeat(120)
        MenuHelper.download(activity, "Book", arrayListOf(DataModel(0, "Part 1/2", "http://h/1.wav"), DataModel(0, long, "http://h/2.wav")))
        // An explicit order, 7, replaces the position-based numbering that gives 1 and 2 above.
        MenuHelper.download(activity, "Book", arrayListOf(DataModel(0, "Intro", "http://h/3.wav")), 7)
        val cut = "a" + "b".repeat(97)
        assertEquals(listOf("1_Part 12.mp3", "2_$cut.mp3", "7_Intro.mp3").map { File(downloadDir(), "Book/$it") },
            requests().map { File(it.destination.path!!) })
        // The request title is the cleaned title, without order number or extension.
        assertEquals(listOf("Part 12", cut, "Intro"), requests().map { it.title.toString() })
    }

    @Test
    fun aFavouriteIsStoredAndCleared() {
        catalogueServer(); sync()
        LibraryData.makeFavorite(4, true)
        assertTrue(LibraryData.isFav(4))
        // The stored favourite comes back from the catalogue as the track with id 4.
        assertEquals(listOf(4), LibraryData.getFavoriteTrack().blockingFirst().map { it.id })
        LibraryData.makeFavorite(4, false)
        assertFalse(LibraryData.isFav(4))
        assertEquals(0, LibraryData.getFavoriteTrack().blockingFirst().size)
    }

    @Test
    fun localTracksListUnnumberedFilesFirstThenByNumber() {
        val dir = File(downloadDir(), "Book").apply { mkdirs() }
        // Names with no number prefix, including one with a non-numeric prefix, are mixed in with
        // numbered ones.
        listOf("10_Ten.mp3", "2_Two.mp3", "Intro.mp3", "x_Extra.mp3").forEach { File(dir, it).writeText("x") }
        val titles = LocalData.getLocalTrackOf(dir.path).blockingFirst().map { it.title }
        // Unnumbered files come first in any order, and a non-numeric prefix stays in the title.
        assertEquals(setOf("Intro", "x_Extra"), titles.take(2).toSet())
        // Numbered files are sorted by value, so 2 comes before 10, and their prefix is dropped
        // from the title.
        assertEquals(listOf("Two", "Ten"), titles.drop(2))
    }
}
