/*
 * Robolectric tests that start CoreService and RadarWebSocketService and connect a real
 * java-websocket client to the local radar server. Every JSON message the client receives goes
 * into a queue, and nextEvent reads it with a timeout. One test checks that a polled vehicle
 * status reaches the client as a full status message. The other calls each CAN callback, then
 * checks the client messages and CoreServiceProvider.canEventBuffer, including its limit of 500
 * entries. start must run in its order: set the status source, create the core, start radar, wait
 * for the server and then connect.
 */
package com.fenvevia.ckzs

import com.fenvevia.ckzs.TestSupport.waitFor
import com.fenvevia.ckzs.can.CanFrame
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Jobs 7 and 8: the radar WebSocket and the CAN frame callbacks. */
@RunWith(RobolectricTestRunner::class)
class RadarCanTest {

    private lateinit var core: ServiceController<CoreService>
    private lateinit var radar: ServiceController<RadarWebSocketService>
    /**
     * Filled from the client's socket thread and drained by nextEvent on the test thread.
     */
    private val messages = LinkedBlockingQueue<JSONObject>()
    private lateinit var client: WebSocketClient

    @Before
    fun start() {
        // The status source is undone in stop by clearing the ckzs.vehicle.status system property.
        TestSupport.vehicleStatus(TestSupport.STATUS)
        core = Robolectric.buildService(CoreService::class.java).create()
        radar = Robolectric.buildService(RadarWebSocketService::class.java).create().startCommand(0, 1)
        // Connecting before the server is up would fail the connectBlocking assertion below.
        waitFor("radar server") { RadarWebSocketServer.isRunning() }
        client = object : WebSocketClient(URI("ws://127.0.0.1:${RadarWebSocketServer.PORT}")) {
            override fun onOpen(handshake: ServerHandshake) {}
            override fun onMessage(message: String) { messages.add(JSONObject(message)) }
            override fun onClose(code: Int, reason: String, remote: Boolean) {}
            override fun onError(ex: Exception) {}
        }
        // connectBlocking returns false if the handshake does not finish within 5 seconds.
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS))
    }

    @After
    fun stop() {
        // The client is closed before the services are destroyed. The static buffer and status are
        // reset so the next test starts empty.
        client.closeBlocking()
        radar.destroy()
        core.destroy()
        System.clearProperty("ckzs.vehicle.status")
        CoreServiceProvider.canEventBuffer.clear()
        CoreServiceProvider.vehicleStatus = null
    }

    /**
     * Skips messages whose event differs. Passing null matches messages with no event field,
     * because optString with a null fallback yields null for a missing key.
     */
    private fun nextEvent(event: String?): JSONObject {
        while (true) {
            // Throws after 5 seconds without any message, so a missing event fails the test
            // instead of hanging.
            val message = messages.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $event message")
            if (message.optString("event", null) == event) return message
        }
    }

    @Test
    fun clientReceivesVehicleStatus() {
        waitFor("status polled") { CoreServiceProvider.vehicleStatus }
        // Status messages carry no event field; polls until one includes door, meaning a full
        // status rather than a partial one.
        val status = waitFor("full status") { nextEvent(null).takeIf { it.has("door") } }
        assertTrue(status.getBoolean("success"))
        assertEquals("[1,2,3,4,5,6,7,8]", status.getJSONArray("radar").toString())

        // Destroying the service must stop the server. A fresh radar service is started so that
        // stop still has one to destroy.
        radar.destroy()
        assertFalse(RadarWebSocketServer.isRunning())
        radar = Robolectric.buildService(RadarWebSocketService::class.java).create().startCommand(0, 1)
    }

    @Test
    fun canCallbacksBufferTheirEventsAndNotifyClients() {
        CanFrameCallback.invoke(1, 2, byteArrayOf(0x0A, -1))
        // Bytes come out as two-digit uppercase hex, with -1 shown as FF.
        assertEquals("[\"0A\",\"FF\"]", nextEvent("canFrame").getJSONArray("data").toString())
        RegisteredCanFrameCallback.invoke(3, 4, byteArrayOf(1))
        assertEquals(3, nextEvent("canFrame").getInt("area"))
        NativeFrameStartedListener.invoke(CanFrame(0x1AB, 1, byteArrayOf(7)))
        assertEquals("0x1ab", nextEvent("canNativeFrame").getString("canId"))
        CanNativeFrameCallback.invoke(5, 6, byteArrayOf())
        CanRawFrameListener().onCanFrame(7, 8, null)

        val events = CoreServiceProvider.canEventBuffer.toList()
        // Two canFrame events from the first two callbacks, two canNativeFrame events from the
        // next two, then canRawFrame, in call order.
        assertEquals(listOf("canFrame", "canFrame", "canNativeFrame", "canNativeFrame", "canRawFrame"), events.map { it.getString("event") })
        assertEquals(0, events.last().getInt("dataLen"))

        // After 600 more events the buffer holds 500 and its last entry has area 599, so the
        // oldest entries are dropped first.
        repeat(600) { CanRawFrameListener().onCanFrame(it, 0, byteArrayOf(1)) }
        assertEquals(500, CoreServiceProvider.canEventBuffer.size)
        assertEquals(599, CoreServiceProvider.canEventBuffer.last().getInt("area"))
    }
}
