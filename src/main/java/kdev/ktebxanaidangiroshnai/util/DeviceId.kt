/*
 * Returns an id for this device by reusing the advertising id cached under "adv_id" in the app
 * preferences, or by fetching and caching it. A time-based id is returned when there is no
 * context, and that id is not cached; when the advertising id is null, the time-based id is
 * cached.
 */
package kdev.ktebxanaidangiroshnai.util

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kdev.ktebxanaidangiroshnai.util.helper.Utility

object DeviceId {
    fun get(context: Context?) : String {
        val fallbackId = "android_${System.currentTimeMillis()}"
        if (context == null) return fallbackId

        val prefs: SharedPreferences = Utility.getPreferences(context)
        var deviceId: String? = prefs.getString("adv_id", null)

        if (deviceId == null) {
            // The advertising id lookup blocks, and Play services rejects it on the main thread.
            val idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            deviceId = idInfo.id ?: fallbackId
            prefs.edit().putString("adv_id", deviceId).apply()
        }

        return deviceId
    }
}
