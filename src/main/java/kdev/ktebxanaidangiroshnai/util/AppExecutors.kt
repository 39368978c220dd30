package kdev.ktebxanaidangiroshnai.util

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Global executor pools for the whole application.
 *
 *
 * Grouping tasks like this avoids the effects of task starvation (e.g. disk reads
 * don't wait behind webservice requests).
 */
class AppExecutors
constructor(// Used for Adapter Diffs
    private val adapterDiff: Executor,
    private val diskIO: Executor, private val networkIO: Executor, private val mainThread: Executor) {

    // Network work gets 3 threads, disk work a single thread (so writes run in order), and adapter
    // diffs get 2.
    constructor() : this(Executors.newFixedThreadPool(2), Executors.newSingleThreadExecutor(),
        Executors.newFixedThreadPool(THREAD_COUNT), MainThreadExecutor()
    )

    fun adapterDiffIO(): Executor {
        return adapterDiff
    }

    fun diskIO(): Executor {
        return diskIO
    }

    fun networkIO(): Executor {
        return networkIO
    }

    fun mainThread(): Executor {
        return mainThread
    }

    private class MainThreadExecutor : Executor {
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable) {
            // Commands are queued to the main looper and run asynchronously, never inline.
            mainThreadHandler.post(command)
        }
    }

    companion object {
        private const val THREAD_COUNT = 3
    }
}
