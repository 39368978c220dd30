/*
 * Reads audiobooks stored on the device: each subfolder of the app's external KtebxanaiRoshnai
 * downloads folder is a book, and each file inside it is a track. Both methods build a list of
 * DataModel rows in a Single on the io scheduler and return it as an Observable, so a thrown
 * exception reaches the subscriber as onError.
 */
package kdev.ktebxanaidangiroshnai.data

import android.content.Context
import android.os.Environment
import android.util.Log
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import kdev.ktebxanaidangiroshnai.data.model.DataModel

object LocalData {
    private var indexFile = 0
    fun getLocalBookInfo(context: Context): Observable<ArrayList<DataModel>> {
        return Single.fromCallable {
            val arr = ArrayList<DataModel>()
            Log.e("folder", "starting")
            // getExternalFilesDir returns null when shared storage is unavailable, and the throw
            // turns that into an error for the subscriber.
            val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS +
                    "/KtebxanaiRoshnai") ?: throw Exception("path is null")
            Log.e("folder", folder.path)
            if (!folder.exists())
                folder.mkdir()
            // listFiles gives null for an unreadable folder, which leaves the list empty.
            folder.listFiles()?.forEach { file ->
                if(file.isDirectory){
                    arr.add(DataModel(0,file.name,file.absolutePath))
                }
            }
            arr
        }.toObservable()
            .subscribeOn(Schedulers.io())
    }

    fun getLocalTrackOf(bookFolder:String):Observable<ArrayList<DataModel>>{
        return Single.fromCallable {
            val arr = ArrayList<DataModel>()
            val folder = File(bookFolder)
            if (!folder.exists()) folder.mkdir()
            indexFile = -1
            folder.listFiles()?.forEach { file ->
                if(file.isFile){
                    // Names of the form "<number>_<title>.mp3" are ordered by their number
                    val underscore = file.name.indexOf("_")
                    // Without an underscore the file gets id 0, so it sorts ahead of files with a
                    // positive number.
                    if(underscore < 0 || underscore > file.name.length - 1){
                        arr.add(DataModel(0,file.name.replace(".mp3",""),file.absolutePath))
                    }
                    else{
                        try {
                            // For "03_Intro.mp3" this gives id 3 and title "Intro". A prefix that
                            // is not an integer, as in "a_b.mp3", falls to the catch with id 0 and
                            // title "a_b".
                            arr.add(DataModel(file.name.substring(0,underscore).toInt(),
                                file.name.substring(underscore+1,file.name.length).replace(".mp3",""),file.absolutePath))
                        }
                        catch (e:Exception){
                            arr.add(DataModel(0,file.name.replace(".mp3",""),file.absolutePath))
                        }
                    }
                }
            }
            // sortedWith is stable, so files with equal numbers keep the order listFiles gave.
            val newSortedList = arr.sortedWith(compareBy { it.id })
            arr.clear()
            // The ids are reset to 0 after sorting, so only the list order carries the track
            // position.
            newSortedList.forEach {
                arr.add(
                    DataModel(
                        0,
                        it.title,
                        it.link
                    )
                )
            }
            arr
        }.toObservable()
            .subscribeOn(Schedulers.io())
    }
}
