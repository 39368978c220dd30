/*
 * Opens an HTTP connection to the URL given as the first execute argument, on AsyncTask's
 * background thread. It returns a buffered response stream only for status 200. onPostExecute then
 * runs on the main thread and calls exactly one listener method, either onLoaded with the stream
 * or onError, unless the listener is null.
 */
package kdev.ktebxanaidangiroshnai.util.networking

import android.os.AsyncTask
import kdev.ktebxanaidangiroshnai.interfaces.StreamListener
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class StreamData(private val listener: StreamListener?) : AsyncTask<String, Void, InputStream?>() {

    override fun doInBackground(vararg params: String): InputStream? {
        var stream: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(params[0])
            connection = url.openConnection() as HttpURLConnection
            // Both timeouts are 120000 ms, which is two minutes.
            connection.readTimeout = 120000
            connection.connectTimeout = 120000
            // Only exactly 200 yields a stream; any other code, including other 2xx codes such as
            // 204, disconnects and returns null.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                stream = BufferedInputStream(connection.inputStream)
            } else connection.disconnect()
        } catch (ignored: Exception) {
            connection?.disconnect()
        }

        return stream
    }

    /**
     * On success, the connection is left open, so the listener receives a live stream and is the
     * one that reads it.
     */
    override fun onPostExecute(result: InputStream?) {
        if (listener != null) {
            if (result == null) {
                listener.onError()
            } else {
                listener.onLoaded(result)
            }
        }
    }
}
