package kdev.ktebxanaidangiroshnai.util

import io.reactivex.observers.DisposableObserver

/**
 * Hands each emitted value to onSuccess; errors are only logged unless a subclass handles them.
 */
abstract class CallbackWrapper<T> : DisposableObserver<T>() {

    abstract fun onSuccess(result: T)

    override fun onNext(t: T) {
        onSuccess(t)
    }

    override fun onError(t: Throwable) {
        // After an error the stream ends and onSuccess is not called; subclasses that must react
        // override this.
        t.printStackTrace()
    }

    override fun onComplete() {
    }
}
