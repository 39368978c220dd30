/*
 * Shows an about screen with styled text, a tap-to-toggle audio clip and two views that open the
 * phone dialer with a fixed number. The playback state lives in mediaPlayer and isPlaying. The
 * click listener reads that state to choose between playSound and destroyMedia. The completion
 * callback, onPause and onDestroyView all go through destroyMedia, so the player is stopped and
 * released when the clip ends or the screen goes away.
 */
package kdev.ktebxanaidangiroshnai.fragment

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.App
import kotlinx.android.synthetic.main.about_view.*

class AboutFrg : Fragment() {

    // Non-null only from a successful playSound until the next destroyMedia, which releases it and
    // clears it.
    var mediaPlayer: MediaPlayer? = null

    var isPlaying: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.about_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        txt.typeface = App.instance().font.getFont("afarin.ttf")

        txt.setOnClickListener(onClickListener)
        playAudio.setOnClickListener(onClickListener)

        korek.typeface = App.instance().font.getFont("bold.ttf")
        zain.typeface = App.instance().font.getFont("bold.ttf")

        korek.setOnClickListener { call("07500000001") }
        zain.setOnClickListener { call("07800000002") }

    }

    // ACTION_DIAL only fills in the dialer and does not place the call. Any exception, such as no
    // app handling the intent, is swallowed without feedback.
    private fun call(tel: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$tel")
            startActivity(intent)
        } catch (ex: Exception) {
        }

    }

    // Toggles playback; also stops when the background player service is active
    private val onClickListener = View.OnClickListener {
        // While PlayService.isActivePlayer is true, a tap never starts the clip and only runs
        // destroyMedia on this fragment's player.
        if ((isPlaying) || (PlayService.isActivePlayer)) {
            destroyMedia()
        } else {
            playSound()
        }
    }

    private fun playSound() {
        try {
            // MediaPlayer.create returns a player that is already prepared, so start can follow
            // without a prepare step.
            mediaPlayer = MediaPlayer.create(context, R.raw.darbara)
            // Releasing on completion means the next tap finds isPlaying false and builds a new
            // player instead of reusing a finished one.
            mediaPlayer?.setOnCompletionListener { destroyMedia() }
            mediaPlayer?.start()
            isPlaying = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onPause() {
        destroyMedia()
        super.onPause()
    }

    override fun onDestroyView() {
        destroyMedia()
        super.onDestroyView()
    }

    private fun destroyMedia() {
        try {
            // The flag is cleared before stop and release, so even if either one throws, the next
            // tap starts playback again.
            isPlaying = false
            mediaPlayer?.apply {
                stop()
                release()
            }

            // Clearing the reference makes a second call, such as onPause followed by
            // onDestroyView, a no-op.
            mediaPlayer = null

        } catch (ex: Exception) {
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): AboutFrg {
            return AboutFrg()
        }
    }
}
