/*
 * Collects typed key/value pairs into one Android Bundle through chained put calls, then hands
 * that Bundle out with build.
 */
package kdev.ktebxanaidangiroshnai.util.networking

import android.os.Bundle

class BundleBuilder {
    private val bundle = Bundle()

    /**
     * A null value is stored as a null string under the name rather than being skipped.
     */
    fun put(name: String, value: String?): BundleBuilder {
        bundle.putString(name, value)
        return this
    }

    fun put(name: String, value: Boolean): BundleBuilder {
        bundle.putBoolean(name, value)
        return this
    }

    fun put(name: String, value: Int): BundleBuilder {
        bundle.putInt(name, value)
        return this
    }

    fun put(name: String, value: Long): BundleBuilder {
        bundle.putLong(name, value)
        return this
    }

    /**
     * Returns the same Bundle instance, not a copy, so any put made after build also changes the
     * Bundle already returned.
     */
    fun build(): Bundle {
        return bundle
    }
}
