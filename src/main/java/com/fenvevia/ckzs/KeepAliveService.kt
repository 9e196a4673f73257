/*
 * A foreground service that, when created, calls CarProfile.detect and registers a BootReceiver
 * for screen-on broadcasts for as long as it lives. It also schedules KeepAliveJobService to run
 * every 15 minutes, and starts CoreService if no core context is registered. START_STICKY asks the
 * system to recreate it after it is killed.
 */
package com.fenvevia.ckzs

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

/**
 * 前台保活服务：识别车型、监听亮屏、定时保活任务、拉起核心服务。
 */
class KeepAliveService : Service() {

    private var screenOnReceiver: BootReceiver? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(
            3,
            NotificationHelper.buildForeground(this, "keep_alive", "Keep Alive", "Keep Alive", android.R.drawable.ic_lock_idle_lock)
        )
        CarProfile.detect()
        // Only a registered receiver gets ACTION_SCREEN_ON.
        screenOnReceiver = BootReceiver().also { registerReceiver(it, IntentFilter(Intent.ACTION_SCREEN_ON)) }
        // Scheduling again with the same JOB_ID replaces the earlier job, so repeated onCreate
        // calls still leave one periodic job.
        val job = JobInfo.Builder(JOB_ID, ComponentName(this, KeepAliveJobService::class.java))
            .setPeriodic(15 * 60 * 1000L)
            .build()
        getSystemService(JobScheduler::class.java)?.schedule(job)
        if (!CoreServiceLauncher.isCoreServiceRunning()) {
            CoreServiceLauncher.startCoreServiceAsync(this)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        screenOnReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        screenOnReceiver = null
        super.onDestroy()
    }

    companion object {
        private const val JOB_ID = 1001
    }
}
