/*
 * Robolectric tests of BootReceiver, KeepAliveJobService and KeepAliveService. Each test reads the
 * services that were started from the shadow application's queue, in start order. The tests check
 * which services boot and screen-on start, the reset of a maxed-out music volume, ADB
 * initialisation followed by a core start, query commands answered through logs, the job's restart
 * of radar and core, and the keep-alive service's profile detection, receiver registration and job
 * scheduling. tearDown clears the CoreServiceProvider statics that these paths set.
 */
package com.fenvevia.ckzs

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import com.fenvevia.ckzs.TestSupport.app
import com.fenvevia.ckzs.TestSupport.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/** Jobs 1-4: system ready, query command, keep-alive job and keep-alive service. */
@RunWith(RobolectricTestRunner::class)
class SystemJobsTest {

    @After
    fun tearDown() {
        CoreServiceProvider.coreContext = null
        CoreServiceProvider.vehicleStatus = null
    }

    private fun startedServices(): List<String> {
        val names = ArrayList<String>()
        // Each nextStartedService call removes one entry and the loop returns at the first null,
        // so the queue is drained and later reads see only newer starts.
        while (true) names.add(shadowOf(app).nextStartedService?.component?.className ?: return names)
    }

    @Test
    fun bootCompletedStartsServicesFixesVolumeAndInitialisesAdb() {
        CarProfile.setStreamTypeOverride(AudioManager.STREAM_MUSIC)
        val am = app.getSystemService(AudioManager::class.java)!!
        // Starts at the maximum level, so the boot path is expected to lower it to 3.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertEquals(
            listOf(RadarWebSocketService::class.java.name, KeepAliveService::class.java.name, DesktopCardService::class.java.name),
            startedServices()
        )
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // Advances the main looper by 5 seconds so that delayed boot work runs before ADB
        // authorisation is awaited.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor("adb authorised") { AdbHelper.getInstance().isAuthorized }
        // AdbReadyCallback starts the core once ADB is ready.
        waitFor("core started") { shadowOf(app).nextStartedService?.component?.className == CoreService::class.java.name }
    }

    @Test
    fun screenOnWithBothTogglesOffLeavesDesktopCardAlone() {
        // With lyric_enabled false, screen-on starts radar and keep-alive but not the desktop card
        // service.
        app.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit().putBoolean("lyric_enabled", false).commit()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(listOf(RadarWebSocketService::class.java.name, KeepAliveService::class.java.name), startedServices())
    }

    @Test
    fun queryCommandAnswersThroughTheCommandHandler() {
        // Debug logging is switched on so QueryReceiver writes its lines, and the finally block
        // switches it off again.
        L.setDebug(true)
        try {
            CoreServiceProvider.vehicleStatus = org.json.JSONObject(TestSupport.STATUS)
            BootReceiver().onReceive(app, Intent(BootReceiver.ACTION_QUERY).putExtra("command", "getVehicleStatusBar"))
            // With a status present getVehicleStatusBar succeeds, while reboot is answered with
            // result false.
            BootReceiver().onReceive(app, Intent(BootReceiver.ACTION_QUERY).putExtra("command", "reboot"))
        } finally {
            L.setDebug(false)
        }
        val logs = ShadowLog.getLogsForTag("QueryReceiver").map { it.msg }
        assertEquals(listOf("cmd=getVehicleStatusBar result=true", "cmd=reboot result=false"), logs)
    }

    @Test
    fun keepAliveJobStartsRadarAndCoreWhenNotRunning() {
        val service = Robolectric.buildService(KeepAliveJobService::class.java).create().get()
        // Takes the Unsafe singleton by reflection and allocates JobParameters without running its
        // constructor; onStartJob only needs an instance to receive.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val params = unsafe.allocateInstance(JobParameters::class.java) as JobParameters

        // false means the job reports no work left running after it returns.
        assertEquals(false, service.onStartJob(params))

        val started = startedServices()
        assertEquals(listOf(RadarWebSocketService::class.java.name, CoreService::class.java.name), started)
    }

    @Test
    fun keepAliveServiceDetectsProfileRegistersScreenOnSchedulesJobAndStartsCore() {
        File("/data/local/tmp").mkdirs()
        // The getprop dump gives outswver 34.1.5.2507, whose leading 34 is expected as the profile
        // series.
        File("/data/local/tmp/getprop.txt").writeText("apps.setting.product.outswver=34.1.5.2507\n")

        Robolectric.buildService(KeepAliveService::class.java).create()

        assertEquals(34, CarProfile.versionInfo?.series)
        // The screen-on receiver is registered at runtime and must be a BootReceiver.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) && it.broadcastReceiver is BootReceiver })
        // Exactly one job is pending after create.
        assertEquals(1, app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
        assertEquals(CoreService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
