// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.trackselection

/** Chooses nothing: each window has a single track here. */
class DefaultTrackSelector
