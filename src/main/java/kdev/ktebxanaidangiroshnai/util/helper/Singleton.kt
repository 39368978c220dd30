/*
 * Holds one Retrofit instance for the process; init, given the Application, must run before any
 * read of retrofit, or lateinit throws.
 */
package kdev.ktebxanaidangiroshnai.util.helper

import android.annotation.SuppressLint
import android.app.Application
import kdev.ktebxanaidangiroshnai.data.api.RetrofitService
import retrofit2.Retrofit

@SuppressLint("StaticFieldLeak")
object Singleton{

    @SuppressLint("StaticFieldLeak")
    lateinit var retrofit: Retrofit

    fun init(application: Application){
        retrofit = RetrofitService.provideRetrofit(application)
    }

}
