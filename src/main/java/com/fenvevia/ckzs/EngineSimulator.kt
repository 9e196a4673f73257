/*
 * Plays a synthetic engine sound by looping layered WAV clips whose volume and pitch follow an RPM
 * value driven by throttle input. ensureSoundsInstalled fills a cache directory from app assets or
 * a located APK, and loadConfig reads config.json into EngineLayer entries. start then loads each
 * layer's clips into PcmBuffers on a background thread and opens an AudioTrack. While running, a
 * main-looper runnable eases rpm toward targetRPM every 16 ms, and a daemon mix thread keeps
 * calling mixPcm and writing the result to the track. stop clears the running flags, releases the
 * track and amp, and drops the PCM data, so the next start reloads every clip.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * AudioTrack-based engine sound simulator.
 * Mixes layered engine sound clips driven by RPM/throttle, optionally through ExteriorAmpController.acquireAmp().
 */
class EngineSimulator(private val context: Context) {

    companion object {
        private const val TAG = "EngineSim"
        private const val SAMPLE_RATE = 44100
        private const val CHANNELS = 2
        /**
         * Frames per mix pass: 2048 stereo frames give a 4096-short mix buffer and an 8192-byte
         * track buffer (2048 frames × 2 channels × 2 bytes).
         */
        private const val BUFFER_FRAMES = 2048
        private const val CONFIG_FILE = "config.json"
        /**
         * Starting sound directory; start or ensureSoundsInstalled replace it with the cache
         * directory once that holds config.json.
         */
        private const val ENGINE_SOUNDS_DIR = "/sdcard/ckzs_sounds/engine"
    }

    /** "Outside play" toggle, initially read from prefs. When true, uses ExteriorAmpController amp path. */
    @Volatile var outsidePlayEnabled = context.getSharedPreferences("engine_prefs", Context.MODE_PRIVATE)
        .getBoolean("outside_play", true)

    /**
     * One config layer. start fills onPcm and offPcm, onPos and offPos keep each clip's frame
     * position between mix passes so playback continues across buffers, and currentVolume,
     * currentPitch and isOnLoad hold the last values from mixPcm for getLayerInfo.
     */
    data class EngineLayer(
        val name: String, val onClip: String, val offClip: String?,
        val volCurve: List<FloatArray>, val pitchCurve: List<FloatArray>,
        var onPcm: PcmBuffer? = null, var offPcm: PcmBuffer? = null,
        var onPos: Int = 0, var offPos: Int = 0,
        var currentVolume: Float = 0f, var currentPitch: Float = 1f,
        var isOnLoad: Boolean = true
    )

    /**
     * samples are stereo-interleaved (a mono clip is widened on load). frameCount is the clip's
     * samples divided by the channel count from the fmt chunk.
     */
    data class PcmBuffer(val samples: ShortArray, val frameCount: Int)

    // State
    @Volatile var isRunning = false
        private set
    /**
     * currentRPM is the smoothed value and targetRPM the goal set by setThrottle or start; rpm
     * below is the published copy that mixPcm reads.
     */
    private var currentRPM = 0f
    private var targetRPM = 0f
    private val rpmSmoothHandler = Handler(Looper.getMainLooper())
    /**
     * Each tick moves currentRPM 12% of the remaining gap and reposts itself after 16 ms until
     * isRunning is false. Example with maxRPM 7000: idle is 560, and throttle 0.5 sets the target
     * to 3780; the first tick adds 0.12 × 3220 = 386.4, giving 946.4, and later steps shrink as
     * the gap closes.
     */
    private val rpmSmoothRunnable = object : Runnable {
        override fun run() {
            if (!isRunning) return
            val diff = targetRPM - currentRPM
            currentRPM += diff * 0.12f
            rpm = currentRPM
            rpmSmoothHandler.postDelayed(this, 16)
        }
    }
    /**
     * Range 0..1. Values above 0.02 select on-load clips in mixPcm; lower values select off-load
     * clips where a layer has one.
     */
    @Volatile var throttle = 0f
        private set
    /**
     * Set by loadConfig or the engineType setter; mixPcm divides rpm by it to get the 0..1 curve
     * position.
     */
    var maxRPM = 7000f
        private set
    private var pitchMultiplier = 1f
    /**
     * Multiplies every layer's curve value before the clamp to 1, so a value of 2 lifts any curve
     * point of 0.5 or more to full scale.
     */
    private var masterVolume = 2.0f
    private var aggressivenessMaster = 0.3f
    private var enableAggressiveness = true
    private val layers = mutableListOf<EngineLayer>()
    /**
     * Once true, start skips config loading, and the parsed layers are kept across stop and start.
     */
    private var configLoaded = false
    private var crackleEnabled = false
    private var crackleClips = emptyList<String>()
    private var crackleMasterVolume = 0.08f
    private var soundsDir = File(ENGINE_SOUNDS_DIR)

    // AudioTrack — created on the init thread in start()
    private var audioTrack: AudioTrack? = null
    private var mixThread: Thread? = null
    @Volatile private var mixRunning = false

    @Volatile var rpm: Float = 0f
        private set

    // ---- SOUND EXTRACTION ----
    /** Extract engine sounds from assets/engine_sounds/ into cache dir on disk. */
    private fun extractFromAssets(dir: File): Boolean {
        // Copies every file listed under the engine_sounds asset folder into dir, overwriting
        // existing files. An empty or missing listing returns false, and any exception ends the
        // copy and returns false, possibly after some files were already written.
        try {
            val files = context.assets.list("engine_sounds")
            if (files.isNullOrEmpty()) return false
            Log.i(TAG, "extracting engine sounds from assets: ${files.size} files")
            var count = 0
            for (f in files) {
                context.assets.open("engine_sounds/$f").use { input ->
                    FileOutputStream(File(dir, f)).use { output ->
                        input.copyTo(output)
                    }
                }
                count++
            }
            Log.i(TAG, "assets extraction done: $count files")
            return count > 0
        } catch (e: Exception) {
            Log.e(TAG, "extractFromAssets failed: ${e.message}")
            return false
        }
    }

    /** Extract engine sounds from soundwave APK on device (fallback). */
    private fun extractFromExternalApk(dir: File): Boolean {
        // Declared outside try so the catch can close the archive when reading fails partway
        // through.
        var zip: java.util.zip.ZipFile? = null
        try {
            val apkPath = findSoundwaveApk() ?: return false
            Log.i(TAG, "extracting engine sounds from $apkPath")
            zip = java.util.zip.ZipFile(apkPath)
            // Only entries under this prefix are copied, and the prefix is stripped to form the
            // file name inside dir.
            val prefix = "assets/LocalAssets/engine_sounds/i4_german_1/"
            var count = 0
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (!entry.name.startsWith(prefix) || entry.isDirectory) continue
                val fileName = entry.name.substring(prefix.length)
                val outFile = File(dir, fileName)
                // Canonical paths resolve segments such as ../, so names that land outside dir are
                // skipped; the separator suffix also rejects a name that resolves to dir itself.
                if (!outFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    Log.w(TAG, "skipping entry outside target dir: ${entry.name}")
                    continue
                }
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(outFile).use { output ->
                        input.copyTo(output)
                    }
                }
                count++
            }
            zip.close()
            Log.i(TAG, "external APK extraction done: $count files")
            return count > 0
        } catch (e: Exception) {
            Log.e(TAG, "extractFromExternalApk failed: ${e.message}")
            try { zip?.close() } catch (_: Exception) {}
            return false
        }
    }

    /**
     * Two passes. The first scans the listed directories in order for a file whose name contains
     * the pattern, ends in .apk and exceeds 100000 bytes, and returns the first match. The second
     * checks the fixed paths with the same size floor. Directories that throw while being listed
     * are skipped, and the method returns null when nothing matches.
     */
    private fun findSoundwaveApk(): String? {
        val searchDirs = listOf(
            "/data/local/tmp/", "/sdcard/ckzs_sounds/", "/sdcard/", "/sdcard/Download/",
            "/storage/emulated/0/ckzs_sounds/", "/storage/emulated/0/", "/storage/emulated/0/Download/"
        )
        for (dir in searchDirs) {
            try {
                val d = File(dir)
                if (!d.exists()) continue
                d.listFiles()?.forEach { f ->
                    if (f.name.contains("soundwave") && f.name.endsWith(".apk") && f.length() > 100000) {
                        return f.absolutePath
                    }
                }
            } catch (_: Exception) {}
        }
        val paths = listOf(
            "/data/local/tmp/soundwave.apk",
            "/data/local/tmp/soundwaveV1.0.23_normal_reinforced.apk",
            "/sdcard/ckzs_sounds/soundwaveV1.0.23_normal_reinforced.apk",
            "/sdcard/soundwaveV1.0.23_normal_reinforced.apk"
        )
        for (p in paths) {
            val f = File(p)
            if (f.exists() && f.length() > 100000) return p
        }
        return null
    }

    /**
     * Reuses a non-empty config.json already in the cache directory, then tries asset extraction,
     * then APK extraction. soundsDir is pointed at the cache only when one of these succeeds, so
     * loadConfig after a false result still reads the previous directory.
     */
    fun ensureSoundsInstalled(): Boolean {
        val cacheDir = File(context.cacheDir, "engine_sounds")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        if (File(cacheDir, CONFIG_FILE).exists() && File(cacheDir, CONFIG_FILE).length() > 0) {
            soundsDir = cacheDir
            Log.i(TAG, "engine sounds already installed at $soundsDir")
            return true
        }
        if (extractFromAssets(cacheDir)) {
            soundsDir = cacheDir; return true
        }
        if (extractFromExternalApk(cacheDir)) {
            soundsDir = cacheDir; return true
        }
        Log.e(TAG, "no sound pack available from assets or external APK")
        return false
    }

    // ---- LAYER INFO ----
    fun getLayerInfo(): List<String> {
        // Shows the values mixPcm last stored; for example currentVolume 0.456 prints as vol=45%.
        // Before the first mix pass each layer shows its defaults: volume 0, pitch 1.00x and ON.
        return layers.map { layer ->
            val vol = (layer.currentVolume * 100).toInt()
            val p = "%.2f".format(layer.currentPitch)
            val ld = if (layer.isOnLoad) "ON" else "OFF"
            "${layer.name}: vol=$vol% pitch=${p}x $ld"
        }
    }

    // ---- CONFIG PARSING ----

    private fun interpolateCurve(curve: List<FloatArray>, r: Float): Float {
        // Piecewise-linear lookup of column 1 against column 0, holding the end values outside the
        // range; the scan expects points in ascending order of column 0. Example with points
        // (0,0), (0.5,1), (1,0.2): r=0.25 gives t=0.5 and 0.5; r=0.75 gives 1 + 0.5 × (0.2 − 1) =
        // 0.6. Columns 2 and 3 from parseCurve are not read.
        if (curve.isEmpty()) return 0f
        if (curve.size == 1) return curve[0][1]
        val c0 = curve.first(); val c1 = curve.last()
        if (r <= c0[0]) return c0[1]; if (r >= c1[0]) return c1[1]
        for (i in 0 until curve.size - 1) {
            val pt = curve[i]; val nx = curve[i + 1]
            if (r >= pt[0] && r <= nx[0]) {
                // Two points with the same position give t=0, which avoids dividing by zero and
                // returns the first point's value.
                val t = if (nx[0] != pt[0]) (r - pt[0]) / (nx[0] - pt[0]) else 0f
                return pt[1] + t * (nx[1] - pt[1])
            }
        }
        return curve.last()[1]
    }

    private fun loadWavAsPcm(path: String): PcmBuffer? {
        try {
            val file = File(path)
            if (!file.exists()) { Log.w(TAG, "WAV not found: $path"); return null }
            val fis = FileInputStream(file)
            val bytes = fis.readBytes(); fis.close()
            // The chunk scan starts at byte 12, after the RIFF id, size and WAVE tag. If no fmt
            // chunk comes before data, the defaults of stereo and 44100 Hz stand.
            var pos = 12; var sr = 44100; var ch = 2
            var dp = -1; var ds = 0
            while (pos < bytes.size - 8) {
                val id = String(bytes, pos, 4)
                val cs = ByteBuffer.wrap(bytes, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (id == "fmt ") {
                    val f = ByteBuffer.wrap(bytes, pos + 8, minOf(cs, 40)).order(ByteOrder.LITTLE_ENDIAN)
                    // Reads the fmt fields in order and keeps only the channel count and sample
                    // rate; the other reads only advance the buffer. sr is used only in the log
                    // line.
                    f.short; ch = f.short.toInt(); sr = f.int; f.int; f.short; f.short
                } else if (id == "data") { dp = pos + 8; ds = cs; break }
                // Chunks are padded to an even length, so an odd size skips one more byte.
                pos += cs + 8; if (cs % 2 != 0) pos++
            }
            if (dp < 0 || ds <= 0) { Log.e(TAG, "WAV no data chunk found: $path"); return null }
            // The data size is trimmed to the bytes actually present, which covers truncated
            // files. Anything at or below zero, or above 50 MiB, is rejected.
            val actualDs = minOf(ds, bytes.size - dp)
            if (actualDs <= 0 || actualDs > 50 * 1024 * 1024) {
                Log.e(TAG, "WAV invalid data size: $actualDs from $path"); return null
            }
            // Reads the data as 16-bit little-endian samples; an odd trailing byte is dropped by
            // the integer division.
            val s = ShortArray(actualDs / 2)
            ByteBuffer.wrap(bytes, dp, actualDs).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s)
            // For a mono clip this equals the sample count, which matches the widened array: frame
            // n sits at indices 2n and 2n+1.
            val frameCount = s.size / ch
            Log.i(TAG, "loaded WAV: $path frames=$frameCount sr=$sr ch=$ch")
            // mixPcm reads clips as stereo-interleaved, so a mono clip gets each sample on both
            // channels.
            return PcmBuffer(if (ch == 1) ShortArray(s.size * 2) { s[it / 2] } else s, frameCount)
        } catch (e: Exception) {
            Log.e(TAG, "loadWav failed $path: ${e.message}")
            return null
        }
    }

    /**
     * Mixes one buffer of output. Each layer's volume and pitch come from its curves at r = rpm /
     * maxRPM. The clip is read at the nearest whole frame and stepped pitch frames per output
     * frame, so pitch changes speed and tone together. Example: rpm 3500 of 7000 gives r=0.5, and
     * a pitch of 1.5 advances 3072 clip frames over the 2048 output frames.
     */
    private fun mixPcm(out: ShortArray) {
        val f = out.size / CHANNELS
        for (i in out.indices) out[i] = 0
        // Clamped so RPM above maxRPM reads the curves' last point.
        val r = (rpm / maxRPM).coerceIn(0f, 1f)
        val thrOn = throttle > 0.02f

        for (layer in layers) {
            val baseVol = interpolateCurve(layer.volCurve, r)
            // APPLY MASTER VOLUME — layers get boosted
            val vol = baseVol * masterVolume
            val pitch = (interpolateCurve(layer.pitchCurve, r) * pitchMultiplier).coerceIn(0.25f, 4f)
            layer.currentPitch = pitch; layer.isOnLoad = thrOn
            // The aggressiveness layer is scaled further. Example: base 0.5 × masterVolume 2 =
            // 1.0, then × (0.3 × 0.15) = 0.045.
            val finalVol = if (layer.name == "aggressiveness") {
                // A disabled aggressiveness layer shows zero volume and is skipped before any
                // read, so its clip position stays where it was.
                if (!enableAggressiveness) { layer.currentVolume = 0f; continue }
                vol * (aggressivenessMaster * 0.15f)
            } else vol
            val clamped = finalVol.coerceIn(0f, 1f)
            layer.currentVolume = clamped
            // The off clip is chosen only when throttle is off and the layer names an off clip; if
            // that clip failed to load, clip is null and the layer is silent rather than falling
            // back to the on clip.
            val clip = if (!thrOn && layer.offClip != null) layer.offPcm else layer.onPcm
            val cp = if (!thrOn && layer.offClip != null) layer.offPos else layer.onPos
            // Empty, missing or near-silent layers add nothing and keep their stored position, so
            // they resume from the same frame later.
            if (clip == null || clip.frameCount == 0 || clamped < 0.001f) continue
            var fr = cp.toFloat()
            for (i in 0 until f) {
                // The fractional position is truncated to a frame and wrapped by frameCount, so
                // clips loop; ×2 turns the frame into an index into the stereo-interleaved
                // samples.
                val l = (fr.toInt() % clip.frameCount) * 2
                for (c in 0 until CHANNELS) {
                    if (l + c < clip.samples.size) {
                        // Each sum is clamped to the 16-bit range, so loud layer stacks clip at
                        // full scale instead of wrapping to the opposite sign.
                        out[i * 2 + c] = (out[i * 2 + c] + (clip.samples[l + c] * clamped).toInt())
                            .coerceIn(-32768, 32767).toShort()
                    }
                }
                fr += pitch
            }
            // The wrapped position is stored back on the clip that was read, so on and off clips
            // each keep their own loop position.
            if (!thrOn && layer.offClip != null) layer.offPos = fr.toInt() % clip.frameCount
            else layer.onPos = fr.toInt() % clip.frameCount
        }
    }

    /**
     * A missing or empty array yields points (0,0) and (1,1), so the value equals r. An entry that
     * is not an array makes p null and throws, which loadConfig's catch turns into a false result.
     */
    private fun parseCurve(j: JSONArray?): List<FloatArray> {
        if (j == null || j.length() == 0) return listOf(floatArrayOf(0f, 0f, 0f, 0f), floatArrayOf(1f, 1f, 0f, 0f))
        val c = mutableListOf<FloatArray>()
        for (k in 0 until j.length()) {
            val p = j.optJSONArray(k)
            c.add(floatArrayOf(
                p.optDouble(0, 0.0).toFloat(), p.optDouble(1, 0.0).toFloat(),
                p.optDouble(2, 0.0).toFloat(), p.optDouble(3, 0.0).toFloat()
            ))
        }
        return c
    }

    /**
     * Reads config.json from soundsDir. Scalar settings fall back to defaults, but a missing
     * layers object throws and returns false, and settings already assigned before the throw stay
     * applied.
     */
    fun loadConfig(): Boolean {
        try {
            val f = File(soundsDir, CONFIG_FILE)
            if (!f.exists()) { Log.w(TAG, "config.json not found at ${f.absolutePath}"); return false }
            val j = JSONObject(f.readText())
            maxRPM = j.optDouble("maxRPMLimit", 7000.0).toFloat()
            pitchMultiplier = j.optDouble("pitchMultiplier", 1.0).toFloat()
            masterVolume = j.optDouble("masterVolume", 2.0).toFloat()
            aggressivenessMaster = j.optDouble("aggressivnessMaster", 0.3).toFloat()
            enableAggressiveness = j.optBoolean("enableAggressivness", true)

            val lo = j.getJSONObject("layers")
            layers.clear()
            // Layers are added in this fixed order, and names absent from the config are skipped.
            for (ln in arrayOf("idle", "idle_low", "low", "low_med", "med", "med_high", "high", "very_high", "max_rpm", "aggressiveness")) {
                if (!lo.has(ln)) continue
                val l = lo.getJSONObject(ln)
                val on = l.optString("onClip", "")
                // Absent offClip gives null, so that layer plays its on clip in both throttle
                // states.
                val off = l.optString("offClip", null)
                val vc = parseCurve(l.optJSONArray("volCurve"))
                val pc = parseCurve(l.optJSONArray("pitchCurve"))
                // A layer without an on clip is dropped after its curves are parsed.
                if (on.isEmpty()) continue
                layers.add(EngineLayer(ln, on, off, vc, pc))
            }
            if (j.has("crackle")) {
                val cr = j.getJSONObject("crackle")
                crackleEnabled = cr.optBoolean("enabled", true)
                crackleMasterVolume = cr.optDouble("masterVolume", 0.25).toFloat()
                val ca = cr.optJSONArray("clips")
                crackleClips = if (ca != null) (0 until ca.length()).map { ca.getString(it) } else emptyList()
            }
            configLoaded = true
            Log.i(TAG, "config loaded: ${layers.size} layers, maxRPM=$maxRPM")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "loadConfig failed: ${e.message}")
            return false
        }
    }

    /**
     * The range is 0..5; loadConfig and the engineType setter assign masterVolume without this
     * clamp.
     */
    fun setMasterVolume(v: Float) { masterVolume = v.coerceIn(0f, 5f) }

    fun setThrottle(t: Float) {
        throttle = t.coerceIn(0f, 1f)
        // Maps throttle onto 8%..100% of maxRPM: with maxRPM 7000, throttle 0 targets 560 and
        // throttle 1 targets 7000. Only the target moves; the smoothing runnable makes rpm follow.
        targetRPM = maxRPM * (0.08f + throttle * 0.92f)
    }

    fun setThrottleFromAccelDeepness(deepness: Int) {
        // Pedal depth is clamped to 0..100 and scaled, so 45 becomes 0.45 and targets 7000 × (0.08
        // + 0.414) = 3458 at maxRPM 7000.
        setThrottle(deepness.coerceIn(0, 100) / 100f)
    }

    // ---- EV ENGINE TYPE ----
    /** Current EV engine type; setting it applies the type's RPM, pitch and volume. */
    @Volatile var engineType: EngineSoundGenerator.EngineType = EngineSoundGenerator.EngineType.DEFAULT
        set(value) {
            // Overrides maxRPM, pitch and volume from loadConfig until the next loadConfig; a
            // volumeMultiplier of 1 yields masterVolume 2.0, the class default.
            field = value
            maxRPM = value.maxRPM
            pitchMultiplier = value.pitchMultiplier
            masterVolume = value.volumeMultiplier * 2.0f
            Log.i(TAG, "engine type set to ${value.key}: maxRPM=$maxRPM, pitch=$pitchMultiplier, vol=$masterVolume")
        }

    /**
     * Runs config loading synchronously on the caller's thread, then does clip loading, amp
     * acquisition and track setup on an EngineInit thread. onStarted runs on the main looper only
     * when startup reaches the mix thread; failures are only logged.
     */
    fun start(onStarted: (() -> Unit)? = null) {
        Log.wtf(TAG, "start() called, isRunning=$isRunning, configLoaded=$configLoaded, outsidePlay=$outsidePlayEnabled")
        // isRunning is already true during initialization, so a second call during init also
        // returns here.
        if (isRunning) { return }  // Already running — no-op
        val cd = File(context.cacheDir, "engine_sounds")
        // A cache directory that already holds config.json takes precedence over the current
        // soundsDir.
        if (cd.exists() && File(cd, CONFIG_FILE).exists()) soundsDir = cd
        if (!configLoaded) {
            // When the config cannot be read, the sounds are installed and the config is read once
            // more.
            if (!loadConfig()) {
                if (!ensureSoundsInstalled() || !loadConfig()) { Log.e(TAG, "no sound pack available, cannot start engine"); return }
            }
        }
        // Set before the thread starts so repeated start calls return early, and so stop can
        // signal cancellation while clips load.
        isRunning = true  // Set BEFORE launching init thread
        Thread({
            try {
                // Conditionally acquire ExteriorAmp based on outsidePlay setting
                if (outsidePlayEnabled) {
                    com.fenvevia.ckzs.ExteriorAmpController.acquireAmp()
                    Log.i(TAG, "ExteriorAmp acquired (outside play ON), loading ${layers.size} layers from $soundsDir")
                } else {
                    Log.i(TAG, "outside play OFF, using media stream, loading ${layers.size} layers from $soundsDir")
                }
                // Clips are reloaded on each start because stop drops them, and play positions
                // restart at frame 0.
                for (layer in layers) {
                    layer.onPcm = loadWavAsPcm(File(soundsDir, layer.onClip).absolutePath)
                    layer.offPcm = if (layer.offClip != null) loadWavAsPcm(File(soundsDir, layer.offClip).absolutePath) else null
                    layer.onPos = 0; layer.offPos = 0
                }
                // Startup aborts only when no layer has its on clip; partly loaded sets still
                // play.
                var loaded = 0; for (l in layers) if (l.onPcm != null) loaded++
                if (loaded == 0) {
                    Log.e(TAG, "no PCM layers loaded, aborting start")
                    if (outsidePlayEnabled) com.fenvevia.ckzs.ExteriorAmpController.releaseAmp()
                    isRunning = false; return@Thread
                }
                Log.i(TAG, "PCM layers loaded: $loaded/${layers.size}")

                // Build AudioTrack with the car profile's stream type when outsidePlay is ON
                val defaultStreamType = android.media.AudioManager.STREAM_MUSIC  // 3
                // With outside play on, the stream type comes from CarProfile when it is
                // non-negative; otherwise STREAM_MUSIC is used.
                val mushStreamType = if (outsidePlayEnabled) {
                    val detType = com.fenvevia.ckzs.CarProfile.getStreamType()
                    if (detType >= 0) detType else defaultStreamType
                } else defaultStreamType
                audioTrack = com.fenvevia.ckzs.OutsidePlayService.buildNaviAudioTrack(
                    streamType = mushStreamType,
                    sampleRate = 44100,
                    channelMask = android.media.AudioFormat.CHANNEL_OUT_FRONT_LEFT or android.media.AudioFormat.CHANNEL_OUT_FRONT_RIGHT,
                    encoding = android.media.AudioFormat.ENCODING_PCM_16BIT,
                    bufferBytes = BUFFER_FRAMES * 4
                )
                // The fallback track uses the same 44100 Hz stereo 16-bit format and buffer size
                // in streaming mode.
                if (audioTrack == null) {
                    Log.w(TAG, "buildNaviAudioTrack returned null, creating fallback")
                    val fbAttrs = android.media.AudioAttributes.Builder()
                        .setLegacyStreamType(if (mushStreamType >= 0) mushStreamType else defaultStreamType)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    val fbFmt = android.media.AudioFormat.Builder()
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(44100)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_FRONT_LEFT or android.media.AudioFormat.CHANNEL_OUT_FRONT_RIGHT).build()
                    audioTrack = AudioTrack(fbAttrs, fbFmt, BUFFER_FRAMES * 4, AudioTrack.MODE_STREAM, android.media.AudioManager.AUDIO_SESSION_ID_GENERATE)
                }
                // A play failure is only logged, and startup continues with the track as built.
                try { audioTrack?.play() } catch (e: Exception) { Log.e(TAG, "AudioTrack play failed: ${e.message}") }
                // isRunning false here means stop ran while clips were loading; stop could not see
                // this track yet, so it is stopped and released here.
                if (!isRunning) {
                    try { audioTrack?.stop() } catch (_: Exception) {}
                    try { audioTrack?.release() } catch (_: Exception) {}
                    audioTrack = null
                    if (outsidePlayEnabled) com.fenvevia.ckzs.ExteriorAmpController.releaseAmp()
                } else {
                    // Set initial RPM (idle) and start smoothing
                    val idleRpm = maxRPM * (0.08f)
                    currentRPM = idleRpm
                    targetRPM = idleRpm
                    rpm = idleRpm
                    rpmSmoothHandler.post(rpmSmoothRunnable)
                    startMixThread()
                    Log.i(TAG, "engine started: $loaded layers, streamType=$mushStreamType")
                    // Posted after the smoothing runnable, so onStarted runs on the main looper
                    // once the mix thread has started.
                    rpmSmoothHandler.post { onStarted?.invoke() }
                }
            } catch (e: Exception) {
                // Any exception during init undoes the running state, the track and the amp
                // acquired above.
                Log.e(TAG, "start() CRASH: ${e.javaClass.simpleName}: ${e.message}")
                isRunning = false; mixRunning = false
                try { audioTrack?.stop() } catch (_: Exception) {}
                try { audioTrack?.release() } catch (_: Exception) {}
                audioTrack = null
                if (outsidePlayEnabled) com.fenvevia.ckzs.ExteriorAmpController.releaseAmp()
            }
        }, "EngineInit").also { it.start() }
    }

    /**
     * Clears the flags first so the smoothing runnable and the mix loop stop on their next check.
     * The track is then released, clip data is dropped and the amp is released when outside play
     * is on.
     */
    fun stop() {
        if (!isRunning) return
        // Copied before teardown so the amp release below uses one value throughout.
        val wasOutsidePlayEnabled = outsidePlayEnabled
        isRunning = false
        mixRunning = false
        // Removes any pending tick; a tick already running also returns because isRunning is
        // false.
        rpmSmoothHandler.removeCallbacks(rpmSmoothRunnable)
        
        // Explicitly stop and release AudioTrack first
        try { audioTrack?.stop() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null
        
        // Drop the mix thread reference; it exits on its own once mixRunning is false
        mixThread = null

        // Clear PCM buffers
        for (layer in layers) { layer.onPcm = null; layer.offPcm = null }
        
        // Release exterior amp (already conditioned on wasOutsidePlayEnabled)
        if (wasOutsidePlayEnabled) com.fenvevia.ckzs.ExteriorAmpController.releaseAmp()
        // After this, start loads the clips again but keeps the parsed layers and settings.
        Log.i(TAG, "engine stopped, outsidePlay was $wasOutsidePlayEnabled")
    }

    /**
     * Each pass mixes 2048 frames and writes them. write on a streaming track blocks until the
     * data is queued, which paces the loop at about 46 ms of audio per pass (2048 / 44100). Once
     * stop nulls audioTrack, the safe call skips the write. Other exceptions are logged and the
     * loop continues. The thread is a daemon, so it does not keep the process alive.
     */
    private fun startMixThread() {
        mixRunning = true
        mixThread = Thread({
            val mixBuf = ShortArray(BUFFER_FRAMES * CHANNELS)
            while (mixRunning) {
                try {
                    mixPcm(mixBuf)
                    audioTrack?.write(mixBuf, 0, mixBuf.size)
                } catch (e: InterruptedException) {
                    break
                } catch (e: Exception) {
                    Log.w(TAG, "mix error: ${e.message}")
                }
            }
        }, "EngineMix").also { it.isDaemon = true; it.start() }
    }
}
