/*
 * Lets the user pick the app language and toggle one stored preference. The currently stored
 * language is highlighted on start. Tapping a language waits 500 ms. If it matches the current
 * one, ignoring case, the screen just closes; otherwise the locale is saved and MainActivity is
 * restarted in a cleared task. The switch writes its state to preferences as soon as it is
 * clicked.
 */
package kdev.ktebxanaidangiroshnai.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.closeAnim
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.extensions.startAnim
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import kotlinx.android.synthetic.main.setting_view.*
import kdev.ktebxanaidangiroshnai.util.networking.Param

class SettingsActivity : BaseActivity() {

    private var currentSelectedLang: String? = null
    private val selectedColor = Color.parseColor("#59BAF0")
    private val normalColor: Int = Color.parseColor("#000000")
    private val clickListener = View.OnClickListener {
        // Any view id not listed falls back to "ku".
        val selectedLang = when (it.id) {
            R.id.english -> "en"
            R.id.kurdish -> "ku"
            R.id.kurdishLatini -> "ku-la"
            R.id.arabic -> "ar"
            else -> "ku"
        }
        Handler().postDelayed({
            // A null current language never matches, so it always leads to saving the new locale.
            if (currentSelectedLang.equals(selectedLang, true)) {
                finish()
                overridePendingTransition(R.anim.slide_in1, R.anim.slide_out1)
                return@postDelayed
            }
            LocaleHelper.setLocale(this@SettingsActivity, selectedLang)
            Intent(applicationContext, MainActivity::class.java).apply {
                // Clearing the task removes the existing activities so every screen is rebuilt
                // under the new locale.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(this)
            }
            finish()
        }, 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startAnim()
        setContentView(R.layout.setting_view)
        if (!MainActivity.isEnglishLayout)
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        initToolBar()
        initCurrentLanguage()
        initClickListener()
        screenView()
    }

    private fun initToolBar() {
        setSupportActionBar(toolbar)
        title_back.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        title_back.text = getString(R.string.back)
        title_book.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        title_book.text = getString(R.string.settings)
        title_back.setOnClickListener {
            finish()
            closeAnim()
        }

        // An unset preference shows as off.
        switch1.isChecked = Utility.getPreferences(this).getBoolean(Param.param_last_info_enabled, false)
        switch1.setOnClickListener {
            // Runs after the click has toggled the switch, so it stores the switch's new state.
            Utility.getPreferences(this).edit().putBoolean(Param.param_last_info_enabled, switch1.isChecked).apply()
        }
    }

    private fun initCurrentLanguage() {
        currentSelectedLang = LocaleHelper.getLanguage(this)
        currentSelectedLang?.let {
            // A stored language outside these four leaves no option highlighted.
            when (it) {
                "en" -> english.setTextColor(selectedColor)
                "ku" -> kurdish.setTextColor(selectedColor)
                "ku-la" -> kurdishLatini.setTextColor(selectedColor)
                "ar" -> arabic.setTextColor(selectedColor)
            }
        }
    }

    private fun initClickListener() {
        english.setOnClickListener(clickListener)
        arabic.setOnClickListener(clickListener)
        kurdish.setOnClickListener(clickListener)
        kurdishLatini.setOnClickListener(clickListener)
    }

    override fun onBackPressed() {
        closeAnim()
        super.onBackPressed()
    }
}
