/*
 * Shows a vertical list of audio book titles for one category and opens PlayerActivity with the
 * tapped item's id and title. The CategoryModel comes from saved state or the intent and is stored
 * in AudioBooksModel before anything reads its title. Titles arrive through the model's LiveData:
 * each non-null list clears isLoading and either builds the OneItemAdapter or swaps its items.
 * Scrolling to the bottom sets isLoading and calls loadMore, so further bottom callbacks are
 * ignored until the observer receives the next list.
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
import kdev.ktebxanaidangiroshnai.model.books.AudioBooksModel
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.closeAnim
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.extensions.startAnim
import kotlinx.android.synthetic.main.activity_audio_books.*

class AudioBooksActivity : BaseActivity() {
    

    // Gate for paging: set true when loadMore is requested and reset only when the observer gets a
    // non-null list, so repeated bottom-scroll events don't trigger overlapping loads.
    private var isLoading = false

    companion object {
        /**
         * Same key for the intent extra and the saved-state bundle, so handleBundle reads both
         * sources the same way.
         */
        const val CAT_INFO = "a"
    }


    private lateinit var recyclerView: RecyclerView
    private lateinit var  audioBooksModel: AudioBooksModel
    private var adapter: OneItemAdapter? = null

    private val scrollListener = object : OnVerticalScrollListener() {
        override fun onScrolledToBottom() {
            if (isLoading) return else isLoading = true
            audioBooksModel.loadMore()
        }
    }

    private val adapterListener = object : OneItemAdapterListener {
        override fun onTapView(item: DataModel, position: Int) {
            val intent = Intent(this@AudioBooksActivity,PlayerActivity::class.java)
            intent.putExtra("data_to_load",item.id)
            intent.putExtra("book_name",item.title)
            startActivity(intent)
        }

        override fun onItemRemoved() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_audio_books)
        startAnim()
        // ViewModelProvider scoped to this activity, so the same AudioBooksModel is returned after
        // a configuration change.
        audioBooksModel = ViewModelProvider(this).get(AudioBooksModel::class.java)

        if (!MainActivity.isEnglishLayout) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        handleBundle(savedInstanceState)
        setupBackController()
        initView()
        loadBooksName()
        screenView()
    }

    private fun handleBundle(savedInstanceState: Bundle?) {

        // Saved state wins over the intent, so a recreated activity uses the category it saved in
        // onSaveInstanceState; a missing parcel or one that is not a CategoryModel makes the cast
        // yield null and the activity finishes.
        val model = if (savedInstanceState != null)
            savedInstanceState.getParcelable<Parcelable>(CAT_INFO) as? CategoryModel
        else
            intent.getParcelableExtra<Parcelable>(CAT_INFO) as? CategoryModel

        if (model != null) {
            audioBooksModel.categoryModel = model
        } else {
            finish()
            return
        }
    }

    private fun setupBackController() {
        val backController = View.OnClickListener {
            finish()
            closeAnim()
        }
        // Falls back to an empty title when no category is set.
        title_back.text= audioBooksModel.categoryModel?.title ?: ""

        title_back.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        title_book.typeface = title_back.typeface
        title_back.setOnClickListener(
            backController
        )
        setSupportActionBar(toolbar)
    }

    private fun initView() {

        recyclerView = findViewById(R.id.main_recycler)

        recyclerView.layoutManager = LinearLayoutManager(this,
            RecyclerView.VERTICAL, false)
        recyclerView.addOnScrollListener(scrollListener)

    }

    private fun loadBooksName() {
        // Observer is bound to this activity's lifecycle; a null emission is ignored and leaves
        // isLoading unchanged.
        audioBooksModel.getAudioBookTitles().observe(this,object : Observer<ArrayList<DataModel>>{
            override fun onChanged(args: ArrayList<DataModel>?) {
                if (args == null) return
                isLoading = false
                updateRecyclerData(args)
            }

        })
    }
    private fun updateRecyclerData(data: ArrayList<DataModel>) {

        // First emission creates the adapter and scrolls to the top if it has items; later
        // emissions replace the adapter's list and post notifyDataSetChanged to the view's message
        // queue instead of calling it inline.
        if (recyclerView.adapter == null) {
            adapter = OneItemAdapter(OneItemAdapter.TYPE_AUDIO_LIBRARY, this, data, adapterListener)
            recyclerView.adapter = adapter
            if ((adapter?.items?.size ?: 0) > 0)recyclerView.layoutManager?.scrollToPosition(0)
        } else {
            adapter?.items = data
            recyclerView.post(Runnable
            {
                adapter?.notifyDataSetChanged()
            })
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the category so handleBundle can restore it from savedInstanceState.
        outState.putParcelable(CAT_INFO, audioBooksModel.categoryModel)
        super.onSaveInstanceState(outState)
    }

    // Does not call super; finishes directly and plays the closing animation.
    override fun onBackPressed() {
        finish()
        closeAnim()
    }
}
