/*
 * Starts CoreService, and reports it as running when CoreServiceProvider holds a core context. A
 * failed startService is caught and handed to L.e instead of being thrown.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.content.Intent

object CoreServiceLauncher {

    private const val TAG = "CoreLauncher"

    fun isCoreServiceRunning(): Boolean = CoreServiceProvider.coreContext != null

    fun startCoreServiceAsync(ctx: Context) {
        try {
            ctx.startService(Intent(ctx, CoreService::class.java))
        } catch (e: Exception) {
            L.e(TAG, "startCoreServiceAsync fail: ${e.message}")
        }
    }
}
