/*
 * Runs the audio and PDF book screens under Robolectric against the catalogue server replacement.
 * One path goes from category to book list to player, and another from the PDF list to the viewer,
 * including its kept page and shared link. It also covers a PDF list started straight from an
 * intent, viewer errors shown as toasts, and lists that grow thirty rows at a time as they are
 * scrolled. Each screen is opened with the intent the previous screen started.
 */
package kdev.ktebxanaidangiroshnai

import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import kdev.ktebxanaidangiroshnai.act.AudioBooksActivity
import kdev.ktebxanaidangiroshnai.act.BookViewer
import kdev.ktebxanaidangiroshnai.act.PdfBooksActivity
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.fragment.AudioCategoryFrg
import kdev.ktebxanaidangiroshnai.fragment.PDFBooksFrg
import kdev.ktebxanaidangiroshnai.service.PlayService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BookListsTest : ScreenTest() {
    /**
     * The link the viewer is expected to share for "Short Poems".
     */
    private val bookUrl = "http://audiobooks.example/files/book1.pdf"

    private fun viewer(intent: Intent) = Robolectric.buildActivity(BookViewer::class.java, intent).setup()
    private fun BookViewer.pdf(): PDFView = findViewById(R.id.pdfViewer)

    /** Scrolls the list to its bottom until it holds this many rows. */
    private fun RecyclerView.scrollUntil(count: Int) = await {
        // Each check either sees the expected count or scrolls far past any content, which
        // triggers the bottom-of-list load, and then keeps waiting.
        if (itemCount(this) == count) true else { if (adapter != null) scrollBy(0, 100_000); false }
    }

    /**
     * Reads the adapter's items, so rows off screen count too.
     */
    private fun RecyclerView.allTitles() = (adapter as OneItemAdapter).items.map { it.title }

    @Test
    fun anAudioCategoryOpensItsBooksAndABookOpensThePlayer() {
        catalogue()
        val main = main()
        val categories = main.page<AudioCategoryFrg>(4).list()
        await { categories.titles() == listOf("Stories", "History") }
        categories.tap("History")

        // The books screen is built from the intent that the category tap started.
        val books = Robolectric.buildActivity(AudioBooksActivity::class.java, main.next()).setup().get()
        assertEquals("History", books.text(R.id.title_back))
        await { books.list().titles() == listOf("Letters Home", "Mountain Roads") }
        books.list().tap("Mountain Roads")

        // Android's part: the player service the player binds to
        val service = Robolectric.buildService(PlayService::class.java).create().get()
        // From here on, a bindService call for PlayService receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayService::class.java), service.onBind(Intent()))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, books.next()).setup().get()
        assertEquals("Mountain Roads", player.text(R.id.title_back))
        await { player.list().titles() == listOf("Mountain Roads, part 1", "Mountain Roads, part 2") }
        // Waits until the first track's title is shown and the service reports an active player.
        await { player.text(R.id.track_title) == "Mountain Roads, part 1" && PlayService.isActivePlayer }
    }

    @Test
    fun aPdfBookOpensInTheViewerWhichKeepsItsPageAndSharesItsUrl() {
        catalogue()
        val pdfs = main().page<PDFBooksFrg>(3)
        await { pdfs.list().titles() == listOf("A Brief History", "Short Poems") }
        pdfs.list().tap("Short Poems")

        val controller = viewer(pdfs.requireActivity().next())
        var viewer = controller.get()
        assertEquals("Short Poems", viewer.text(R.id.title_back))
        await { viewer.pdf().pageCount == 3 }
        // Calls the listener directly with the 0-based last page of 3, as a page turn would.
        viewer.onPageChangeListener.onPageChanged(2, 3) // the reader turns to the last page

        // Recreating the activity simulates a configuration change; the viewer must come back on
        // page 2.
        viewer = controller.recreate().get()
        await { viewer.pdf().pageCount == 3 }
        assertEquals(2, viewer.pdf().currentPage)

        viewer.findViewById<TextView>(R.id.share).performClick()
        val chooser = viewer.next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, a newline, then the URL.
        assertEquals("Short Poems\n$bookUrl", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pdfBooksActivityStartsFromAnIntentWithItsCategoryAndOpensTheViewer() {
        catalogue()
        val intent = Intent(app, PdfBooksActivity::class.java)
            .putExtra(PdfBooksActivity.CAT_INFO, CategoryModel(4, "Poetry"))
        // Fails if the manifest does not declare the activity.
        assertNotNull(app.packageManager.resolveActivity(intent, 0))
        val books = Robolectric.buildActivity(PdfBooksActivity::class.java, intent).setup().get()
        assertEquals("Poetry", books.text(R.id.title_back))
        books.list().tap("Short Poems")
        // Category 4 holds only this book, and tapping it leaves the list unchanged.
        assertEquals(listOf("Short Poems"), books.list().allTitles())
        val open = books.next()
        assertEquals(BookViewer::class.java.name, open.component!!.className)
        val viewer = viewer(open).get()
        assertEquals("Short Poems", viewer.text(R.id.title_back))
        await { viewer.pdf().pageCount == 3 }
    }

    @Test
    fun theViewerToastsWhenTheBookCannotBeFetchedOrIsNoPdf() {
        catalogueServer()
        // The toast count is not reset between the two cases, so the second case waits for a total
        // of 2.
        for ((url, toasts) in listOf("http://audiobooks.example/files/missing.pdf" to 1, "http://audiobooks.example/files/track1.wav" to 2)) {
            viewer(Intent(app, BookViewer::class.java).putExtra("url", url).putExtra("title", "Book"))
            await { ShadowToast.shownToastCount() == toasts }
            assertEquals("There is a problem please tray again later", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun bookListsLoadThirtyAtATimeWhenScrolledToTheBottom() {
        // 65 books in category 9 load as pages of 30, 30 and 5.
        seedAudioBooks(9, (1..65).map { "Audio $it" })
        val books = Robolectric.buildActivity(AudioBooksActivity::class.java,
            Intent(app, AudioBooksActivity::class.java).putExtra(AudioBooksActivity.CAT_INFO, CategoryModel(9, "Many"))).setup().get()
        for (count in listOf(30, 60, 65)) books.list().scrollUntil(count)
        // Rows are expected in reverse seeding order, "Audio 65" first.
        assertEquals((65 downTo 1).map { "Audio $it" }, books.list().allTitles())

        seedPdfBooks((1..40).map { "Pdf $it" })
        val pdfs = main().page<PDFBooksFrg>(3).list()
        // 40 PDF books need two pages: 30 rows, then 10 more.
        for (count in listOf(30, 40)) pdfs.scrollUntil(count)
        assertEquals((40 downTo 1).map { "Pdf $it" }, pdfs.allTitles())
    }
}
