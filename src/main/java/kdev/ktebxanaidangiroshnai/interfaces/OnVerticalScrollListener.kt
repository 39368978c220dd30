package kdev.ktebxanaidangiroshnai.interfaces

import androidx.recyclerview.widget.RecyclerView

/**
 * Reports downward scrolls, and reaching the end of the list while scrolling down.
 */
abstract class OnVerticalScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Only downward scrolls count; upward and purely horizontal ones are ignored.
        if (dy > 0) {
            onScrolledDown()
            // Fires on every downward scroll event while nothing is left below, so it can fire
            // more than once.
            if (!recyclerView.canScrollVertically(1)) onScrolledToBottom()
        }
    }

    open fun onScrolledToBottom() {
    }

    open fun onScrolledDown() {
    }
}
