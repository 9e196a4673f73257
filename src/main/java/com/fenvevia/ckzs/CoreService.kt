/*
 * Runs while started as an Android service. It listens on a loopback port for one-line JSON
 * requests and answers each on its own thread through CoreCommandHandler. It also polls vehicle
 * status every 500 ms, stores it in CoreServiceProvider and passes it to the lock and card-trigger
 * checks. Setting coreContext in onCreate and clearing it in onDestroy is what CoreServiceLauncher
 * reads as running. Clearing the running flag stops both loops, and closing the server socket
 * unblocks accept.
 */
package com.fenvevia.ckzs

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.fenvevia.ckzs.vehicle.VehicleStatusDevice
import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * 核心服务：127.0.0.1 上的单行 JSON 命令服务器，每 500ms 轮询车身数据并交给锁车/卡片触发处理。
 */
class CoreService : Service() {

    /**
     * Volatile because onDestroy clears it on the main thread while the server and poll threads
     * read it.
     */
    @Volatile
    private var running = false
    private var serverSocket: ServerSocket? = null
    private var pollThread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        CoreServiceProvider.coreContext = applicationContext
        running = true
        try {
            val ss = ServerSocket(NativeShield.getPort(), 50, InetAddress.getByName("127.0.0.1"))
            serverSocket = ss
            thread(isDaemon = true, name = "CoreServer") {
                while (running) {
                    // accept throws once onDestroy closes the socket, which ends the accept loop.
                    val socket = try { ss.accept() } catch (_: Exception) { break }
                    // A connection accepted while the service stops is not answered.
                    if (!running) { socket.close(); break }
                    thread(isDaemon = true, name = "CoreConn") { serve(socket) }
                }
            }
        } catch (e: Exception) {
            CoreServiceProvider.fileLog("CoreService listen fail: ${e.message}")
        }
        pollThread = thread(isDaemon = true, name = "CorePoll") {
            while (running) {
                try {
                    // A null read skips the update, so the last stored status stays until a new
                    // one arrives.
                    val status = VehicleStatusDevice.read()
                    if (status != null) {
                        CoreServiceProvider.vehicleStatus = status
                        CoreLockEventHandler.INSTANCE.checkLockEvent(status)
                        CoreLockEventHandler.INSTANCE.checkCardTriggers(status)
                    }
                    Thread.sleep(500)
                } catch (_: InterruptedException) {
                    break
                } catch (e: Exception) {
                    CoreServiceProvider.fileLog("CoreService poll fail: ${e.message}")
                }
            }
        }
        // Runs on the shared single-thread executor, so onCreate does not wait for it.
        executor.execute { CoreLockEventHandler.INSTANCE.ensureSoundFilesViaShell() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /** One request line in, one response line out, then the connection closes. */
    private fun serve(socket: Socket) {
        try {
            socket.use {
                val line = it.getInputStream().bufferedReader(Charsets.UTF_8).readLine() ?: return
                // A line that is not JSON becomes an empty request, whose blank command falls into
                // the unknown-command branch.
                val req = try { JSONObject(line) } catch (_: Exception) { JSONObject() }
                val resp = JSONObject()
                CoreCommandHandler.handleCommand(req.optString("command"), resp, req)
                it.getOutputStream().write((resp.toString() + "\n").toByteArray(Charsets.UTF_8))
                it.getOutputStream().flush()
            }
        } catch (e: Exception) {
            CoreServiceProvider.fileLog("CoreService serve fail: ${e.message}")
        }
    }

    override fun onDestroy() {
        running = false
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        pollThread?.interrupt()
        pollThread = null
        CoreServiceProvider.coreContext = null
        super.onDestroy()
    }

    companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
