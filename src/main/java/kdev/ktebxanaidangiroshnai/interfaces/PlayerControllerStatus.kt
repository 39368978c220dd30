/*
 * Integer codes for the player controller's state, from 0 (loading) to 3 (paused).
 */
package kdev.ktebxanaidangiroshnai.interfaces

object PlayerControllerStatus {
    const val LOADING = 0
    const val LOADED = 1
    const val PLAYING = 2
    const val PAUSE = 3
}
