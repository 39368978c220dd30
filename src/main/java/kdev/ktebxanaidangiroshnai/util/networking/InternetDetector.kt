/*
 * Reports whether the device has an active network. The check is picked once, when the object is
 * built, from the running SDK level. Lollipop and later accept a network that is still connecting.
 * Older versions require one that is fully connected. Both checks query ConnectivityManager again
 * on every isOnline call, so no result is cached.
 */
package kdev.ktebxanaidangiroshnai.util.networking

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

class InternetDetector(context: Context) {
    /**
     * Holds -1 only until init runs chooseMethod; after that it is always 0 or 1.
     */
    private var method: Int = -1
    private var con : Context? = null

    init {
        con = context
        chooseMethod()
    }

    fun isOnline(): Boolean {
        return if (method == 0) {
            isNetworkAvailable
        } else {
            isNetworkConnectedOrConnecting
        }
    }

    private fun chooseMethod() {
        // For example, SDK 21 or higher gives 1, while SDK 19 gives 0.
        method = if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            1
        } else {
            0
        }
    }

    private val isNetworkAvailable: Boolean
        get() {
            var connected = false
            val connectivityManager = (if (con != null) con!!.getSystemService(Context.CONNECTIVITY_SERVICE) else null) as ConnectivityManager
            if (connectivityManager != null) {
                val nwInfo = connectivityManager.activeNetworkInfo
                connected = (nwInfo != null) && nwInfo.isConnected
            }
            return connected
        }

    private val isNetworkConnectedOrConnecting: Boolean
        get() {
            try {
                val connectivityManager = (if (con != null) con!!.getSystemService(Context.CONNECTIVITY_SERVICE) else null) as ConnectivityManager
                if (connectivityManager != null) {
                    val networkInfo = connectivityManager.activeNetworkInfo
                    // True only when there is an active network and it is connected or connecting.
                    return !((networkInfo == null) || !networkInfo.isConnectedOrConnecting)
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

            return false
        }
}
