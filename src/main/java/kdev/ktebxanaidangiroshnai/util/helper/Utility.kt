/*
 * Keeps small app helpers built on one cached private SharedPreferences file. They cover an
 * app-open counter, an analytics call for opened notifications, and the reopening of the
 * last-played book. That record is resumed in PlayerActivity only when it is enabled, well formed
 * and no player is active. sendNotificationOpened depends on Singleton.init having run.
 */
package kdev.ktebxanaidangiroshnai.util.helper

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.PlayerActivity
import kdev.ktebxanaidangiroshnai.data.LibraryData
import kdev.ktebxanaidangiroshnai.data.api.Api
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.extensions.createService
import kdev.ktebxanaidangiroshnai.util.networking.Param

object Utility {
    private var pref: SharedPreferences? = null
    private const val shared_pref = "roshnai_pref"

    /**
     * Cached on the first call, so later calls reuse the first instance whatever context they
     * pass.
     */
    fun getPreferences(context: Context): SharedPreferences {
        if (pref==null) pref = context.getSharedPreferences(shared_pref, Context.MODE_PRIVATE)
        return pref!!
    }


    /**
     * With onlyRead set, returns the stored count unchanged. Otherwise it stores and returns the
     * count plus one: a stored 4 becomes 5. The write uses apply, so it completes asynchronously.
     */
    fun counterOpeningApp(context: Context, onlyRead: Boolean = false): Int {
        val count_opening = getPreferences(context).getInt(Param.param_counter, 0)
        if (onlyRead) return count_opening
        getPreferences(context).edit().putInt(Param.param_counter,(count_opening + 1)).apply()
        return (count_opening + 1)
    }

    /**
     * Nothing is sent until the Observable is subscribed; the request runs on the io scheduler and
     * results arrive on the main thread.
     */
    fun sendNotificationOpened(notificationID: String): Observable<Unit> {
        return Singleton.retrofit.createService(Api::class.java)
            .viewNotification("http://audiobooks.example/app/api/v2/analytic_noti.php?note_id=${notificationID}&type=1")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun setupLastPlayedInfo(mainActivity: MainActivity){
        if(PlayService.isActivePlayer) return

        // The last-played record must hold exactly 8 "|"-separated fields; any other count returns
        // without action.
        val data = getPreferences(mainActivity).getString(Param.param_last_info,"")?.split("|") ?: emptyList()
        if(data.size!=8) return

        if(!getPreferences(mainActivity).getBoolean(Param.param_last_info_enabled,false)) return
        val isLocal = data[0] == "true"
        val order: Int
        val seek: Long

        try {
            // A field that fails to parse ends the method silently.
            order = data[6].toInt()
            seek = data[7].toLong()
        }catch (e:Exception){
            return
        }

        if(isLocal){
            val last_pos = try {
                data[3].toInt()
            }catch (e:Exception){
                return
            }

            // For example, "/a/b/c.mp3" gives the folder "/a/b"; a path with no slash ends the
            // method.
            val lastSlash = data[5].lastIndexOf("/")

            if(lastSlash == -1) return
            val localData = data[5].substring(0, lastSlash)

            val intent = Intent(mainActivity, PlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("is_local",true)
            intent.putExtra("data_to_load", localData)
            intent.putExtra("book_name", data[1])
            // The stored position is passed plus one, so position 0 is sent as order 1.
            intent.putExtra("order", last_pos+1)
            intent.putExtra("config", true)
            intent.putExtra("seek", seek)
            mainActivity.startActivity(intent)
        }else {
            val intent = Intent(mainActivity, PlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The stored order selects the book. Its first and third entries must be Int and its
            // second a String, or these casts throw.
            val book = LibraryData.getBookInfoInternal(order)
            intent.putExtra("data_to_load", book[0] as Int)
            intent.putExtra("book_name", book[1] as String)
            intent.putExtra("order", book[2] as Int)
            intent.putExtra("config", true)
            intent.putExtra("seek", seek)
            mainActivity.startActivity(intent)
        }
    }
}
