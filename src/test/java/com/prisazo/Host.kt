package com.prisazo

import android.app.ActivityManager
import android.app.ActivityManager.RunningServiceInfo
import android.content.ComponentName
import android.os.Looper
import com.prisazo.service.AudioService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The host's part, as Android plays it: launches the launcher activity that the manifest names and,
 * when it binds AudioService, creates the service, hands its binder back and lists it as running.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val service: ServiceController<AudioService> = Robolectric.buildService(AudioService::class.java)
    val activity: ActivityController<MainActivity>

    init {
        val name = ComponentName(app, AudioService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
        activity = Robolectric.buildActivity(launcher, launch).setup()
        if (shadowOf(app).boundServiceConnections.isNotEmpty()) {
            service.create()
            val info = RunningServiceInfo().apply { service = name }
            shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(info))
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
