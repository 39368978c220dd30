/*
 * Callback carrying the playback position and duration as numbers, plus their text forms.
 */
package kdev.ktebxanaidangiroshnai.interfaces

interface SeekBarUpdater {
    fun onUpdate(
        currentPosition: Int,
        duration: Int,
        current: String,
        total: String
    )
}
