/*
 * Declares the two Retrofit endpoints, consumed as RxJava Observables: one posts AnalyticData and
 * gets an UpdateModel back.
 */
package kdev.ktebxanaidangiroshnai.data.api

import io.reactivex.Observable
import kdev.ktebxanaidangiroshnai.data.model.AnalyticData
import kdev.ktebxanaidangiroshnai.data.model.UpdateModel
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface Api {
    @POST("update.php")
    fun getData(@Body requestData: AnalyticData): Observable<UpdateModel>

    @GET
    fun viewNotification(@Url url:String): Observable<Unit>
}
