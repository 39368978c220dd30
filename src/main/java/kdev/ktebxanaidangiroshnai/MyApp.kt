/*
 * Application subclass that keeps itself in a static field and sets up Singleton, JsonParser and
 * App once at process start; get() throws until onCreate has assigned instance, while unsafeGet()
 * returns null instead.
 */
package kdev.ktebxanaidangiroshnai

import androidx.multidex.MultiDexApplication
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.helper.Singleton
import kdev.ktebxanaidangiroshnai.util.networking.JsonParser

class MyApp : MultiDexApplication() {



    override fun onCreate() {
        super.onCreate()
        instance = this
        Singleton.init(this)
        JsonParser.getInstance()
        App.instance(applicationContext)
    }

    companion object {
        private var instance: MyApp? = null

        @JvmStatic
        fun get(): MyApp {
            return instance!!
        }


        @JvmStatic
        fun unsafeGet(): MyApp? {
            return instance
        }
    }
}
