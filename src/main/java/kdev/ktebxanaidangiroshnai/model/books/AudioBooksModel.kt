package kdev.ktebxanaidangiroshnai.model.books

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class AudioBooksModel : ViewModel() {

    var categoryModel: CategoryModel? = null
    private val compositeDisposable = CompositeDisposable()
    private var page: Int = -1
    private var isLoading: Boolean = false
    private val audioBookTitleData: MutableLiveData<ArrayList<DataModel>> = MutableLiveData()

    /**
     * Only the first call, while no list has been loaded, starts the load at offset 0; later calls
     * return the same LiveData.
     */
    fun getAudioBookTitles(): LiveData<ArrayList<DataModel>> {
        if (audioBookTitleData.value == null) {
            page = 0
            // The loader takes an item offset, not a page number: page 2 becomes offset 60.
            loadLibraryModel(page * 30)
        }
        return audioBookTitleData
    }

    /**
     * Without a category the request is sent with id -1. isLoading is cleared on success and on
     * error, so a failed page can be asked for again.
     */
    private fun loadLibraryModel(offset: Int) {
        this.isLoading = true
        compositeDisposable += LibraryData.getAudioBookTitlesData(categoryModel?.catId ?: -1, offset)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<DataModel>>() {
                override fun onSuccess(result: ArrayList<DataModel>) {
                    addAllResult(result)
                    isLoading = false
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    isLoading = false
                    // The next loadMore asks for the failed page again, and the list held is
                    // delivered again so the screen's own loading flag is cleared too.
                    page -= 1
                    audioBookTitleData.value = audioBookTitleData.value
                }
            })
    }

    /**
     * A call is ignored while a request is in progress.
     */
    fun loadMore() {
        if (isLoading) {
            return
        }
        // If nothing has been loaded yet, the page is reset to 0, so the first page is asked for
        // rather than a later one.
        page++
        if (audioBookTitleData.value == null) {
            page = 0
        }
        // pages of 30 items each
        loadLibraryModel(page * 30)
    }

    /**
     * Appends to the list already held and sets it again, so observers get the whole accumulated
     * list, not just the new page.
     */
    private fun addAllResult(newResult: ArrayList<DataModel>) {
        var existingResult = audioBookTitleData.value
        if (existingResult == null) {
            existingResult = ArrayList()
        }
        existingResult.addAll(newResult)

        audioBookTitleData.value = existingResult
    }

    override fun onCleared() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onCleared()
    }
}
