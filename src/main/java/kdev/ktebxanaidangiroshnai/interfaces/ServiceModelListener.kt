/*
 * Callback for playback events: track changes, buffering switching on or off, errors and integer
 * controller status codes.
 */
package kdev.ktebxanaidangiroshnai.interfaces

import kdev.ktebxanaidangiroshnai.data.model.DataModel

interface ServiceModelListener {
    fun onTrackChanged(model: DataModel)
    fun onBuffering(buffering: Boolean)
    fun onError()
    fun onPlayerControllerChanged(status: Int)
}
