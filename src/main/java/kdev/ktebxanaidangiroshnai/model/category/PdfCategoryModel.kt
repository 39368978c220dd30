/*
 * Fetches the PDF library categories and holds them in a LiveData that screens observe. The getter
 * starts a load only while the value is null, so after one success it just returns the cached
 * list. Results arrive on the main thread, and the subscription is disposed with the ViewModel.
 */
package kdev.ktebxanaidangiroshnai.model.category

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class PdfCategoryModel(application: Application) : AndroidViewModel(application) {

    private val compositeDisposable = CompositeDisposable()
    private val pdfCategoryData: MutableLiveData<ArrayList<CategoryModel>> = MutableLiveData()

    fun getPdfCategoryModel(): LiveData<ArrayList<CategoryModel>> {
        // A call made while a first request is still pending also sees null and starts a second
        // request, and each success replaces the whole list.
        if (pdfCategoryData.value == null) {
            loadCategory()
        }
        return pdfCategoryData
    }

    private fun loadCategory() {
        compositeDisposable += LibraryData.getPdfLibraryCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : CallbackWrapper<ArrayList<CategoryModel>>() {
                    override fun onSuccess(result: ArrayList<CategoryModel>) {
                        pdfCategoryData.value = result
                    }
                })
    }

    override fun onCleared() {
        if(!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onCleared()
    }
}
