/*
 * Shows the splash screen, plays a short sound once and then opens MainActivity after the
 * app-update request reports back. SplashModel's broadcaster emits once updateApp finishes. The
 * observer shows an inserted-articles toast when the result is true, then posts runner. The delay
 * depends on whether the sound is still playing. The MediaPlayer is created in onResume and
 * released in onPause or on completion, so the delay check only sees a live player while the sound
 * is actually running.
 */
package kdev.ktebxanaidangiroshnai.act

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.model.SplashModel
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.helper.Utility
import kdev.ktebxanaidangiroshnai.util.networking.Param

class SplashActivity : BaseActivity() {

    /**
     * Starts MainActivity and finishes the splash, so Back from MainActivity does not return here.
     */
    private var runner = object : Runnable {
        override fun run() {
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Posts runner; its pending call is removed when the splash is destroyed first.
     */
    private val handler = Handler()

    /**
     * Stays null unless the sound is playing; destroyMedia resets it to null so the delay check
     * reads false.
     */
    private var mp: MediaPlayer? = null
    /**
     * Set after the first playSound, so returning from a pause does not replay the sound.
     */
    private var isFirstTimePlayed: Boolean = false
    private var timeStart: Long = 0

    private lateinit var splashModel: SplashModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        this.timeStart = System.currentTimeMillis()
        initViewModelAndUpdate()

        screenView()
    }

    /**
     * init viewModel
     */
    private fun initViewModelAndUpdate() {
        splashModel = ViewModelProvider(this).get(SplashModel::class.java)

        splashModel.getMessageBroadcaster()
            .observe(this, object : Observer<Boolean?> {
                override fun onChanged(result: Boolean?) {
                    var timeDelay: Long = 0
                    // The value is force-unwrapped, so the broadcaster must emit a non-null
                    // Boolean or this throws.
                    if(result!!) {

                        updateNotify()
                    }
                    // Example: if the sound is still playing, navigation waits 4000 ms; if it
                    // finished or never started, the wait is 0 ms.
                    if(mp != null && mp!!.isPlaying){
                        timeDelay = 4000
                    }

                    // While PlayService runs, the delay is ignored and navigation is immediate.
                    if(!PlayService.isServiceRunning)
                        handler.postDelayed(runner, timeDelay)
                    else
                        handler.postDelayed(runner, 0)
                }

            })

        //request and get updateList
        splashModel.updateApp()

    }

    /**
     * display inserted article notify
     * only after update
     */
    private fun updateNotify() {
        // Nothing is shown when the inserted count is zero or missing.
        val insertedNum = Utility.getPreferences(this)
            .getInt(Param.param_inserted, 0)
        if (insertedNum > 0)
            Toast.makeText(this, "$insertedNum ${getString(R.string.inserted_article)}", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Skipped while PlayService is running, so the splash sound does not overlap that
        // service's playback.
        if(!PlayService.isServiceRunning && !isFirstTimePlayed)
            playSound()
    }

    // for play sound
    private fun playSound() {
        try {

            mp = MediaPlayer.create(this, R.raw.splash_sound)
            // Releasing on completion nulls mp, so a late broadcaster result does not wait the
            // extra 4000 ms.
            mp?.setOnCompletionListener(object: MediaPlayer.OnCompletionListener{
                override fun onCompletion(player: MediaPlayer?) {
                    destroyMedia()
                }
            })

            if(mp != null)
                mp!!.start()

            isFirstTimePlayed = true

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(runner)
        super.onDestroy()
    }

    override fun onPause() {
        // Stops and frees the player when the screen loses focus; because isFirstTimePlayed is
        // already true, onResume will not restart it.
        destroyMedia()
        super.onPause()
    }

    /**
     * Any exception from stop or release is swallowed, and mp is then left as it was.
     */
    private fun destroyMedia(){
        try {
            mp?.stop()
            mp?.release()
            mp = null
        } catch (e: Exception) {

        }
    }


}
