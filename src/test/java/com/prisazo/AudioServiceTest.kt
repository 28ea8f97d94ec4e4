/*
 * Checks the notification that AudioService posts after a launch and how pausing changes the
 * service's foreground state, all under Robolectric. JUnit builds a new instance for each test, so
 * the field initializers run launch() again every time. Each test therefore starts with its own
 * Host, its own shadow of the service and its own notification manager. The shadow reports what
 * the service did through its foreground and stop calls.
 */
package com.prisazo

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    private val h = launch()
    private val service = shadowOf(h.service.get())
    private val notifications = h.app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun notificationShowsTheStationAndKeepsTheServiceInFront() {
        val notification = shadowOf(notifications).getNotification(1012)!!
        assertEquals("AudioPlayer", notification.channelId)
        assertEquals(h.app.getString(R.string.channelName), notifications.getNotificationChannel("AudioPlayer").name)
        assertEquals(h.app.getString(R.string.description), notifications.getNotificationChannel("AudioPlayer").description)
        assertEquals("Radio5", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Player", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.getLargeIcon())
        assertEquals(1012, service.lastForegroundNotificationId)
        assertFalse(service.isForegroundStopped)
    }

    @Test
    fun pausedNotificationLeavesTheForegroundAndItsSwipeStopsTheService() {
        h.service.get().pausePlayback()
        h.idle()
        assertTrue(service.isForegroundStopped)
        assertFalse(service.notificationShouldRemoved)
        assertFalse(service.isStoppedBySelf)
        // Sending the delete PendingIntent is what a swipe of the notification delivers. The
        // service must not have stopped itself after the pause alone, only after this intent.
        shadowOf(notifications).getNotification(1012)!!.deleteIntent.send()
        h.idle()
        assertTrue(service.isStoppedBySelf)
    }
}
