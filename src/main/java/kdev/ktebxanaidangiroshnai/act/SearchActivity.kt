/*
 * Shows a search box with a paged result list and opens the player for a tapped result. Each text
 * change goes through an Rx stream that lowercases, trims, debounces for 200 ms and drops repeats
 * before calling the view model's searchForItems. The view model's initial-items LiveData then
 * rebuilds the adapter on every emission, and scrolling near the end asks the view model for more.
 * onCreate must set up the view model before the list and search observer use it. The saved search
 * text is restored last so that it flows through the already-attached pipeline. The stream's
 * subscription is disposed in onDestroy.
 */
package kdev.ktebxanaidangiroshnai.act

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.CompositeDisposable
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OnVerticalScrollListener
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.model.SearchViewModel
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.closeAnim
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.extensions.startAnim
import kotlinx.android.synthetic.main.search_view.*
import java.util.Locale
import java.util.concurrent.TimeUnit

class SearchActivity : BaseActivity() {

    companion object {
        /**
         * Bundle key whose string handleSavedState reads back into the search field.
         */
        const val SEARCH_KEY = "a"
    }

    /**
     * Updated by the scroll listener on each load-more check that is not throttled.
     */
    private var lastVisibleItem: Int = 0
    private lateinit var searchViewModel: SearchViewModel
    private lateinit var adapter: OneItemAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * A tapped result opens PlayerActivity and passes the item's id and title as extras.
     */
    private val adapterListener = object : OneItemAdapterListener {
        override fun onTapView(item: DataModel, position: Int) {
            Intent(this@SearchActivity, PlayerActivity::class.java).apply {
                putExtra("data_to_load", item.id)
                putExtra("book_name", item.title)
                startActivity(this)
            }
        }

        override fun onItemRemoved() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startAnim()
        setContentView(R.layout.search_view)
        // Every layout direction other than English is mirrored right-to-left.
        if (!MainActivity.isEnglishLayout)
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        initViewModel()
        initToolbar()
        initSearchList()
        initSearchObserver()
        handleSavedState(savedInstanceState)
        screenView()
    }

    private fun initViewModel() {
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    private fun initToolbar() {
        setSupportActionBar(search_toolbar)
        title_back.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        search_txt.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        title_back.setOnClickListener { closeActivity() }
    }

    private fun closeActivity() {
        closeKeyboard()
        // Waiting 150 ms gives the keyboard time to hide before the activity finishes and plays
        // its exit animation.
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
            closeAnim()
        }, 150)
    }

    private fun initSearchList() {
        layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        main_recycler.layoutManager = layoutManager
        initLoadMoreListener()
        // Each non-null emission replaces the adapter, so the list always shows the full item list
        // the view model currently holds.
        searchViewModel.getInitialSearchItems().observe(this, Observer { items ->
            if (items == null) return@Observer
            adapter = OneItemAdapter(OneItemAdapter.TYPE_SEARCH, this@SearchActivity, items, adapterListener)
            main_recycler.adapter = adapter
            // An empty result hides the list and shows the empty-search message instead.
            if (items.size == 0) {
                main_recycler.visibility = View.GONE
                msg_view.visibility = View.VISIBLE
                msg_view.text = getString(R.string.empty_search_files)
            } else {
                msg_view.visibility = View.GONE
                main_recycler.visibility = View.VISIBLE
                // Picks a position 200 items back from the end, or the last item for shorter
                // lists. For example, 250 items scroll to 50 and 120 items scroll to 119. The
                // scroll only happens when the view model's offsetSearch is positive.
                val pos = if (adapter.itemCount > 200)
                    adapter.itemCount - 200
                else adapter.itemCount - 1
                if (searchViewModel.offsetSearch > 0)
                    main_recycler.scrollToPosition(pos)
            }
        })
    }

    private fun initSearchObserver() {
        val disposable = Observable.create(ObservableOnSubscribe<String> { subscriber ->
            search_txt.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(search: Editable?) {
                    // A null Editable becomes a single space, which the later trim turns into an
                    // empty query.
                    val realSearch = search?.toString() ?: " "
                    subscriber.onNext(realSearch)
                }
            })
        }).map { text -> return@map text.lowercase(Locale.getDefault()).trim() }
                .debounce(200, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .subscribe { text ->
                    searchViewModel.searchForItems(text)
                }
        // Keeping the subscription here lets onDestroy dispose it together with the text
        // listener's emissions.
        compositeDisposable += disposable
    }

    private fun initLoadMoreListener() {
        main_recycler.addOnScrollListener(object : OnVerticalScrollListener() {
            private var lastTimeInvoked = 0L

            override fun onScrolledDown() {
                // Throttle load-more checks to one per 400 ms
                if (System.currentTimeMillis() < lastTimeInvoked + 400) return
                // Loads more once the last visible item is within 40 of the end. For example, with
                // 100 items, position 60 triggers a load and 59 does not.
                val totalItemCount = layoutManager.itemCount
                lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // NO_POSITION means nothing is laid out yet; returning here also leaves the
                // throttle timestamp unchanged.
                if (lastVisibleItem == RecyclerView.NO_POSITION) return
                if (totalItemCount <= (lastVisibleItem + 40)) {
                    searchViewModel.loadMoreSearch()
                }
                lastTimeInvoked = System.currentTimeMillis()
            }
        })
    }

    private fun handleSavedState(savedInstanceState: Bundle?) {
        // Only a recreated activity restores text, and setText triggers afterTextChanged, so the
        // restored query is searched again.
        if (savedInstanceState == null) return
        val savedSearch = savedInstanceState.getString(SEARCH_KEY, "")
        search_txt.setText(savedSearch)
    }

    private fun closeKeyboard() {
        // The keyboard is hidden only when some view currently holds focus.
        this.currentFocus?.let { view ->
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onBackPressed() {
        // Back goes through the same delayed close as the toolbar back button.
        closeActivity()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
