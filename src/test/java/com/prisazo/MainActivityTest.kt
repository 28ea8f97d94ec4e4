/*
 * Drives MainActivity and AudioService together through Host, then checks what the screen shows
 * and which intents the buttons start. The player calls back from its own thread, and that work
 * reaches the main looper only later, so launch() keeps idling until the player logs that loading
 * began. Tests read private state with the reflective field helper, push player states to the
 * screen through the service's pause and resume, and tap views. Each tap idles the looper so that
 * posted work runs before the started activity is read.
 */
package com.prisazo

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

/**
 * Reflection finds only fields declared directly on the receiver's own class, so an inherited
 * field throws NoSuchFieldException. The cast to T is unchecked, so a wrong type fails at the
 * caller, where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).run { isAccessible = true; get(this@field) as T }

/** Launches the app, then waits until the service's player has reported that it started loading. */
fun launch() = Host().apply {
    // At most 500 rounds with 10 ms sleeps give the player about five seconds. If the log line
    // never comes, the loop just ends and the Host is still returned, so the later assertions fail
    // instead. return@apply leaves only the apply lambda, so a Host is returned either way.
    repeat(500) {
        idle()
        if (ShadowLog.getLogsForTag("TAG").any { it.msg == "isLoading: true" }) return@apply
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val h = launch()
    private val activity = h.activity.get()
    /**
     * This is a getter, not a stored value, so each use reads the service's exoPlayer field as it
     * is at that moment.
     */
    private val player get() = h.service.get().field<SimpleExoPlayer>("exoPlayer")

    private fun <V : View> view(id: Int) = activity.findViewById<V>(id)!!
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    /**
     * Robolectric's nextStartedActivity removes the oldest recorded start from its queue. A tap
     * thus consumes its own intent, and it returns null when the click started nothing.
     */
    private fun tap(id: Int): Intent? {
        view<View>(id).performClick()
        h.idle()
        return shadowOf(activity).nextStartedActivity
    }

    /** Pauses, then resumes the player from the service, so that the screen shows it playing. */
    private fun play() {
        h.service.get().pausePlayback()
        h.service.get().resumePlayback()
        h.idle()
    }

    @Test
    fun launchBindsTheServiceThatPlaysTheStation() {
        assertEquals(1, shadowOf(h.app).boundServiceConnections.size)
        // Host registered the binder of this very service instance, so the activity can hold this
        // object only if it got it through the binding.
        assertSame(h.service.get(), activity.field("mService"))
        assertEquals(Uri.parse("https://audio-stream.example/station"), player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(player.playWhenReady)
        // launch() returns as soon as loading begins, so the player is expected to be still
        // buffering here.
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        // Recreated while the service runs, the activity binds it again.
        h.activity.recreate()
        h.idle()
        // After recreate, get() returns the new activity, which must hold the same running
        // service.
        assertSame(h.service.get(), h.activity.get().field("mService"))
    }

    @Test
    fun playerStateShowsOnScreen() {
        h.service.get().pausePlayback()
        h.idle()
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn))
        assertEquals(View.GONE, view<View>(R.id.videoView).visibility)
        assertTrue(ShadowLog.getLogsForTag("TAG").any { it.msg == "updatePlayingStatus: buffering" })
        h.service.get().resumePlayback()
        h.idle()
        assertEquals(R.drawable.ic_pause, icon(R.id.playPauseBtn))
        assertEquals(View.VISIBLE, view<View>(R.id.videoView).visibility)
        // The background video is a raw resource, addressed by the android.resource scheme, the
        // package name and the resource id.
        assertEquals("android.resource://com.prisazo/${R.raw.city}", shadowOf(view<View>(R.id.videoView) as VideoView).videoURIString)
    }

    @Test
    fun intentWithoutExtrasShowsPaused() {
        play()
        // A broadcast with no playWhenReady extra must be read as paused, even right after play().
        h.app.sendBroadcast(Intent("BROADCAST_ACTION"))
        h.idle()
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn))
        assertEquals(View.GONE, view<View>(R.id.videoView).visibility)
    }

    @Test
    fun playPauseButtonPausesAndResumesThroughTheService() {
        play()
        tap(R.id.playPauseBtn)
        assertEquals(false, player.playWhenReady)
        assertEquals(R.drawable.ic_play, icon(R.id.playPauseBtn))
        tap(R.id.playPauseBtn)
        assertEquals(true, player.playWhenReady)
        assertEquals(R.drawable.ic_pause, icon(R.id.playPauseBtn))
        // A pause tap that comes before a new activity's binding leaves the player as it is.
        val fresh = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // The receiver is called directly rather than through sendBroadcast, so the fresh
        // activity, which was created but never bound, thinks the player is playing while it has
        // no service.
        fresh.field<BroadcastReceiver>("receiver").onReceive(fresh, Intent("BROADCAST_ACTION").putExtra("playWhenReady", true))
        fresh.findViewById<View>(R.id.playPauseBtn)!!.performClick()
        assertEquals(true, player.playWhenReady)
    }

    @Test
    fun playButtonBindsTheServiceWhenItIsNotRunning() {
        // An empty list of running services makes the activity see the service as stopped. The
        // play tap then binds again, which takes the count from the launch's one connection to
        // two.
        shadowOf(h.app.getSystemService(ActivityManager::class.java)).setServices(emptyList())
        tap(R.id.playPauseBtn)
        assertEquals(2, shadowOf(h.app).boundServiceConnections.size)
    }

    @Test
    fun progressBarFollowsLoading() {
        // The callback is called directly instead of waiting for the player, so both states can be
        // checked in turn.
        h.service.get().onLoadingChanged(true)
        h.idle()
        assertEquals(View.VISIBLE, view<View>(R.id.progressBar).visibility)
        h.service.get().onLoadingChanged(false)
        h.idle()
        assertEquals(View.GONE, view<View>(R.id.progressBar).visibility)
    }

    @Test
    fun seekBarSetsTheMusicVolumeAndItsIcon() {
        val audio = h.app.getSystemService(AudioManager::class.java)!!
        val bar = view<SeekBar>(R.id.seekbar_sound)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.max)
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), bar.progress)
        // SeekBar still calls its listener for progress set from code, only with fromUser false. A
        // value of 3 is expected on the music stream with the quieter icon, and 0 with the muted
        // one.
        bar.progress = 3
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_sound_less, icon(R.id.volumeImgLess))
        bar.progress = 0
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(R.drawable.ic_no_sound, icon(R.id.volumeImgLess))
    }

    /**
     * Each entry is written as package/class and is registered as an activity that handles a
     * text/plain ACTION_SEND intent.
     */
    private fun installMailApps(vararg apps: String) = apps.forEach {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = it.substringBefore('/'); name = it.substringAfter('/') } }
        shadowOf(h.app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), info)
    }

    @Test
    fun emailSendsToTheStation() {
        val intent = tap(R.id.emailBtn)!!
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("app@station.example"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Example Station", intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // With no matching app registered, the intent names no component, so the system chooses.
        assertNull(intent.component)
    }

    @Test
    fun emailPrefersGmailAmongSeveralMatches() {
        installMailApps("com.google.android.gm/com.google.android.gm.Compose", "org.mail/org.mail.Send")
        // Of two matches, the one in the com.google.android.gm package is picked. After that
        // package is removed and another app is added, the two remaining matches give an intent
        // with no component.
        assertEquals("com.google.android.gm.Compose", tap(R.id.emailBtn)!!.component!!.className)
        installMailApps("org.other/org.other.Write")
        shadowOf(h.app.packageManager).removeResolveInfosForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), "com.google.android.gm")
        assertNull(tap(R.id.emailBtn)!!.component)
    }

    @Test
    fun websiteButtonsOpenTheSite() {
        for (id in listOf(R.id.websiteBtn, R.id.websiteTv)) {
            val intent = tap(id)!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse("http://station.example/"), intent.data)
        }
    }

    @Test
    fun facebookOpensTheWebPageWithoutTheApp() {
        // With no package installed under the app's name, the button opens the https page.
        assertEquals(Uri.parse("https://www.facebook.com/example.station"), tap(R.id.fbBtn)!!.data)
    }

    @Test
    fun facebookAppLinkDependsOnItsVersion() {
        val fb = PackageInfo().apply { packageName = "com.facebook.katana" }
        @Suppress("DEPRECATION")
        fb.versionCode = 3002849
        shadowOf(h.app.packageManager).installPackage(fb)
        assertEquals("fb://page/example.station", tap(R.id.fbBtn)!!.dataString)
        @Suppress("DEPRECATION")
        fb.versionCode = 3002850
        shadowOf(h.app.packageManager).installPackage(fb)
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/example.station", tap(R.id.fbBtn)!!.dataString)
    }

    @Test
    fun lifecycleSuspendsVideoAndReleasesOnDestroy() {
        play()
        val video = shadowOf(view<View>(R.id.videoView) as VideoView)
        h.activity.pause()
        assertEquals(ShadowVideoView.SUSPEND, video.currentVideoState)
        h.activity.resume()
        assertEquals(ShadowVideoView.RESUME, video.currentVideoState)
        h.activity.pause().stop().destroy()
        // After destroy, neither broadcast action may still have a receiver, and no service
        // connection may remain.
        assertTrue(listOf("BROADCAST_ACTION", "BROADCAST_LOADER").all { shadowOf(h.app).getReceiversForIntent(Intent(it)).isEmpty() })
        assertTrue(shadowOf(h.app).boundServiceConnections.isEmpty())
        // The playback thread is read while the player still exists. The join then waits up to
        // five seconds and expects the thread to have ended once the service is destroyed.
        val thread = player.playbackLooper.thread
        h.service.destroy()
        thread.join(5000)
        assertTrue(!thread.isAlive)
    }
}
