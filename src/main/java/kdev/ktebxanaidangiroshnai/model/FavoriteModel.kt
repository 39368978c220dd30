/*
 * Loads the favourite tracks from LibraryData once and exposes them as LiveData. The result is
 * moved to the main thread before it is assigned, and the subscription lives in a
 * CompositeDisposable that onCleared disposes.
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

class FavoriteModel : ViewModel() {
    private val compositeDisposable = CompositeDisposable()
    private val libraryData = MutableLiveData<ArrayList<DataModel>>()

    fun getFavoriteModel(): LiveData<ArrayList<DataModel>> {
        // A null value means no result has arrived yet; once a list is set, later calls return it
        // without querying again.
        if (libraryData.value == null) {
            loadLibraryModel()
        }
        return libraryData
    }

    private fun loadLibraryModel() {
        compositeDisposable += LibraryData.getFavoriteTrack().observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<DataModel>>() {
                override fun onSuccess(result: ArrayList<DataModel>) {
                    // The main-thread switch in the chain above lets setValue be used here.
                    libraryData.value = result
                }
            })
    }

    override fun onCleared() {
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        super.onCleared()
    }
}
