/*
 * Plays one fixed network audio stream in the background with ExoPlayer, shows a media
 * notification for it and broadcasts player events. onCreate builds the player first and the
 * notification manager second, because the manager and the service's own listener are both
 * attached to that player. Loading and state changes then go out as broadcasts with the actions
 * BROADCAST_LOADER and BROADCAST_ACTION. Bound clients reach the instance through LocalBinder and
 * can only toggle playWhenReady. onDestroy detaches the notification before it releases the
 * player.
 */
package com.prisazo.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.prisazo.R

class AudioService : Service(), Player.EventListener {


    private var playerNotificationManager: PlayerNotificationManager? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var serviceRemoved = false


    /**
     * Lets clients in the same process call the service's methods on the instance that get
     * returns.
     */
    inner class LocalBinder : Binder() {
        fun get(): AudioService = this@AudioService
    }


    /**
     * One binder is made per service instance and handed to every client that binds.
     */
    var mBinder: IBinder = LocalBinder()

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {
        super.onTracksChanged(trackGroups, trackSelections)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        super.onLoadingChanged(isLoading)
        Log.d("TAG", "isLoading: $isLoading")
        val intent = Intent()
        intent.action = "BROADCAST_LOADER"
        intent.putExtra("isLoading", isLoading)
        sendBroadcast(intent)
    }

    /**
     * Each change sends both values as extras, and playbackState holds ExoPlayer's Player.STATE_*
     * integer, so receivers must read it against those constants.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        Log.d("TAG", "onPlayerStateChanged: $playWhenReady  $playbackState")
        val intent = Intent()
        intent.action = "BROADCAST_ACTION"
        intent.putExtra("playWhenReady", playWhenReady)
        intent.putExtra("playbackState", playbackState)

        sendBroadcast(intent)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)
        Log.d("TAG", "onPlayerStateChanged: $isPlaying")
    }

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    override fun onCreate() {
        super.onCreate()
        // startPlayer must run first: createNotification uses safe calls on exoPlayer, so with a
        // null player the notification would get no player and no listener would be added.
        if (exoPlayer == null) {
            startPlayer()
            createNotification()
        }
    }

    private fun createNotification() {
        // Channel id "AudioPlayer" and notification id 1012 are fixed, so repeated posts replace
        // the same notification.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
            this,
            "AudioPlayer",
            R.string.channelName,
            R.string.description,
            1012,
            object : PlayerNotificationManager.MediaDescriptionAdapter {
                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: PlayerNotificationManager.BitmapCallback
                ): Bitmap? {
                    // Decodes the icon synchronously on every call, so the BitmapCallback is never
                    // needed.
                    return BitmapFactory.decodeResource(resources, R.drawable.app_icon)
                }

                // With null, tapping the notification opens nothing.
                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    return null
                }

                override fun getCurrentContentText(player: Player): String {
                    return "Player"
                }

                override fun getCurrentContentTitle(player: Player): String {
                    return "Radio5"
                }
            },
            object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    super.onNotificationPosted(notificationId, notification, ongoing)
                    // An ongoing notification makes the service foreground, and a non-ongoing one,
                    // such as while paused, leaves foreground with false so the notification stays
                    // visible.
                    if (!ongoing) {
                        stopForeground(false);
                    } else {
                        startForeground(notificationId, notification);
                    }
                }

                override fun onNotificationCancelled(
                    notificationId: Int,
                    dismissedByUser: Boolean
                ) {
                    super.onNotificationCancelled(notificationId, dismissedByUser)
                    // Only a user swipe stops the service, and stopping it leads to onDestroy,
                    // which releases the player.
                    if (dismissedByUser) {
                        stopSelf()
                    }
                }
            }
        )

        playerNotificationManager?.setPlayer(exoPlayer)

        exoPlayer?.addListener(this)
    }

    private fun stopService(release: Boolean) {
        // stopSelf is called before the release, and with release false the player is left for
        // onDestroy to free.
        stopSelf()
        if (release) {
            exoPlayer?.release()
        }
    }

    private fun startPlayer() {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, "AudioStreamer")
        )
        val audioSource: MediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse("https://audio-stream.example/station"))
        exoPlayer = SimpleExoPlayer.Builder(this).build()
        // playWhenReady is true, so playback starts as soon as enough data is buffered, with no
        // client call.
        exoPlayer?.prepare(audioSource)
        exoPlayer?.playWhenReady = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The intent is ignored. After the system kills the service it recreates it, and onCreate
        // then builds a new player that starts playing again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // The manager is detached first so that it no longer uses a player that has been released.
        playerNotificationManager?.setPlayer(null)
        exoPlayer?.release()
    }

    fun resumePlayback() {
        // Resuming makes the notification ongoing again, which through onNotificationPosted brings
        // the service back to the foreground.
        exoPlayer?.playWhenReady = true
    }

    fun pausePlayback() {
        exoPlayer?.playWhenReady = false
    }

}
