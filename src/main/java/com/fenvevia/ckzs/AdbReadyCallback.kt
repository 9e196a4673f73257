/*
 * When run, it calls CarProfile.detectAdb and then starts CoreService unless a core context is
 * already registered.
 */
package com.fenvevia.ckzs

import android.content.Context

/**
 * ADB 就绪后：经 ADB 识别车型，核心服务未运行时拉起。
 */
class AdbReadyCallback(private val context: Context) : Runnable {

    override fun run() {
        CarProfile.detectAdb()
        if (!CoreServiceLauncher.isCoreServiceRunning()) {
            CoreServiceLauncher.startCoreServiceAsync(context)
        }
    }
}
