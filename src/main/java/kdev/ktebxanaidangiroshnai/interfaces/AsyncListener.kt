/*
 * Callback contract whose one method reports that some work has finished.
 */
package kdev.ktebxanaidangiroshnai.interfaces

interface AsyncListener {
    fun onFinished()
}
