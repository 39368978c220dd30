/*
 * Shows one book's tracks, online or from a local folder, and acts as a remote for PlayService,
 * which it both starts and binds. handleBundle copies the intent extras into PlayerModel, which
 * then delivers the track list. startPlaying needs both the track list and the service connection,
 * and it runs from each of them, so whichever arrives second does the work. The service reports
 * back through the listener set on its model and, from onStart to onStop, through the progress
 * notifier that fills the seek bar and times. Every button forwards to the service and does
 * nothing while it is unbound.
 */
package kdev.ktebxanaidangiroshnai.act

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.adapter.OneItemAdapter
import kdev.ktebxanaidangiroshnai.data.model.DataModel
import kdev.ktebxanaidangiroshnai.interfaces.OneItemAdapterListener
import kdev.ktebxanaidangiroshnai.interfaces.PlayerControllerListener
import kdev.ktebxanaidangiroshnai.interfaces.PlayerControllerStatus
import kdev.ktebxanaidangiroshnai.interfaces.SeekBarUpdater
import kdev.ktebxanaidangiroshnai.interfaces.ServiceModelListener
import kdev.ktebxanaidangiroshnai.model.PlayerModel
import kdev.ktebxanaidangiroshnai.service.PlayService
import kdev.ktebxanaidangiroshnai.util.App
import kdev.ktebxanaidangiroshnai.util.extensions.closeAnim
import kdev.ktebxanaidangiroshnai.util.extensions.screenView
import kdev.ktebxanaidangiroshnai.util.extensions.startAnim
import kdev.ktebxanaidangiroshnai.util.helper.MediaUtil
import kdev.ktebxanaidangiroshnai.util.helper.MenuHelper
import kotlinx.android.synthetic.main.activity_player.*

/**
 * Lists a book's tracks and controls PlayService, which keeps playing after this screen closes.
 */
class PlayerActivity : BaseActivity(), ServiceModelListener, PlayerControllerListener, SeekBarUpdater {

    companion object {
        // Rewind and fast-forward step, in ms
        const val SEEK_STEP = 10000
    }

    // A ViewModel, so it keeps the intent's settings and the loaded track list across
    // configuration changes.
    private lateinit var playerModel: PlayerModel
    // Set in onServiceConnected and cleared in onServiceDisconnected; every control reaches it
    // with ?. so it is a no-op until bound.
    private var playService: PlayService? = null
    // Stays null until the model emits a non-null list; startPlaying and onDownload return early
    // until then.
    private var tracks: ArrayList<DataModel>? = null
    // Last position and duration pushed by onUpdate, in ms, used as the base for rewind,
    // fast-forward and seek-bar conversion.
    private var currentPosition = 0
    private var duration = 0

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The binder is cast to PlayService.MyBinder, so the service must run in this process.
            playService = (binder as PlayService.MyBinder).getService()
            playService?.serviceModel?.listener = this@PlayerActivity
            // Covers the case where the tracks were loaded before the connection arrived.
            startPlaying()
            // onStart may have run while playService was still null, so its attach did nothing;
            // attaching here fills that gap, and if the screen is already stopped onStart will
            // attach later.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) attachPlayerNotifier()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Only the reference is dropped; the model's listener is left as it is.
            playService = null
        }
    }

    private val adapterListener = object : OneItemAdapterListener {
        override fun onTapView(item: DataModel, position: Int) {
            // The row position is passed as the index into the list the service plays.
            playService?.selectNewTrack(position)
        }

        override fun onItemRemoved() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startAnim()
        setContentView(R.layout.activity_player)
        playerModel = ViewModelProvider(this).get(PlayerModel::class.java)
        // The direction follows the static MainActivity.isEnglishLayout flag rather than the
        // system locale.
        if (!MainActivity.isEnglishLayout)
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        // The model's fields must be filled before initView reads bookName and before the tracks
        // are observed.
        handleBundle()
        initView()
        // A null emission is ignored; each non-null list replaces the adapter and retries
        // startPlaying.
        playerModel.getTracks().observe(this, Observer { list ->
            list ?: return@Observer
            tracks = list
            main_recycler.adapter = OneItemAdapter(
                if (playerModel.isLocalFile) OneItemAdapter.TYPE_LOCAL_SOUND_SHOWER else OneItemAdapter.TYPE_SOUND_SHOWER,
                this, list, adapterListener
            )
            // Covers the case where the service connected before the tracks came.
            startPlaying()
        })
        // Starting the service before binding keeps it running after onDestroy unbinds; a service
        // that was only bound would be destroyed with its last client.
        val intent = Intent(this, PlayService::class.java)
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        screenView()
    }

    private fun handleBundle() {
        // "data_to_load" holds a folder path for local files and an int book id otherwise.
        playerModel.isLocalFile = intent.getBooleanExtra("is_local", false)
        if (playerModel.isLocalFile)
            playerModel.folderToLoad = intent.getStringExtra("data_to_load")
        else
            playerModel.bookToLoad = intent.getIntExtra("data_to_load", 0)
        playerModel.bookName = intent.getStringExtra("book_name") ?: ""
        // "order" is 1-based and defaults to the first track; startPlaying subtracts 1, so order 2
        // becomes index 1.
        playerModel.playIntentTrackIDWhenReady = intent.getIntExtra("order", 1)
        // The resume position is only applied when "config" is true; otherwise playback starts at
        // 0.
        playerModel.playFromConfiguration = intent.getBooleanExtra("config", false)
        playerModel.playFromConfigurationSeekTo = intent.getLongExtra("seek", 0)
    }

    private fun initView() {
        setSupportActionBar(toolbar)
        title_back.typeface = App.instance(applicationContext).font.getFont("nrt.ttf")
        title_back.text = playerModel.bookName
        title_back.setOnClickListener { onBackPressed() }
        main_recycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        previous.setOnClickListener { onPrevious() }
        rewind.setOnClickListener { onRewind() }
        play_pause.setOnClickListener { onPlayPause() }
        fast_forward.setOnClickListener { onFastForward() }
        next.setOnClickListener { onNext() }
        download.setOnClickListener { onDownload() }
        share.setOnClickListener { onShare() }
        // The seek is sent only when the drag ends, so moving the thumb does not issue one seek
        // per progress step.
        seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onSeekBarChanged(seekBar.progress)
            }
        })
    }

    /**
     * Runs once both the service and the tracks are there: a book the service already plays is
     * only attached to, any other starts at the requested track.
     */
    private fun startPlaying() {
        // Because this runs from both the connection and every track emission, it can run more
        // than once.
        val service = playService ?: return
        val items = tracks ?: return
        // A book the service already plays is not restarted, so reopening or rotating the screen
        // keeps the current track and position.
        if (!playerModel.isEqualBook(service.serviceModel.currentBookIdentifier)) {
            // Local folders have no book id, so bookToLoad is null and -1 is passed.
            service.setupTrackPlayer(
                playerModel.playIntentTrackIDWhenReady - 1, playerModel.bookName,
                playerModel.getBookIdentifier(), items, playerModel.bookToLoad ?: -1,
                playWhenReady = true,
                seekTo = if (playerModel.playFromConfiguration) playerModel.playFromConfigurationSeekTo else 0
            )
        }
        // Both branches end by syncing the title and the play/pause label with the service's
        // current state.
        service.serviceModel.currentPlaying?.let { onTrackChanged(it) }
        onPlayerControllerChanged(service.currentStateOfPlayer())
    }

    override fun onTrackChanged(model: DataModel) {
        track_title.text = model.title
    }

    override fun onBuffering(buffering: Boolean) {
        // The "buffering" parameter shadows the view, so the view is reached through this.
        this.buffering.visibility = if (buffering) View.VISIBLE else View.GONE
    }

    override fun onError() {
        Toast.makeText(this, getString(R.string.not_played), Toast.LENGTH_LONG).show()
    }

    override fun onPlayerControllerChanged(status: Int) {
        // Any status other than PLAYING shows the play label.
        play_pause.text = getString(if (status == PlayerControllerStatus.PLAYING) R.string.pause else R.string.play)
    }

    override fun onUpdate(currentPosition: Int, duration: Int, current: String, total: String) {
        this.currentPosition = currentPosition
        this.duration = duration
        // The bar works in percent; MediaUtil turns position and duration into that value.
        seek_bar.progress = MediaUtil.getProgressPercentage(currentPosition.toLong(), duration.toLong())
        current_time.text = current
        total_time.text = total
    }

    override fun onPrevious() {
        playService?.playerControllerAction(PlayService.PREVIOUS)
    }

    override fun onRewind() {
        // Clamped at zero: from 4000 ms, a rewind seeks to 0 instead of -6000.
        playService?.changeSeekBar(maxOf(currentPosition - SEEK_STEP, 0))
    }

    override fun onPlayPause() {
        playService?.playerControllerAction(PlayService.PLAY_PAUSE)
    }

    override fun onDownload() {
        val items = tracks ?: return
        // Nothing is downloaded unless MenuHelper reports the download manager as usable.
        if (!MenuHelper.checkManagerEnabled(this)) return
        // The whole track list of the book is passed.
        MenuHelper.download(this, playerModel.bookName, items)
    }

    override fun onShare() {
        // Uses the service's current track, not the tapped row; a null link is shared as an empty
        // string.
        val track = playService?.serviceModel?.currentPlaying ?: return
        if (playerModel.isLocalFile)
            MenuHelper.shareFile(this, track.title, track.link ?: "")
        else
            MenuHelper.share(this, track.title, track.link ?: "")
    }

    override fun onFastForward() {
        // Adds SEEK_STEP to the last reported position.
        playService?.changeSeekBar(currentPosition + SEEK_STEP)
    }

    override fun onNext() {
        playService?.playerControllerAction(PlayService.NEXT)
    }

    override fun onSeekBarChanged(progress: Int) {
        // The percent is converted back to ms with the last duration from onUpdate, which is still
        // 0 before the first update.
        playService?.changeSeekBar(MediaUtil.progressToTimer(progress, duration))
    }

    override fun attachPlayerNotifier() {
        playService?.attachPlayerNotifier(this)
    }

    override fun detachPlayerNotifier() {
        playService?.detachPlayerNotifier()
    }

    override fun onStart() {
        super.onStart()
        // Progress updates only flow while the screen is visible.
        attachPlayerNotifier()
    }

    override fun onStop() {
        // Detached before super.onStop so the service stops pushing UI updates to a hidden screen.
        detachPlayerNotifier()
        super.onStop()
    }

    override fun onDestroy() {
        // The listener is cleared only if it is still this activity, so a newer player that
        // registered itself is not cut off.
        if (playService?.serviceModel?.listener == this) playService?.serviceModel?.listener = null
        // Because the service was also started, unbinding leaves playback running.
        unbindService(connection)
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
        // The close animation runs after finish so the exit transition plays.
        closeAnim()
    }
}
