package kdev.ktebxanaidangiroshnai.act

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper

/**
 * Applies the stored language to every screen that extends it.
 */
open class BaseActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        // LocaleHelper.onAttach can return null; the unchanged context is then used so the screen
        // still attaches.
        super.attachBaseContext(LocaleHelper.onAttach(newBase) ?: newBase)
    }
}
