/*
 * Shows a player screen that drives AudioService and keeps a volume slider, a looping background
 * video and contact links around it. onCreate finds the views, sets the click handlers and the
 * volume slider, then binds the service or asks it to resume. The play state comes back only
 * through "BROADCAST_ACTION" broadcasts, which set isPlaying and switch the button icon and the
 * video. mBound and the lateinit mService are set together by the ServiceConnection, and mBound is
 * checked before mService is read. Receivers are registered in setListner, replaced in onCreate,
 * and released with the binding in onDestroy.
 */
package com.prisazo

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.Player
import com.google.firebase.analytics.FirebaseAnalytics
import com.prisazo.service.AudioService

class MainActivity : AppCompatActivity() {

    private var progressBar: ProgressBar? = null
    private var playPauseBtn: ImageView? = null
    private var emailBtn: TextView? = null
    private var websiteBtn: TextView? = null
    private var websiteTv: TextView? = null
    private var fbBtn: TextView? = null
    private var volumeImgLess: ImageView? = null
    private var videoView: VideoView? = null
    /**
     * Set only by updatePlayingStatus from broadcasts and cleared by stopPlayerService; the play
     * button, onPause and onResume read it.
     */
    var isPlaying = false
    /**
     * Used by getFacebookPageURL as the web fallback and inside the facewebmodal link.
     */
    var FACEBOOK_URL = "https://www.facebook.com/example.station"
    var FACEBOOK_PAGE_ID = "example.station"
    private var seekBarSound: SeekBar? = null
    private var audioManager: AudioManager? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var receiver: BroadcastReceiver? = null
    private var receiverLoader: BroadcastReceiver? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected or onDestroy; reading
     * mService while it is false and never connected throws UninitializedPropertyAccessException.
     */
    private var mBound = false
    /**
     * Reference to the service
     */
    private lateinit var mService: AudioService


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mFirebaseAnalytics?.firebaseInstanceId

        initView()
        setListner()
        setProcess()

        // In a new activity mBound is still false, so even when the service is already running,
        // startPlayback falls through to binding rather than calling resumePlayback.
        if (!isPlaying) {
            if (!isMyServiceRunning(AudioService::class.java)) {
                startPlayerService()
            } else {
                Log.d("TAG", "onCreate: startPlayback")
                startPlayback()
            }
        } else {
            pausePlayback()
        }

        val filter = IntentFilter()
        filter.addAction("BROADCAST_ACTION")
        val loaderFilter = IntentFilter()
        loaderFilter.addAction("BROADCAST_LOADER")
        // The pair that setListner registered is replaced here, so it is unregistered first.
        receiver?.let { unregisterReceiver(it) }
        receiverLoader?.let { unregisterReceiver(it) }
        // A null intent makes both arguments null, so updatePlayingStatus changes nothing; missing
        // extras default to false and 0.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("TAG", "onReceive: " + intent)
                updatePlayingStatus(intent?.getBooleanExtra("playWhenReady", false), intent?.getIntExtra("playbackState", 0))
            }
        }
        receiverLoader = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing "isLoading" extra hides the progress bar.
                progressBar?.visibility = if (intent?.getBooleanExtra("isLoading", false) == true) View.VISIBLE else View.GONE
            }
        }

        // Both receivers stay registered until onDestroy unregisters them.
        registerReceiver(receiver, filter)
        registerReceiver(receiverLoader, loaderFilter)
    }


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private val connection = object : ServiceConnection {

        // Only after this callback can startPlayback and pausePlayback reach mService.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to AudioService, cast the IBinder and get the service instance
            val binder = service as AudioService.LocalBinder
            mService = binder.get()
            mBound = true
        }

        // Runs when the service connection is lost unexpectedly; a later startPlayback then binds
        // again.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * volumeControlStream makes the hardware volume keys adjust the music stream while this screen
     * is in front, matching what the slider controls.
     */
    private fun setProcess() {
        try {
            @Suppress("DEPRECATION")
            volumeControlStream = AudioManager.STREAM_MUSIC
            audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The slider runs from 0 to the music stream maximum and starts at its current level;
            // this is set before the listener, so the starting icon is not changed here.
            seekBarSound!!.max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            seekBarSound!!.progress = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            seekBarSound!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Flag 0 changes the volume without showing the system volume panel; for
                    // example, with a maximum of 15, dragging to 0 mutes the stream and shows the
                    // no-sound icon.
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    if (progress == 0) {
                        volumeImgLess!!.setImageResource(R.drawable.ic_no_sound)
                    } else {
                        volumeImgLess!!.setImageResource(R.drawable.ic_sound_less)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        } catch (e: Exception) {
            // Any failure, such as a null view hitting !!, is only printed, and the slider is left
            // without a listener.
            e.printStackTrace()
        }

    }

    override fun onPause() {
        super.onPause()
        // The video is shown only while playing, so its resources are suspended and resumed only
        // in that case.
        if (isPlaying) {
            videoView?.suspend()
        }
    }

    override fun onResume() {
        super.onResume()
        if(isPlaying)
            videoView?.resume()
    }

    private fun setListner() {
        /**
         * email application
         */
        emailBtn!!.setOnClickListener {
            val TO = arrayOf("app@station.example")
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, TO)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Station")
            val pm = packageManager
            val matches = pm.queryIntentActivities(emailIntent, 0)
            var best: ResolveInfo? = null
            // The last match whose package ends in ".gm" or whose activity name contains "gmail"
            // wins; with no match the intent is left for the system to resolve.
            for (info in matches) if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info
            if (best != null) emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name)
            // startActivity throws ActivityNotFoundException when nothing handles ACTION_SEND.
            startActivity(emailIntent)
        }
        websiteBtn!!.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://station.example/"))
            startActivity(browserIntent)
        }
        websiteTv!!.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://station.example/"))
            startActivity(browserIntent)
        }

        /**
         * open facebook
         */
        fbBtn!!.setOnClickListener {
            val facebookIntent = Intent(Intent.ACTION_VIEW)
            // getFacebookPageURL chooses between an app deep link and the plain web URL.
            val facebookUrl = getFacebookPageURL(this@MainActivity)
            facebookIntent.data = Uri.parse(facebookUrl)
            startActivity(facebookIntent)
        }
        // The icon and video are not changed here; they follow the broadcast the service sends
        // after it pauses or resumes.
        playPauseBtn!!.setOnClickListener { view ->
            if (!isPlaying) {
                if (!isMyServiceRunning(AudioService::class.java)) {
                    startPlayerService()
                } else {
                    Log.d("TAG", "onCreate: startPlayback")
                    startPlayback()
                }
            } else {
                pausePlayback()
            }
        }

        val filter = IntentFilter()
        filter.addAction("BROADCAST_ACTION")
        val loaderFilter = IntentFilter()
        loaderFilter.addAction("BROADCAST_LOADER")
        // These two receivers are unregistered and replaced by onCreate right after this method
        // returns.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("TAG", "onReceive: " + intent)
                updatePlayingStatus(intent?.getBooleanExtra("playWhenReady", false), intent?.getIntExtra("playbackState", 0))
            }
        }
        receiverLoader = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                progressBar?.visibility = if (intent?.getBooleanExtra("isLoading", false) == true) View.VISIBLE else View.GONE
            }
        }

        registerReceiver(receiver, filter)
        registerReceiver(receiverLoader, loaderFilter)
    }

    private fun stopPlayerService() {
        val serviceIntent = Intent(this, AudioService::class.java)
        // A service that is still bound is not destroyed by stopService until it is also unbound.
        stopService(serviceIntent)
        isPlaying = false
    }

    private fun startPlayerService() {
        // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onDestroy
        // unbinds it.
        bindService(Intent(this, AudioService::class.java), connection, Context.BIND_AUTO_CREATE);
    }

    private fun startPlayback() {
        // If the service is not running or not bound yet, this binds it instead of resuming.
        if (isMyServiceRunning(AudioService::class.java) && mBound) {
            mService.resumePlayback()
        } else {
            startPlayerService()
        }
    }

    private fun pausePlayback() {
        // When the service is not running or not bound yet, pausing does nothing.
        if (isMyServiceRunning(AudioService::class.java) && mBound) {
            mService.pausePlayback()
        }
    }

    /**
     * For example, playWhenReady true with STATE_BUFFERING sets isPlaying, starts the video and
     * logs "buffering"; any other playbackState is ignored.
     */
    private fun updatePlayingStatus(playingState: Boolean?, playbackState: Int?) {
        playingState?.let {
            isPlaying = it
            updatePlayer(isPlaying)
        }

        playbackState?.let {
            when (it) {
                Player.STATE_IDLE ->
                    Log.d("TAG", "updatePlayingStatus: idle")
                Player.STATE_BUFFERING ->
                    Log.d("TAG", "updatePlayingStatus: buffering")
                Player.STATE_READY ->
                    Log.d("TAG", "updatePlayingStatus: ready")
                Player.STATE_ENDED ->
                    Log.d("TAG", "updatePlayingStatus: ended")
            }
        }
    }

    private fun updatePlayer(playing: Boolean) {
        // Every true update sets the URI again, so the video loads again from its start.
        if (playing) {
            playPauseBtn?.apply {
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause))
            }
            videoView?.visibility = View.VISIBLE

            // Restarts the video on completion, alongside the looping set once the player is
            // prepared.
            videoView?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(mp: MediaPlayer) {
                    videoView?.start()
                }
            })
            val uri = Uri.parse("android.resource://$packageName/${R.raw.city}")
            videoView!!.setOnPreparedListener {
                // Looping is set on the prepared MediaPlayer because VideoView exposes no looping
                // setting of its own.
                it.isLooping = true
            }
            videoView!!.setVideoURI(uri)
            videoView!!.requestFocus()
            videoView!!.start()
        } else {
            playPauseBtn?.apply {
                setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play))
            }
            // Paused and hidden, so onPause and onResume skip it while isPlaying is false.
            videoView?.pause()
            videoView?.visibility = View.GONE
        }
    }

    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // On newer Android versions this list covers only the caller's own services, which is
        // enough here because only AudioService is checked.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches on the fully qualified class name.
            if (serviceClass.name == service.service.className) {
                return true;
            }
        }
        return false;
    }

    private fun getFacebookPageURL(context: Context): String {
        val packageManager = context.packageManager
        return try {
            val versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode
            // An installed app at or above this version code gets the facewebmodal link wrapping
            // the web URL, and a lower version gets the page-id link.
            if (versionCode >= 3002850) { //newer versions of fb app
                "fb://facewebmodal/f?href=$FACEBOOK_URL"
            } else { //older versions of fb app
                "fb://page/$FACEBOOK_PAGE_ID"
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // Reached when the app is not installed, so the browser opens the page.
            FACEBOOK_URL //normal web url
        }
    }

    /**
     * Must run before setListner and setProcess, which dereference these views with !!; a missing
     * id throws there, and only setProcess catches it.
     */
    private fun initView() {
        emailBtn = findViewById(R.id.emailBtn);
        websiteBtn = findViewById(R.id.websiteBtn)
        websiteTv = findViewById(R.id.websiteTv)
        fbBtn = findViewById(R.id.fbBtn)
        playPauseBtn = findViewById(R.id.playPauseBtn)
        volumeImgLess = findViewById(R.id.volumeImgLess)
        videoView = findViewById(R.id.videoView)
        seekBarSound = findViewById(R.id.seekbar_sound)
        progressBar = findViewById(R.id.progressBar)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each reference is nulled so a receiver is never unregistered twice.
        receiver?.let {
            unregisterReceiver(it)
            receiver = null
        }
        receiverLoader?.let {
            unregisterReceiver(it)
            receiverLoader = null
        }
        // Unbinds only if connected; mBound is reset so the flag matches the released connection.
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
    }
}
