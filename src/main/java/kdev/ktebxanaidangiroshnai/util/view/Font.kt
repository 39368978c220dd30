package kdev.ktebxanaidangiroshnai.util.view

import android.content.res.AssetManager
import android.graphics.Typeface

/**
 * Loads each font from assets/fonts once and keeps it for later calls.
 */
class Font(private val assets: AssetManager) {
    private val fonts = HashMap<String, Typeface>()

    fun getFont(name: String): Typeface {
        // Keyed by file name: "nrt.ttf" is read from fonts/nrt.ttf on the first call only.
        return fonts.getOrPut(name) { Typeface.createFromAsset(assets, "fonts/$name") }
    }
}
