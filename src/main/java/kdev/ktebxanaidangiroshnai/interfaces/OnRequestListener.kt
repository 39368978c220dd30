/*
 * Callback for a request that reports its STATE changes and delivers its result as a String.
 */
package kdev.ktebxanaidangiroshnai.interfaces

interface OnRequestListener {
    enum class STATE {
        Working, Error, Finished, Canceled,NoINTERNET
    }

    fun onStateListener(state: STATE)

    fun onResult(data: String)
}
