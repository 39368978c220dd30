// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.source

/**
 * Plays its media sources one after another, in the order they were added. Sources added after
 * the player was prepared are seen only by the next prepare().
 */
class ConcatenatingMediaSource : MediaSource {
    private val mediaSources = ArrayList<MediaSource>()

    fun addMediaSource(mediaSource: MediaSource) {
        mediaSources.add(mediaSource)
    }

    override val windowCount: Int
        get() = mediaSources.sumOf { it.windowCount }

    override fun openWindow(index: Int): Long {
        var rest = index
        for (source in mediaSources) {
            if (rest < source.windowCount)
                return source.openWindow(rest)
            rest -= source.windowCount
        }
        throw IndexOutOfBoundsException("No window $index in $windowCount windows")
    }
}
