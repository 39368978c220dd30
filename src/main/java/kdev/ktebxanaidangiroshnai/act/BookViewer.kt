/*
 * Displays a PDF downloaded from the URL passed in the intent, with a title bar, back button and
 * share action. handleBundle hands the URL to BookViewModel.setup; the getUrl observer then starts
 * a StreamData task whose listener loads the returned InputStream into pdfViewer on the UI thread.
 * The viewer opens at the model's currentPage, which onPageChangeListener updates on every page
 * change. Stream and rendering failures both end in the same toast, and onDestroy drops the
 * listener and cancels the running task.
 */
package kdev.ktebxanaidangiroshnai.act

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.interfaces.StreamListener
import kdev.ktebxanaidangiroshnai.model.BookViewModel
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.closeAnim
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.extensions.startAnim
import kdev.ktebxanaidangiroshnai.util.helper.MenuHelper
import kdev.ktebxanaidangiroshnai.util.networking.StreamData
import kotlinx.android.synthetic.main.book_viewer.*
import java.io.InputStream

class BookViewer : BaseActivity() {

    companion object {
        /**
         * Intent extra keys for the book title and the PDF URL read by handleBundle.
         */
        const val TITLE_BOOK = "title"
        const val URL = "url"
    }

    lateinit var bookModel: BookViewModel


    /**
     * Latest download task, kept so onDestroy can cancel it.
     */
    private var streamData : StreamData? = null

    private var streamListener: StreamListener? = object : StreamListener {
        override fun onLoaded(result: InputStream?) {

            // runOnUiThread lets this callback come from any thread while the viewer is only
            // touched on the UI thread.
            runOnUiThread {
                pdfViewer.fromStream(result).enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(bookModel.currentPage)
                    .onLoad(onLoadCompleteListener)
                    .onPageChange(onPageChangeListener)
                    .onError(onErrorListener)
                    .enableAnnotationRendering(false)
                    .enableAntialiasing(true)
                    .spacing(10)
                    .load()
            }
        }

        override fun onError() {
            runOnUiThread {
                Toast.makeText(
                    applicationContext,
                    "There is a problem please tray again later",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startAnim()
        setContentView(R.layout.book_viewer)
        bookModel = ViewModelProvider(this).get(BookViewModel::class.java)

        if (!MainActivity.isEnglishLayout) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        setSupportActionBar(toolbar2)
        handleBundle()
        initToolBar()
        loadPDF()
        screenView()
    }

    private fun handleBundle() {
        intent?.let {
            // Missing extras become empty strings, so setup and title never receive null.
            bookModel.setup(intent.getStringExtra(URL) ?: "")
            bookModel.title = intent.getStringExtra(TITLE_BOOK) ?: ""
        }
    }


    private fun initToolBar() {
        val backController = View.OnClickListener {
            finish()
            closeAnim()
        }
        title_back.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        title_back.setOnClickListener(
            backController
        )
        title_back.text = bookModel.title

        // Shares the URL LiveData's current value, or an empty string if it has none yet.
        share.setOnClickListener { MenuHelper.share(
            this,
            bookModel.title,
            bookModel.getUrl().value ?: ""
        ) }
    }

    private fun loadPDF() {

        bookModel.getUrl().observe(this,object : Observer<String>{
            override fun onChanged(args: String?) {
                // Every URL emission creates a new StreamData and overwrites this reference, so
                // only the most recent task is cancelled in onDestroy.
                streamData = StreamData(streamListener)
                streamData?.execute(args)
            }
        })
    }

    override fun onDestroy() {
        // Releases the listener and cancels the task with cancel(true) before the activity is
        // destroyed.
        streamListener = null
        streamData?.cancel(true)
        streamData = null
        super.onDestroy()
    }

    /**
     * Unlike AudioBooksActivity, calls super first, then adds the closing animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        closeAnim()
    }


    val onLoadCompleteListener = object : OnLoadCompleteListener {
        override fun loadComplete(nbPages: Int) {

        }
    }

    val onPageChangeListener = object : OnPageChangeListener {
        override fun onPageChanged(page: Int, pageCount: Int) {
            // Records the page so any later load passes it to defaultPage.
            bookModel.currentPage = page
        }
    }

    val onErrorListener =  object : OnErrorListener {
        // Rendering errors reuse the message shown when the stream fails.
        override fun onError(e:Throwable?) {
            Toast.makeText(
                applicationContext,
                "There is a problem please tray again later",
                Toast.LENGTH_LONG
            ).show()
        }
    }


}
