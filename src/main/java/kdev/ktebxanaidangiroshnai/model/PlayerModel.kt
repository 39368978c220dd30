/*
 * Holds the player screen's state across configuration changes and loads the track list of the
 * selected book. isLocalFile picks the source: a local folder through
 * LocalData.getLocalTrackOf(folderToLoad), or a remote book through
 * LibraryData.getAllTrackOf(bookToLoad). Set those fields before getTracks first runs, because the
 * loaded list is cached and never reloaded while it holds a value. getBookIdentifier and
 * isEqualBook build a string key from the same two fields.
 */
package kdev.ktebxanaidangiroshnai.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.LocalData
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class PlayerModel : ViewModel() {
    /**
     * Nullable but starts at 0; getBookIdentifier and isEqualBook treat null like the book "0".
     */
    var bookToLoad: Int? = 0
    var folderToLoad: String? = null
    var bookName = ""
    var isLocalFile = false
    var playIntentTrackIDWhenReady = -1
    var playFromConfiguration = false
    var playFromConfigurationSeekTo: Long = 0
    private val compositeDisposable = CompositeDisposable()
    private val libraryData = MutableLiveData<ArrayList<DataModel>>()
    private val currentPlayingTitle = MutableLiveData<String>()
    fun getTracks(): LiveData<ArrayList<DataModel>> {
        if (libraryData.value == null) {
            loadTracksModel()
        }
        return libraryData
    }

    private fun loadTracksModel() {
        if (isLocalFile) {
            // A null folder is passed on as an empty string and a null book as 0.
            observeTracks(LocalData.getLocalTrackOf(folderToLoad ?: ""))
        } else {
            observeTracks(LibraryData.getAllTrackOf(bookToLoad ?: 0))
        }
    }

    private fun observeTracks(tracks:Observable<ArrayList<DataModel>>) {
        // Results are assigned on the main thread, and the subscription is disposed together with
        // the ViewModel.
        compositeDisposable += tracks.observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<ArrayList<DataModel>>() {
                override fun onSuccess(result: ArrayList<DataModel>) {
                    libraryData.value = result
                }
            })
    }

    fun getControllerTitle(): LiveData<String> {
        if (currentPlayingTitle.value == null) {
            // Seeded with an empty string so observers receive a value straight away instead of
            // waiting.
            currentPlayingTitle.value = ""
        }
        return currentPlayingTitle
    }

    fun getBookIdentifier(): String {
        return if (isLocalFile) {
            // The return inside the elvis leaves the function early, so a null field yields "0" in
            // either mode; for example bookToLoad = 12 yields "12".
            folderToLoad ?: return "0"
        } else {
            (bookToLoad ?: return "0").toString()
        }
    }

    // 0x30 is the hash code of "0", the identifier used when no book is set
    fun isEqualBook(currentBook: String):Boolean {
        return if(isLocalFile){
            currentBook.hashCode() ==  (folderToLoad?.hashCode() ?: 0x30)
        }else{
            currentBook.hashCode() == (bookToLoad?.toString()?.hashCode() ?: 0x30)
        }
    }

    override fun onCleared() {
        if (!compositeDisposable.isDisposed)
            compositeDisposable.dispose()
        super.onCleared()
    }
}
