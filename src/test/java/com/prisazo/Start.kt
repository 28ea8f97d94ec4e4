/*
 * Launches the app once through Host and lets it run for about five seconds, then records what the
 * screen shows. Each of the 50 rounds advances the main looper by 100 ms and also sleeps 100 ms,
 * so the player's own thread can make progress. Native graphics mode lets the decor view be drawn
 * into a real bitmap.
 */
package com.prisazo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit

/** Starts the app under Robolectric, its host here: `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Host().activity.get()
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
        // A pause icon on the button is taken to mean that the player is playing.
        val playing = shadowOf(activity.findViewById<ImageView>(R.id.playPauseBtn)!!.drawable).createdFromResId == R.drawable.ic_pause
        val video = activity.findViewById<View>(R.id.videoView)!!.visibility == View.VISIBLE
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        val file = File("target/screen.png")
        // The PNG goes under target, and the summary line names the file.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + (if (playing) "playing (pause button)" else "paused (play button)") +
            ", background video " + (if (video) "visible" else "hidden") + "; picture in " + file)
    }
}
