/*
 * Publishes a book's URL through LiveData and keeps a title and current page number across
 * configuration changes. Observers get nothing until setup is called, and a null URL is published
 * as an empty string, so the LiveData never holds null after setup.
 */
package kdev.ktebxanaidangiroshnai.model

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class BookViewModel(application: Application) :
    AndroidViewModel(application) {
    private val libraryData: MutableLiveData<String> = MutableLiveData()
    var title: String = ""
    var currentPage: Int = 0

    fun setup(url: String?) {
        if (url != null) {
            libraryData.value = url
        } else {
            libraryData.value = ""
        }
    }

    fun getUrl(): LiveData<String> {
        return libraryData
    }
}
