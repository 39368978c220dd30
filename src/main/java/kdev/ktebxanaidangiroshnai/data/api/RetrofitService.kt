/*
 * Builds one shared Retrofit instance and hands it out on every call. It is set up with RxJava2
 * call adapters, a Gson converter that writes underscore field names, and an OkHttp client with a
 * disk response cache. The Application argument is only used, on the first call, to find the cache
 * directory.
 */
package kdev.ktebxanaidangiroshnai.data.api

import android.app.Application
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kdev.ktebxanaidangiroshnai.util.AppExecutors
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitService {

     private const val serviceApi = "http://api-host.example/app/api/roshnai_v2/"
    /**
     * Stays null until the first provideRetrofit call, then is reused for every later call.
     */
    private var retrofit: Retrofit?=null
    private val appExecutors: AppExecutors = AppExecutors()

    private fun provideHttpCache(application: Application): Cache {
        // 10 * 1024 * 1024 = 10,485,760 bytes is the cache's size limit. Because 1024.toLong() is
        // Long, the whole product is Long.
        return Cache(application.cacheDir, 10 * 1024 * 1024.toLong())
    }

    private fun provideGSON(): Gson {
        val builder = GsonBuilder()
        // Turns a property such as lastUpdateTime into last_update_time, unless @SerializedName
        // names it explicitly.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        return builder.create()
    }

    private fun provideHttpClient(cache: Cache): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        builder.cache(cache)
        return builder.build()
    }

    fun provideRetrofit(application: Application): Retrofit {
        // Later calls skip this block, so they ignore their application argument and return the
        // first instance.
        if (retrofit==null) {
            retrofit = Retrofit.Builder().baseUrl(serviceApi)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(appExecutors.networkIO())
                .addConverterFactory(GsonConverterFactory.create(provideGSON()))
                .client(provideHttpClient(provideHttpCache(application)))
                .build()
        }
        return retrofit!!
    }
}
