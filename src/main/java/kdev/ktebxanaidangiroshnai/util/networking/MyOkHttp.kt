/*
 * Sends one JSON body by HTTP POST to a fixed URL and reports the outcome to an OnRequestListener.
 * The expected order is: construct, optionally set the body with setJsonString, then call
 * sendData. sendData first checks connectivity with InternetDetector and stops there when offline.
 * Otherwise it enqueues an OkHttp call whose callback turns each outcome into a state, plus the
 * body text on success.
 */
package kdev.ktebxanaidangiroshnai.util.networking

import android.app.Activity
import android.content.Context
import kdev.ktebxanaidangiroshnai.interfaces.OnRequestListener
import kdev.ktebxanaidangiroshnai.interfaces.OnRequestListener.STATE
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

class MyOkHttp {

    private var okHttpClient: OkHttpClient
    /**
     * Defaults to "{}", so calling sendData without setJsonString posts an empty JSON object.
     */
    private var json: String = "{}"
    private val url: String
    private var listener: OnRequestListener
    private var context: Context

    /**
     * 180000 ms is three minutes, applied separately to connecting, writing and reading.
     */
    constructor(activity: Activity, url: String, listener: OnRequestListener) {
        this.url = url
        this.listener = listener
        this.context = activity
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(180000, TimeUnit.MILLISECONDS)
            .writeTimeout(180000, TimeUnit.MILLISECONDS)
            .readTimeout(180000, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Matches the Activity constructor except that any Context is accepted.
     */
    constructor(context: Context, url: String, listener: OnRequestListener) {
        this.context = context
        this.url = url
        this.listener = listener
        okHttpClient = OkHttpClient.Builder()
            .connectTimeout(180000, TimeUnit.MILLISECONDS)
            .writeTimeout(180000, TimeUnit.MILLISECONDS)
            .readTimeout(180000, TimeUnit.MILLISECONDS)
            .build()
    }

    fun <T> setJsonString(json: String): MyOkHttp {
        this.json = json
        return this
    }

    fun sendData() {
        if (!InternetDetector(context).isOnline()) {
            // The offline state is delivered at once on the calling thread, and no request is
            // made.
            flushListener(STATE.NoINTERNET)
            return
        } else {
            val jsonType = MediaType.parse("application/json; charset=utf-8")
            val body = RequestBody.create(jsonType, json)
            val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
            // enqueue returns immediately, and OkHttp calls these callbacks on its own background
            // thread, so listener methods must not touch views directly.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Reached on connection failure, timeout or cancellation; all of these are
                    // reported as the same Error state.
                    flushListener(STATE.Error)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Success needs a 2xx status and a body that can be read; every other case
                    // ends in STATE.Error.
                    if (response.isSuccessful) {
                        if (response.body() != null) {
                            var data: String? = null
                            try {
                                // string() reads the whole body into memory; a read failure is
                                // swallowed and leaves data null, which leads to Error below.
                                data = response.body()?.string()
                            } catch (ignored: Exception) {

                            }
                            if (data != null) {
                                // Finished is sent before onResult, so the listener sees the state
                                // change before it receives the data.
                                flushListener(STATE.Finished)
                                flushData(data)
                            } else flushListener(STATE.Error)
                        } else {
                            flushListener(STATE.Error)
                        }
                    } else {
                        response.close()
                        flushListener(STATE.Error)
                    }
                }
            })
        }
    }

    private fun flushData(data: String) {
        listener.onResult(data)
    }

    private fun flushListener(state: STATE) {
        listener.onStateListener(state)
    }
}
