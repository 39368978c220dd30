/*
 * Asks UpdateData for an update run and passes its Boolean outcome to the screen through a
 * LiveData. The request is subscribed on the io scheduler and observed on the main thread, and an
 * error is sent as false, so an observer gets one value per call either way.
 */
package kdev.ktebxanaidangiroshnai.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kdev.ktebxanaidangiroshnai.data.UpdateData
import kdev.ktebxanaidangiroshnai.util.ActionLiveData
import kdev.ktebxanaidangiroshnai.util.CallbackWrapper
import kdev.ktebxanaidangiroshnai.util.extensions.plusAssign

class SplashModel : ViewModel() {
    private val compositeDisposable = CompositeDisposable()
    private val actionBroadcaster = ActionLiveData<Boolean>()

    fun getMessageBroadcaster(): LiveData<Boolean> = actionBroadcaster

    fun updateApp() {
        // Each call adds a fresh subscription, so calling this twice runs two requests and sends
        // two results.
        compositeDisposable += UpdateData.updateData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : CallbackWrapper<Boolean>() {
                override fun onSuccess(result: Boolean) {
                    actionBroadcaster.sendAction(result)
                }

                override fun onError(t: Throwable) {
                    super.onError(t)
                    actionBroadcaster.sendAction(false)
                }
            })
    }

    override fun onCleared() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onCleared()
    }
}
