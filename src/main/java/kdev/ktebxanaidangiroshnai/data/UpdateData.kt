/*
 * Runs one sync round with the server: local sync state and play counts are gathered into an
 * AnalyticData, sent through Api.getData, and the reply is written to the database. updateData
 * chains these steps with flatMap, so the request starts only after the local read finishes, and
 * the write starts only after the reply arrives. The Observable emits false for an unsuccessful
 * reply, emits true after the write commits, and fails with an error when any step throws.
 */
package kdev.ktebxanaidangiroshnai.data

import android.annotation.SuppressLint
import android.os.Build
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import kdev.ktebxanaidangiroshnai.MyApp
import kdev.ktebxanaidangiroshnai.data.api.Api
import kdev.ktebxanaidangiroshnai.data.model.AnalyticData
import kdev.ktebxanaidangiroshnai.data.model.PlayedItem
import kdev.ktebxanaidangiroshnai.data.model.UpdateModel
import kdev.ktebxanaidangiroshnai.data.update.Updater
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.DeviceId
import kdev.ktebxanaidangiroshnai.util.extensions.createService
import kdev.ktebxanaidangiroshnai.util.helper.Singleton
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import android.util.Log
import kdev.ktebxanaidangiroshnai.util.networking.Param

object UpdateData {

    fun updateData() : Observable<Boolean> {
        // A new Api service is created from the shared Retrofit instance on every call.
        val api = Singleton.retrofit.createService(Api::class.java)
            return getAnalyticData().flatMap { analytic ->
                    api.getData(analytic).flatMap { serviceResponse ->
                        saveDataToDatabase(serviceResponse)
                    }
            }
    }

    private fun getAnalyticData(): Observable<AnalyticData> {
        return Single.fromCallable {
            val context = MyApp.get()
            val counter = Utility.counterOpeningApp(context)
            val deviceId = DeviceId.get(context)
            var lastAudioUpdateTime = 0
            var lastCategoryUpdateTime = 0
            // Only the settings row with id 1 is read, and when it is absent both update times
            // stay 0.
            val cursor = App.instance(context).db
                .rawQuery("SELECT last_update_time, last_cat_update_time FROM settings WHERE id = 1", null)
            if (cursor.count > 0){
                cursor.moveToNext()
                lastAudioUpdateTime = cursor.getInt(0)
                lastCategoryUpdateTime = cursor.getInt(1)
            }
            cursor.close()
            var lastAudioBookId = 0
            val cursorAudio = App.instance(context).db
                .rawQuery("SELECT MAX(id) AS id FROM audio_books" , null)
            if (cursorAudio.count > 0){
                cursorAudio.moveToNext()
                lastAudioBookId = cursorAudio.getInt(0)
            }
            cursorAudio.close()
            var lastTrackId = 0
            val cursorTrack = App.instance(context).db
                .rawQuery("SELECT MAX(id) AS id FROM tracks" , null)
            if (cursorTrack.count > 0){
                cursorTrack.moveToNext()
                lastTrackId = cursorTrack.getInt(0)
            }
            cursorTrack.close()
            var lastPdfBookId = 0
            val cursorPdf = App.instance(context).db
                .rawQuery("SELECT MAX(id) AS id FROM pdf_books" , null)
            if (cursorPdf.count > 0){
                cursorPdf.moveToNext()
                lastPdfBookId = cursorPdf.getInt(0)
            }
            cursorPdf.close()
            val analytics = ArrayList<PlayedItem>()
            // Every analytics row is read, giving one PlayedItem per row with its data_id and
            // times values.
            App.instance(context).db.rawQuery("SELECT data_id, times FROM analytics", null).apply { 
                while (this.moveToNext()){
                    analytics.add(PlayedItem(this.getInt(0),this.getInt(1)))
                }
                close()
            }
            AnalyticData(analytics,counter,deviceId,
                lastAudioUpdateTime,
                lastCategoryUpdateTime,
                lastAudioBookId,
                lastTrackId,
                lastPdfBookId,type = 1,
                manufacture = Build.MANUFACTURER +"_"+ Build.PRODUCT + "_" + Build.DISPLAY,
                version = Build.VERSION.RELEASE.toString(),
                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionCode)
        }.toObservable()
            .subscribeOn(Schedulers.io())
    }

    /**
     * Applies a server reply inside one database transaction and records the update in
     * preferences. The returned Observable emits true only after the Completable finishes without
     * error.
     */
    @SuppressLint("CheckResult")
    private fun saveDataToDatabase(model: UpdateModel): Observable<Boolean> {
        // An unsuccessful reply emits false at once and leaves the database untouched.
        if(!model.isSuccess)return Observable.just(false)
            return Completable.fromAction {
                // One transaction holds every step, so a step that throws leaves none of the
                // response applied.
                val db = App.db(true).getDb()
                db.beginTransaction()
                try {
                    val editor = Utility.getPreferences(MyApp.get()).edit()
                        Updater.updateSettings(db = db, model = model.settingsModel)

                        // Any list that is null in the reply is skipped, and the remaining steps
                        // run in this fixed order inside the transaction.
                        model.category?.let {
                            Updater.insertCategory(db = db,model = it)
                        }
                        model.updatedAudioBooks?.let {
                            Updater.updateAudioBooks(db = db,model = it)
                        }
                       model.updatedPdfBooks?.let {
                            Updater.updatePdfBook(db = db,model = it)
                        }
                        model.updatedTracks?.let {
                            Updater.updateTrackData(db = db,model = it)
                        }
                        editor.putBoolean(Param.param_updated,true).apply()
                        // New rows (action 1) count as inserted; SplashActivity shows this number.
                        editor.putInt(Param.param_inserted, listOfNotNull(model.updatedAudioBooks, model.updatedPdfBooks,
                            model.updatedTracks).sumOf { items -> items.count { it.action == 1 } }).apply()
                        val date = Calendar.getInstance()
                        // Stored in whole seconds since the epoch, not in milliseconds.
                        editor.putLong(Param.param_last_update, date.timeInMillis/1000).apply()
                        // The app-opening counter goes back to 0 after its value was sent in this
                        // round's AnalyticData.
                        editor.putInt(Param.param_counter,0).apply()
                    // Runs last, after every update step, inside the same transaction.
                    Updater.deleteAnalytic(db = db)
                    // Without this mark, endTransaction rolls back every change made since
                    // beginTransaction.
                    db.setTransactionSuccessful()
                }
                catch (e:Exception){
                    Log.e("error", e.localizedMessage)
                    // Passed on, so the caller hears of the failure instead of a success.
                    throw e
                }
                finally {
                    // Runs on success and on failure: it commits when the transaction was marked
                    // successful and rolls back otherwise.
                    db.endTransaction()
                }
            }.subscribeOn(Schedulers.io()).andThen(Observable.just(true))
    }
}
