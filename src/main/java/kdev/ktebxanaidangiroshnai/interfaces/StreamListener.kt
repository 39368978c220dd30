/*
 * Callback that delivers a possibly null InputStream once loading ends, or reports an error.
 */
package kdev.ktebxanaidangiroshnai.interfaces

import java.io.InputStream

interface StreamListener {
    fun onLoaded(result: InputStream?)
    fun onError()
}
