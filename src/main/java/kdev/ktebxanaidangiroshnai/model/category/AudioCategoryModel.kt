/*
 * Fetches the audio library categories and holds them in a LiveData for the screen. The getter
 * starts the load only while no list is held and always returns the same LiveData. The success
 * callback fills that LiveData on the main thread, and the subscription lives in a
 * CompositeDisposable that is disposed in onCleared.
 */
package kdev.ktebxanaidangiroshnai.model.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.model.CategoryModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class AudioCategoryModel : ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    private val audioCategoryData: MutableLiveData<ArrayList<CategoryModel>> = MutableLiveData()

    fun getAudioCategoryModel(): LiveData<ArrayList<CategoryModel>> {
        // The value stays null until a load succeeds, so each call made before then, including
        // after a failure, starts another request.
        if (audioCategoryData.value == null) {
            loadCategory()
        }
        return audioCategoryData
    }

    private fun loadCategory() {
        compositeDisposable += LibraryData.getAudioLibraryCategories()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<CategoryModel>>() {
                override fun onSuccess(result: ArrayList<CategoryModel>) {
                    audioCategoryData.value = result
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
