/*
 * Keeps the chosen app language code in the default shared preferences and applies it to contexts
 * and resources. onAttach reads the saved code, falling back to the device language, saves it
 * again and returns a context whose configuration uses the mapped Locale. setApplicationLanguage
 * instead changes the existing resource configurations of both the activity and the application.
 * getLocale turns the app's codes into Locale objects, and the layout checks read either the
 * stored code or a MainActivity flag.
 */
package kdev.ktebxanaidangiroshnai.util.helper

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import java.util.Locale

import kdev.ktebxanaidangiroshnai.act.MainActivity

object LocaleHelper {

    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    const val defaultLanguage = "ar"

    fun onAttach(context: Context): Context? {
        // The device language is used only when nothing is saved, so a fresh install on an English
        // device gets en, not ar.
        val lang = getPersistedData(context, Locale.getDefault().language)
        return setLocale(context, lang ?: defaultLanguage)
    }

    fun setApplicationLanguage(activity: Activity, applicationContext: Context) {
        val resources: Resources = activity.resources
        val configuration = resources.configuration
        val language = getLanguage(activity)
        val locale = getLocale(language)
        configuration.setLocale(locale)
        // Arabic gives right-to-left; every other code, including the Kurdish ones mapped to
        // English locales, gives left-to-right.
        configuration.setLayoutDirection(locale)

        val applicationContextResources = applicationContext.resources
        val appContextConf = applicationContextResources.configuration
        appContextConf.setLocale(locale)

        // Below KitKat the configurations are changed in place but never pushed through
        // updateConfiguration.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                activity.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
                applicationContextResources.updateConfiguration(appContextConf, applicationContextResources.displayMetrics)
            }
        }
    }

    fun getLanguage(context: Context): String {
        return getPersistedData(context, Locale.getDefault().language) ?: defaultLanguage

    }

    fun setLocale(context: Context, language: String?): Context {
        // Every call, onAttach included, rewrites the saved choice before the resources are
        // updated; the language must be non-null for the !! below.
        persist(context, language)
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) updateResources(context, language!!)
        else updateResourcesLegacy(context, language!!)
    }

    private fun getPersistedData(context: Context, defaultLanguage: String): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage)
    }

    @SuppressLint("ApplySharedPref")
    private fun persist(context: Context, language: String?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        editor.putString(SELECTED_LANGUAGE, language)
        // commit writes synchronously, so the value is stored before the new context is built.
        editor.commit()
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private fun updateResources(context: Context, language: String): Context {
        val locale = getLocale(language)
        // This changes the process-wide default, so after choosing ku the default becomes en-CA
        // and a later getLanguage fallback reads en.
        Locale.setDefault(locale)
        val res = context.resources
        val configuration = res.configuration
        // The configuration is copied, so the original resources stay unchanged, and callers must
        // use the returned context.
        val newConfig = Configuration(configuration)
        newConfig.setLocale(locale)
        newConfig.setLayoutDirection(locale)
        return  context.createConfigurationContext(newConfig)

    }

    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy(context: Context, language: String): Context {
        val locale = getLocale(language)
        Locale.setDefault(locale)
        val res = context.resources
        val configuration = res.configuration
        // The legacy path changes the shared Resources configuration in place and returns the same
        // context.
        configuration.locale = locale
        configuration.setLayoutDirection(locale)
        res.updateConfiguration(configuration, res.displayMetrics)

        return context
    }

    fun getLocale(language: String): Locale {
        // The Kurdish codes map to English locales with GB or CA regions, so Android resource
        // lookup goes through en-rGB or en-rCA before plain en; unknown codes fall back to en-US.
        val locale = when (language) {
            "en" -> Locale("en", "US")
            "ku-la" -> Locale("en", "GB")
            "ku" -> Locale("en", "CA")
            "ar" -> Locale("ar")
            else -> Locale("en", "US")
        }
        return locale
    }

    fun getLocalResource(context: Context, language: String): Resources {
        // As a side effect, this also saves language as the persisted choice.
        return setLocale(context, language).resources
    }

    // check if layout is english
    fun isEnglishLayout(context: Context): Boolean {
        val lng: String = getLanguage(context) ?: "en"

        // Only en and ku-la count as English layout; ar, ku and any other stored code do not.
        return lng == "en" || lng == "ku-la"
    }

    // get title column
    fun  getColumnTitle(): String {
        // This reads the MainActivity flag, not preferences, so it follows whatever that flag was
        // last set to.
        return if (MainActivity.isEnglishLayout) "title" else "title_ku"
    }

}
