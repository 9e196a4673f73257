package com.fenvevia.ckzs

import android.graphics.Bitmap
import android.graphics.PointF
import android.view.MotionEvent
import com.fenvevia.ckzs.TestSupport.app
import com.fenvevia.ckzs.TestSupport.waitFor
import com.fenvevia.ckzs.surround.SurroundConfig
import com.fenvevia.ckzs.surround.SurroundStreamClient
import com.fenvevia.ckzs.surround.VehicleStateProvider
import com.fenvevia.ckzs.surround.YuvBitmapConverter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Jobs 24-29: surround stream and vehicle state against peers on 127.0.0.1, YUV, settings, overlay, helpers. */
@RunWith(RobolectricTestRunner::class)
class SurroundHelpersTest {

    private val loopback = InetAddress.getByName("127.0.0.1")

    /**
     * Builds a 32-byte little-endian header with length at offset 0, command at 4 and frame id at
     * 8; the remaining 20 bytes stay zero.
     */
    private fun header(length: Int, cmd: Int, frameId: Int = 0): ByteArray =
        ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(length).putInt(cmd).putInt(frameId).array()

    @Test
    fun surroundStreamHandshakesReceivesFramesAndSendsCommands() {
        // The first port scanned accepts but never answers; the scan moves on past it.
        val silent = (43760..43769).firstNotNullOf { port -> try { ServerSocket(port, 10, loopback) } catch (_: Exception) { null } }
        // The next free port in the same range becomes the working server, so the scan reaches it
        // after the silent one.
        val server = (43760..43769).firstNotNullOf { port -> try { ServerSocket(port, 10, loopback) } catch (_: Exception) { null } }
        val commands = LinkedBlockingQueue<Pair<Int, ByteArray>>()
        val registered = LinkedBlockingQueue<Socket>()
        // The first connection is registration: its header is recorded, a four-byte reply is sent,
        // and the socket is kept open for pushing frames. Each later connection carries one
        // command, whose payload length is read from offset 0.
        thread(isDaemon = true) {
            val reg = server.accept()
            val regHeader = ByteArray(32).also { DataInputStream(reg.getInputStream()).readFully(it) }
            commands.add(ByteBuffer.wrap(regHeader).order(ByteOrder.LITTLE_ENDIAN).getInt(4) to ByteArray(0))
            reg.getOutputStream().write(byteArrayOf(0x60, 0x50, 0x40, 0x30))
            registered.add(reg)
            while (true) {
                // Closing the server in the finally block makes accept throw, which ends this
                // loop.
                val conn = try { server.accept() } catch (_: Exception) { break }
                val input = DataInputStream(conn.getInputStream())
                val hdr = ByteBuffer.wrap(ByteArray(32).also { input.readFully(it) }).order(ByteOrder.LITTLE_ENDIAN)
                val payload = ByteArray(hdr.getInt(0)).also { input.readFully(it) }
                commands.add(hdr.getInt(4) to payload)
                if (hdr.getInt(4) == SurroundStreamClient.Cmd.Dump.ordinal) {
                    // Only Dump gets an answer: a header with length 2 followed by the two bytes
                    // ok.
                    conn.getOutputStream().write(header(2, 0) + "ok".toByteArray())
                }
                conn.close()
            }
        }
        val client = SurroundStreamClient.INSTANCE
        // Returns null after 5 seconds, which the `!!` turns into a test failure.
        fun nextCommand() = commands.poll(5, TimeUnit.SECONDS)!!
        try {
            val connected = LinkedBlockingQueue<Boolean>()
            // connect blocks while it scans ports, so it runs on its own thread and the test waits
            // up to 10 seconds for its result.
            thread(isDaemon = true) { connected.add(client.connect()) }
            assertEquals(true, connected.poll(10, TimeUnit.SECONDS))
            assertTrue(client.isActive)
            // Expected order is Register first, then StartYuv with a payload of four zero bytes.
            assertEquals(SurroundStreamClient.Cmd.Register.ordinal, nextCommand().first)
            val start = nextCommand()
            assertEquals(SurroundStreamClient.Cmd.StartYuv.ordinal, start.first)
            assertArrayEquals(ByteArray(4), start.second)

            val frames = LinkedBlockingQueue<Pair<Int, ByteArray>>()
            client.setListener { _, data, frameId -> frames.add(frameId to data) }
            client.startReceiving()
            // Frames are pushed over the registration socket, not over the per-command
            // connections.
            val stream = registered.poll(5, TimeUnit.SECONDS)!!.getOutputStream()
            stream.write(header(3, 0, 77) + byteArrayOf(1, 2, 3))
            val frame = frames.poll(5, TimeUnit.SECONDS)!!
            assertEquals(77, frame.first)
            assertArrayEquals(byteArrayOf(1, 2, 3), frame.second)
            // A frame longer than the 1 MiB buffer is cut, and the one after it still arrives whole.
            val big = 1024 * 1024 + 10
            // The large frame and a small one are written back to back on the same stream.
            stream.write(header(big, 0, 78) + ByteArray(big) + header(3, 0, 79) + byteArrayOf(4, 5, 6))
            // Only the id of the cut frame is checked, since its data is truncated.
            assertEquals(78, frames.poll(5, TimeUnit.SECONDS)!!.first)
            assertEquals(79 to listOf<Byte>(4, 5, 6), frames.poll(5, TimeUnit.SECONDS)!!.let { it.first to it.second.toList() })

            assertTrue(client.setSpeed(12.5f))
            val speed = nextCommand()
            assertEquals(SurroundStreamClient.Cmd.Speed.ordinal, speed.first)
            // 12.5 goes over the wire as the integer 1250, read back with the client's own
            // unpackInt32.
            assertEquals(1250, client.unpackInt32(speed.second, 0))
            assertTrue(client.requestProcessJpg("a.jpg", SurroundStreamClient.CAM_LEFT_FRONT or SurroundStreamClient.CAM_RIGHT_FRONT, "x"))
            // The payload joins name, camera mask and extra with semicolons; the two front cameras
            // together give mask 48.
            assertEquals(SurroundStreamClient.Cmd.ProcessJpg.ordinal to "a.jpg;48;x", nextCommand().let { it.first to String(it.second) })
            // sendAndWait returns the reply payload, here the ok bytes sent by the Dump branch.
            assertEquals("ok", String(client.sendAndWait(SurroundStreamClient.Cmd.Dump.ordinal, null)!!))
            assertEquals(SurroundStreamClient.Cmd.Dump.ordinal, nextCommand().first)
            // Mask 48 yields the labels of both front cameras, separated by a space.
            assertEquals("右前 左前", client.camMaskLabel(48))
        } finally {
            // After stop the client is inactive, and the later send through setBsdState reports
            // failure.
            client.stop()
            server.close()
            silent.close()
        }
        assertFalse(client.isActive)
        assertFalse(client.setBsdState(1))
    }

    @Test
    fun vehicleStateFollowsTheBroadcastAndEchoServers() {
        // Binds the first free port in the range as the broadcast server; the thread writes its
        // lines once and then leaves the socket alone.
        val broadcast = (43960..43970).firstNotNullOf { port -> try { ServerSocket(port, 10, loopback) } catch (_: Exception) { null } }
        thread(isDaemon = true) {
            val conn = broadcast.accept()
            // Well-formed lines come first, followed by Gear:x and Speed:bad; the values asserted
            // afterwards stay the ones from the good lines.
            conn.getOutputStream().write("Speed:42.5\nGear:4\nLT_ON\nRT_ON\nRT_OFF\nDeepBrake\nGear:x\nSpeed:bad\n".toByteArray())
        }
        val fields = LinkedBlockingQueue<String>()
        val listener: (String) -> Unit = { fields.add(it) }
        val state = VehicleStateProvider.INSTANCE
        state.addListener(listener)
        // A listener that removes itself while it is being called.
        state.addListener(object : (String) -> Unit { override fun invoke(field: String) = state.removeListener(this) })
        // Bound at a fixed port before start, but accept only begins later, so early connections
        // wait in the backlog.
        val echo = ServerSocket(43860, 10, loopback)
        try {
            state.start()
            // Each poll waits up to 5 seconds, and a timeout puts null in the list, which fails
            // the comparison.
            val seen = (1..7).map { fields.poll(5, TimeUnit.SECONDS) }
            assertEquals(listOf("speed", "gear", "leftTurn", "rightTurn", "rightTurn", "deepBrake", "speed"), seen)
            assertEquals(42.5f, state.speed)
            // Gear 4 from the broadcast maps to GEAR_D.
            assertEquals(VehicleStateProvider.GEAR_D, state.gear)
            assertTrue(state.leftTurn)
            assertFalse(state.rightTurn)
            assertTrue(state.deepBrake)

            thread(isDaemon = true) {
                while (true) {
                    val conn = try { echo.accept() } catch (_: Exception) { break }
                    val request = conn.getInputStream().readBytes()
                    // A request is a zero byte followed by a field name; Gear gets 3 and any other
                    // field gets 10.5.
                    val reply = if (request[0].toInt() == 0 && String(request, 1, request.size - 1) == "Gear") "3\n" else "10.5\n"
                    conn.getOutputStream().write(reply.toByteArray())
                    conn.close()
                }
            }
            // Echo replies replace the broadcast values: gear 3 maps to GEAR_N and speed becomes
            // 10.5.
            waitFor("echo values") { state.gear == VehicleStateProvider.GEAR_N && state.speed == 10.5f }
        } finally {
            state.removeListener(listener)
            broadcast.close()
            echo.close()
            state.stop()
        }
    }

    @Test
    fun yuvFramesSwapChromaAndConvertToBitmaps() {
        val converter = YuvBitmapConverter.INSTANCE
        val nv12 = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21)
        // For a 4×2 frame the first 8 bytes are luma and stay put; each chroma pair is swapped, so
        // 10,20 becomes 20,10 and 11,21 becomes 21,11.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11), converter.nv12ToNv21(nv12, 4, 2))

        // Robolectric's legacy graphics decode every JPEG to a placeholder size: only the bitmap is checked.
        assertNotNull(converter.nv12ToBitmap(ByteArray(16 * 16 * 3 / 2) { 0x80.toByte() }, 16, 16))
        // Ten bytes are too few for 16×16, so no bitmap is returned.
        assertNull(converter.nv12ToBitmap(ByteArray(10), 16, 16))
        val target = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        // Rendering into a preallocated 16×16 ARGB bitmap reports success.
        assertTrue(converter.nv21RenderTo(ByteArray(16 * 16 * 3 / 2), target))
    }

    @Test
    fun surroundSettingsMergeLoadAndSave() {
        // The file holds two keys, and X is also set in memory before load.
        val file = File.createTempFile("surround", ".json").apply { writeText("""{"BSD_RES_F":"1","X":"file"}""") }
        val config = SurroundConfig(file.path)
        config.put("X", "memory")
        // load returns 2, the number of keys read, yet X keeps its in-memory value while the
        // file's other key is added.
        assertEquals(2, config.load())
        assertEquals("memory", config.get("X"))
        assertEquals("1", config.get(SurroundConfig.RES_F))
        // The two-argument get returns the fallback for a missing key.
        assertEquals("d", config.get("none", "d"))
        config.remove("X")
        assertTrue(config.save())

        val reloaded = SurroundConfig(file.path)
        // After remove and save only one key is left in the file, and X reads as null.
        assertEquals(1, reloaded.load())
        assertNull(reloaded.get("X"))
        file.writeText("not json")
        // Text that is not JSON and a missing file both load 0 keys.
        assertEquals(0, SurroundConfig(file.path).load())
        assertEquals(0, SurroundConfig(file.path + ".none").load())
        assertEquals("左前方", SurroundConfig.Companion(null).camLabel(SurroundConfig.CAM_FE_LF))
        // A key with no label comes back unchanged.
        assertEquals(SurroundConfig.RES_F, SurroundConfig.Companion(null).camLabel(SurroundConfig.RES_F))
    }

    @Test
    fun grabbedCornerFollowsTheFingerInsideTheView() {
        val view = QuadOverlayView(app)
        // Lays out a 300×200 view, whose bounds are used for clamping below.
        view.layout(0, 0, 300, 200)
        view.setPoints(arrayOf(PointF(100f, 100f), PointF(250f, 100f)))
        fun touch(action: Int, x: Float, y: Float) = view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // A touch at (180, 20) is near neither point, so nothing is grabbed and the event is not
        // consumed.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 180f, 20f))
        // A touch at (240, 110) is close to (250, 100), which grabs the second point.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 240f, 110f))
        // Dragging to (500, -40) is clamped to (300, 0), the view's corner.
        touch(MotionEvent.ACTION_MOVE, 500f, -40f)
        touch(MotionEvent.ACTION_UP, 500f, -40f)
        // After ACTION_UP no point is held, so this move changes nothing.
        touch(MotionEvent.ACTION_MOVE, 10f, 10f)
        // Only the grabbed entry moved; every other entry stays at 100, 100.
        assertEquals(listOf(100f to 100f, 300f to 0f, 100f to 100f, 100f to 100f), view.points.map { it.x to it.y })
    }

    @Test
    fun smallHelpersOrderMapAndFilter() {
        val files = listOf(File("/x/b.mp3"), File("/a/B.mp3"), File("/c/a.mp3"))
        // Both comparators give B.mp3, a.mp3, b.mp3: uppercase sorts before lowercase.
        assertEquals(listOf("B.mp3", "a.mp3", "b.mp3"), files.sortedWith(SoundFileNameComparator1()).map { it.name })
        assertEquals(listOf("B.mp3", "a.mp3", "b.mp3"), files.sortedWith(SoundFileNameComparator2()).map { it.name })

        val regex = Regex("""\[(.*?)](.*)""")
        // The bracket content 1500 becomes the time, and the rest of the line becomes the text.
        assertEquals(LrcFetcher.LrcLine(1500, "hi"), LrcLineMapper(regex.find("[1500]hi")!!))
        // A bracket that is not numeric gives time 0 instead of failing.
        assertEquals(LrcFetcher.LrcLine(0, "x"), LrcLineMapper(regex.find("[ab]x")!!))
        assertEquals(
            listOf("ok"),
            listOf(" ", "暂无歌词", "song metadata", "by com.fenvevia.ckzs", "ok").map { LrcFetcher.LrcLine(0, it) }.filter(LrcLineFilter).map { it.text }
        )

        // Enum entries in declaration order, mapped to their keys.
        assertEquals(listOf("default", "v8", "sportscar", "diesel", "electric"), EngineSoundGenerator.EngineType.getEntries().map { (it as EngineSoundGenerator.EngineType).key })
        assertEquals(6500f to 600f, EngineSoundGenerator.EngineType.V8.maxRPM to EngineSoundGenerator.EngineType.V8.idleRPM)

        // The formatter takes Any; -1 prints as FF and 10 prints as 0A.
        assertEquals("FF", HexByteFormatter.INSTANCE.invoke((-1).toByte() as Any))
        assertEquals("0A", HexByteFormatter.INSTANCE.invoke(10.toByte()))
        val dir = kotlin.io.path.createTempDirectory("led").toFile()
        // The files hold 1, 3 and 2 bytes, so descending size order is f3, f2, f1.
        val sized = listOf(1, 3, 2).map { File(dir, "f$it").apply { writeBytes(ByteArray(it)) } }
        assertEquals(listOf("f3", "f2", "f1"), sized.sortedWith(FileSizeDescendingComparator<File>()).map { it.name })
    }
}
