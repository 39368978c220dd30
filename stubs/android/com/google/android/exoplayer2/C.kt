// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2

/** Constants shared by the player classes. */
object C {
    /** An index that is not set, e.g. no next window at the end of the playlist. */
    const val INDEX_UNSET = -1

    /** A time (ms) that is not known, e.g. the duration of a stream. */
    const val TIME_UNSET = Long.MIN_VALUE + 1
}
