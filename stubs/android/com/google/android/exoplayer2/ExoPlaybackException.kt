// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2

/** Reported through Player.EventListener.onPlayerError when a window cannot be played. */
class ExoPlaybackException(message: String, cause: Throwable? = null) : Exception(message, cause)
