/*
 * Callback for player controls covering the transport buttons, download and share, seek-bar
 * progress, and attaching or detaching a player notifier.
 */
package kdev.ktebxanaidangiroshnai.interfaces

interface PlayerControllerListener {
    fun onPrevious()
    fun onRewind()
    fun onPlayPause()
    fun onDownload()
    fun onShare()
    fun onFastForward()
    fun onNext()
    fun onSeekBarChanged(progress: Int)
    fun attachPlayerNotifier()
    fun detachPlayerNotifier()
}
