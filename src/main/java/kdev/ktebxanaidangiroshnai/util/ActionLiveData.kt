package kdev.ktebxanaidangiroshnai.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 *  A MutableLiveData that accepts a single observer and delivers each non-null value
 *  to it once, clearing the value after delivery.
 */
class ActionLiveData<T> : MutableLiveData<T>() {

    /**
     * A second observer is silently ignored, so only the first registration ever receives actions.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasObservers()) return

        super.observe(owner, Observer {
            if (it == null) return@Observer

            observer.onChanged(it)
            // Clearing the value after delivery stops a re-subscribing owner from receiving the
            // same action again.
            value = null
        })
    }

    fun sendAction(data: T, background: Boolean = false) {
        // Pass background=true from threads other than main, because setting value directly must
        // happen on the main thread.
        if (background) postValue(data) else value = data
    }
}
