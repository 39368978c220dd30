// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.upstream

import android.content.Context

/**
 * Where media data comes from. Local files are read by the media sources; http(s) data is fetched
 * by the device's player and not here, so this only keeps the context and user agent.
 */
class DefaultDataSourceFactory(context: Context, val userAgent: String) {
    val context: Context = context.applicationContext ?: context
}
