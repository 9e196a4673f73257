/*
 * Boots the whole app under Robolectric and prints what comes up. A boot-completed broadcast makes
 * the app request services, and startRequestedServices creates and starts them the way Android
 * would. After ADB is authorised, a second round starts the services requested in the meantime.
 * The run then polls the core until it answers and reads one message from the radar WebSocket.
 */
package com.fenvevia.ckzs

import android.app.Service
import android.content.Intent
import android.os.Looper
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Starts the app in its host, Robolectric playing Android's part: `mvn -q test -Dtest=AppStart`.
 * Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    private val app get() = TestSupport.app
    /**
     * Simple names of the services started so far; its size also gives the next start id.
     */
    private val running = ArrayList<String>()

    /** Creates and starts every service the app asked Android for, as Android would. */
    private fun startRequestedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Each nextStartedService call consumes one request, so skipping an intent that has no
            // component still moves the loop forward.
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Service>
            // Start ids count up from 1 in the order the services start.
            Robolectric.buildService(type, intent).create().startCommand(0, running.size + 1)
            running.add(type.simpleName)
            println("started: ${type.simpleName}")
        }
    }

    @Test
    fun start() {
        TestSupport.vehicleStatus(TestSupport.STATUS)
        File("/data/local/tmp").mkdirs()
        File("/data/local/tmp/getprop.txt").writeText("apps.setting.product.outswver=34.1.5.2507\n")
        // The broadcast is limited to the app's own package; idling the main looper lets its
        // receiver run before requested services are collected.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        startRequestedServices()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        TestSupport.waitFor("ADB ready") { AdbHelper.getInstance().isAuthorized }
        println("adb authorised: ${AdbHelper.getInstance().isAuthorized}, car profile: ${CarProfile.versionInfo}")
        // A short pause before collecting the services requested after authorisation.
        Thread.sleep(500)
        startRequestedServices()

        // takeIf turns a reply without success true into null, so the wait keeps polling until the
        // core answers properly.
        val status = TestSupport.waitFor("core status") {
            CoreServiceConnection.sendCommand("getVehicleStatusBar")?.takeIf { it.optBoolean("success") }
        }
        println("core on 127.0.0.1:${NativeShield.getPort()} getVehicleStatusBar -> $status")

        val messages = LinkedBlockingQueue<String>()
        // Only text messages are kept, and the first one to arrive within five seconds is printed.
        val client = object : WebSocketClient(URI("ws://127.0.0.1:${RadarWebSocketServer.PORT}")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) { messages.add(message) }
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        client.connectBlocking(5, TimeUnit.SECONDS)
        println("radar WebSocket -> ${messages.poll(5, TimeUnit.SECONDS)}")
        client.closeBlocking()
        println("services running: $running")
    }
}
