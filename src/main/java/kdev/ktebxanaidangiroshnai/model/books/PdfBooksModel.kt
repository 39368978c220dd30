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

class PdfBooksModel : ViewModel() {

    var categoryModel: CategoryModel? = null

    private val compositeDisposable = CompositeDisposable()
    private var page: Int = -1
    private var isLoading: Boolean = false
    private val booksTitles: MutableLiveData<ArrayList<DataModel>> = MutableLiveData()

    /**
     * A load starts only while no titles are held, beginning at offset 0.
     */
    fun getPdfBooksTitles(): LiveData<ArrayList<DataModel>> {
        if (booksTitles.value == null) {
            page = 0
            loadLibraryModel(page * 30)
        }
        return booksTitles
    }

    /**
     * The argument is an item offset; a missing category is sent as id -1. isLoading is cleared
     * on success and on error.
     */
    private fun loadLibraryModel(offset: Int) {
        this.isLoading = true
        compositeDisposable += LibraryData.getPdfBookTitles(categoryModel?.catId ?: -1, offset)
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
                    booksTitles.value = booksTitles.value
                }
            })
    }

    /**
     * Unlike the audio list, the page always moves on, even when nothing has loaded yet: a first
     * call before any result asks for offset 30.
     */
    fun loadMore() {
        if (isLoading) {
            return
        }
        page += 1
        // pages of 30 items each
        loadLibraryModel(page * 30)
    }

    /**
     * The whole accumulated list is published again so observers see every page loaded so far.
     */
    private fun addAllResult(newResult: ArrayList<DataModel>) {
        var existingResult = booksTitles.value
        if (existingResult == null) {
            existingResult = ArrayList()
        }
        existingResult.addAll(newResult)

        booksTitles.value = existingResult
    }

    override fun onCleared() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onCleared()
    }
}
