// Plain stand-in for the advertising-id service (an ad service, not rebuilt here): it has no
// advertising id to give, as on a device without that service.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {

    class Info(val id: String?)

    /**
     * Play services throws when it is not available; this stub returns an Info with a null id
     * instead.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info = Info(null)
}
