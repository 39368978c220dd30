/*
 * Opens this app's store listing when launched with the "updateAppNotification" extra. It tries
 * the market: scheme first and falls back to the Play Store web page if nothing handles that
 * scheme. A null intent sends the user to MainActivity instead. Without the extra, the update_app
 * layout simply stays on screen.
 */
package kdev.ktebxanaidangiroshnai.act

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import kdev.ktebxanaidangiroshnai.R

class UpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.update_app)
        if (intent == null) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
            return
        }
        if (intent.hasExtra("updateAppNotification")) {
            val appPackageName = packageName // getPackageName() from Context or Activity object
            try {
                val storeIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$appPackageName")
                )
                // NEW_TASK runs the store in its own task, separate from this one.
                storeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(storeIntent)
                finish()
            } catch (anfe: ActivityNotFoundException) {
                Log.e("ee", anfe.toString())
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=kdev.ktebxanaidangiroshnai")
                )
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(webIntent)
                finish()
            }
        }
    }
}
