/*
 * Loads the locally stored book list through LocalData and exposes it as LiveData. The Rx result
 * is moved to the main thread before it is stored, and the subscription is held in a
 * CompositeDisposable that is disposed in onCleared.
 */
package kdev.ktebxanaidangiroshnai.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kdev.ktebxanaidangiroshnai.data.LocalData
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class DownloadModel(
    application: Application
) : AndroidViewModel(application) {
    private val compositeDisposable = CompositeDisposable()
    private val libraryData = MutableLiveData<ArrayList<DataModel>>()

    fun getLocalLibraryModel(): LiveData<ArrayList<DataModel>> {
        // The value stays null until the first result arrives, so every call made before then
        // starts its own load.
        if (libraryData.value == null) {
            loadLibraryModel()
        }
        return libraryData
    }

    private fun loadLibraryModel() {
        compositeDisposable += LocalData.getLocalBookInfo(
            this.getApplication<Application>().applicationContext
        ).observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<DataModel>>() {
                override fun onSuccess(result: ArrayList<DataModel>) {
                    // setValue must run on the main thread, which is why observeOn(mainThread)
                    // comes before subscribeWith.
                    libraryData.value = result
                }
            })
    }

    override fun onCleared() {
        // The isDisposed check keeps dispose from being called a second time on the same
        // container.
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        super.onCleared()
    }
}
