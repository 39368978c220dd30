// Small stand-in for the part of the ExoPlayer 2.9 API that PlayService uses; not ExoPlayer itself.
package com.google.android.exoplayer2.analytics

/** An AnalyticsListener to extend that overrides only what it needs. */
abstract class DefaultAnalyticsListener : AnalyticsListener
