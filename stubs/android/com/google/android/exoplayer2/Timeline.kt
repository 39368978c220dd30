// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2

/** The playlist a player was prepared with: one window per media item. */
class Timeline(val windowCount: Int) {
    /**
     * This holds only a window count; ExoPlayer's Timeline is abstract and carries window and
     * period data.
     */
    val isEmpty: Boolean
        get() = windowCount == 0
}
