/*
 * Shows the PDF books of one category as a vertical list that loads more items as you scroll, and
 * opens a tapped book in BookViewer. The category is read from saved state when the activity is
 * recreated, otherwise from the launching intent, and is stored on PdfBooksModel. Reaching the
 * bottom of the list sets isLoading and asks the model for more. The next list the model emits
 * clears that flag and replaces the adapter's items.
 */
package kdev.ktebxanaidangiroshnai.act

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OnVerticalScrollListener
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.model.books.PdfBooksModel
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.closeAnim
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.extensions.startAnim

import kotlinx.android.synthetic.main.activity_audio_books.*

class PdfBooksActivity : BaseActivity() {

    // Obtained through ViewModelProvider, so it and its category outlive configuration changes.
    private lateinit var pdfBooksModel: PdfBooksModel


    // Blocks repeated loadMore calls while a page is pending. It is cleared only when the observer
    // receives a non-null list.
    private var isLoading = false
    private lateinit var recyclerView: RecyclerView
    private var adapter: OneItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_books)
        this.startAnim()
        pdfBooksModel = ViewModelProvider(this).get(PdfBooksModel::class.java)
        if (!MainActivity.isEnglishLayout)
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // Must run before setupBackController, which reads the category for the back title.
        // finish() does not end onCreate, so the later setup still runs; without a category, the
        // title becomes an empty string.
        handleBundle(savedInstanceState)
        setupBackController()
        initView()
        loadBooksName()
        screenView()
    }

    private fun handleBundle(savedInstanceState: Bundle?) {
        val categoryModel = if (savedInstanceState != null)
            // The safe cast yields null for a missing value or one of another type, and null leads
            // to finish().
            savedInstanceState.getParcelable<Parcelable>(CAT_INFO) as? CategoryModel
        else
            intent.getParcelableExtra<Parcelable>(CAT_INFO) as? CategoryModel
        if (categoryModel != null)
            pdfBooksModel.categoryModel = categoryModel
        else
            finish()
    }

    private fun setupBackController() {
        val clickListener = View.OnClickListener {
            finish()
            this.closeAnim()
        }

        title_back.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        // Both titles share one typeface that is loaded once.
        title_book.typeface = title_back.typeface
        title_back.setOnClickListener(clickListener)
        title_back.text = pdfBooksModel.categoryModel?.title ?: ""
        setSupportActionBar(toolbar)
    }

    private fun initView() {
        recyclerView = findViewById(R.id.main_recycler)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.addOnScrollListener(scrollListener)

    }

    private val scrollListener = object : OnVerticalScrollListener() {
        override fun onScrolledToBottom() {
            // Ignores bottom-reached events until the pending load delivers its list.
            if (isLoading) return
            isLoading = true
            pdfBooksModel.loadMore()
        }
    }

    private fun loadBooksName() {
        pdfBooksModel.getPdfBooksTitles().observe(this, Observer { list ->
            list ?: return@Observer
            isLoading = false
            updateRecyclerData(list)
        })
    }

    private fun updateRecyclerData(data: ArrayList<DataModel>) {
        // The first list creates the adapter and scrolls to the top when it is non-empty. Later
        // lists replace the items, and the change notice is posted to run after any layout or
        // scroll pass that is in progress.
        if (recyclerView.adapter == null) {
            adapter = OneItemAdapter(OneItemAdapter.TYPE_PDF_BOOK, this, data, adapterListener)
            recyclerView.adapter = adapter
            if ((adapter?.items?.size ?: 0) > 0)
                recyclerView.layoutManager?.scrollToPosition(0)
        } else {
            adapter?.items = data
            recyclerView.post {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key as the intent extra, so handleBundle restores the category
        // after recreation.
        outState.putParcelable(CAT_INFO, pdfBooksModel.categoryModel)
        super.onSaveInstanceState(outState)
    }

    // Matches the back-title click: it finishes the activity and plays the closing animation.
    override fun onBackPressed() {
        finish()
        this.closeAnim()
    }

    private val adapterListener = object : OneItemAdapterListener {
        override fun onTapView(item: DataModel, position: Int) {
            // Passes the item's link and title under BookViewer's own extra keys.
            Intent(this@PdfBooksActivity, BookViewer::class.java).apply {
                putExtra(BookViewer.URL, item.link)
                putExtra(BookViewer.TITLE_BOOK, item.title)
                startActivity(this)
            }
        }

        // Items are never removed from this list, so this callback does nothing.
        override fun onItemRemoved() {}
    }

    companion object {
        /**
         * One key serves both the intent extra and the saved-state entry.
         */
        const val CAT_INFO = "a"
    }
}
