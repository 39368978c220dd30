/*
 * Pages search results into a single LiveData list, moving the offset 200 per page. An empty query
 * pages the initial items from LibraryData.getInitialSearchItemsFor, and any other query uses
 * LibraryData.getSearchItemsFor. A reset load replaces the list and a load-more appends to it.
 * isLoadingSearch blocks overlapping load-more calls, and a failed page rolls the offset back. For
 * a real query, empty load-more pages are counted, and after three of them no further requests go
 * out until a new search starts.
 */
package kdev.ktebxanaidangiroshnai.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class SearchViewModel : ViewModel() {
    private val compositeDisposable = CompositeDisposable()
    private val searchItems = MutableLiveData<ArrayList<DataModel>>()
    private var isLoadingSearch = false
    /**
     * Offset of the page last requested, growing 0, 200, 400 with each loadMoreSearch.
     */
    var offsetSearch = 0
    private var currentSearch = ""
    /**
     * Number of empty load-more pages for the current query; getSearchResult stops requesting at
     * 3.
     */
    private var maxRetryLoadingMoreItem = 0

    fun getInitialSearchItems(): LiveData<ArrayList<DataModel>> {
        // Only the first call triggers a load; later calls return the list that is already held.
        if (searchItems.value == null) {
            offsetSearch = 0
            currentSearch = ""
            setInitialSearchResult(true)
        }
        return searchItems
    }

    fun searchForItems(searchValue: String) {
        this.currentSearch = searchValue
        this.offsetSearch = 0
        this.maxRetryLoadingMoreItem = 0
        // A page of the previous query still in flight is dropped, so it is not appended.
        compositeDisposable.clear()
        loadSearch(true)
    }

    fun loadMoreSearch() {
        if (isLoadingSearch) {
            return
        }
        // The offset is advanced before the request, so onError subtracts the same 200 to ask for
        // that page again.
        offsetSearch += 200
        loadSearch(false)
    }

    private fun loadSearch(reset: Boolean) {
        if (currentSearch.isEmpty()) {
            setInitialSearchResult(reset)
        } else {
            getSearchResult(reset)
        }
    }

    private fun setInitialSearchResult(reset: Boolean) {
        isLoadingSearch = true
        compositeDisposable += LibraryData.getInitialSearchItemsFor(offsetSearch)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<DataModel>>() {
                override fun onSuccess(result: ArrayList<DataModel>) {
                    isLoadingSearch = false
                    if (reset) {
                        // A copy is stored so later appends do not change the list the source
                        // returned.
                        searchItems.value = ArrayList(result)
                    } else {
                        // The held list is extended in place and assigned again so observers are
                        // notified.
                        val current = searchItems.value ?: ArrayList()
                        current.addAll(result)
                        searchItems.value = current
                    }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoadingSearch = false
                    // The next loadMoreSearch asks for the failed page again.
                    if (!reset) offsetSearch -= 200
                }
            })
    }

    private fun getSearchResult(reset: Boolean) {
        // At the limit, nothing is sent and isLoadingSearch stays false, so further loadMoreSearch
        // calls still add 200 to offsetSearch.
        if (maxRetryLoadingMoreItem == 3) {
            return
        }
        isLoadingSearch = true
        compositeDisposable += LibraryData.getSearchItemsFor(
            currentSearch, offsetSearch
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<DataModel>>() {
                override fun onSuccess(result: ArrayList<DataModel>) {
                    isLoadingSearch = false
                    if (reset) {
                        maxRetryLoadingMoreItem = 0
                        searchItems.value = ArrayList(result)
                    } else {
                        // An empty page adds nothing but keeps the advanced offset; for example,
                        // an empty page at 400 makes the next load-more request 600.
                        if (result.isEmpty()) {
                            maxRetryLoadingMoreItem += 1
                            return
                        }
                        val current = searchItems.value ?: ArrayList()
                        current.addAll(result)
                        searchItems.value = current
                    }
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoadingSearch = false
                    // The next loadMoreSearch asks for the failed page again.
                    if (!reset) offsetSearch -= 200
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
