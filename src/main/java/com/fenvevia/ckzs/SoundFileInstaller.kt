/*
 * Installs prompt-sound files from raw resources into an external sound directory, and can also
 * synthesize a WAV tone. ensureSoundFiles creates the directory, then writes each missing file
 * through a chain of fallbacks: a direct stream, then CoreServiceConnection copy or APK
 * extraction, then AdbHelper shell commands. It records versionCode in prefs only when every file
 * is present and non-empty. ensureSoundFilesInBackground repeats that work on a worker thread
 * until a caller-supplied check passes, then posts a callback through the caller's dispatcher.
 * copyRawToCacheDir stages a resource in the app cache as the source for the IPC and ADB
 * fallbacks.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONObject

// ==================== 提示音安装与管理 ====================

class SoundFileInstaller(
    val context: Context,
    val soundDir: String,
    val packageName: String,
    val apkPath: String,
    private val rawResIds: Map<Int, String>,
    private val prefs: SharedPreferences,
    private val versionCode: Int
) {
    /**
     * Log tag shared by every message in ensureSoundFiles.
     */
    private val TAG = "ensureSound"

    /**
     * Streams the raw resource into cacheDir under fileName, overwriting any earlier copy. Returns
     * the file, or null when opening, reading or writing throws; a null result makes
     * ensureSoundFiles skip every fallback after the direct write.
     */
    fun copyRawToCacheDir(resId: Int, fileName: String): File? {
        return try {
            val cacheFile = File(context.cacheDir, fileName)
            context.resources.openRawResource(resId).use { input ->
                cacheFile.outputStream().use { out ->
                    val buf = ByteArray(4096)
                    var len: Int
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while (input.read(buf).also { len = it } > 0) out.write(buf, 0, len)
                }
            }
            cacheFile
        } catch (_: Exception) { null }
    }

    /**
     * Runs all file and IPC work synchronously on the calling thread; ensureSoundFilesInBackground
     * is the caller that moves it off the UI thread.
     */
    fun ensureSoundFiles() {
        val soundDirFile = File(soundDir)
        L.d(TAG, "start: dir=$soundDir exists=${soundDirFile.exists()}")

        // 确保目录存在
        if (!soundDirFile.exists()) {
            if (soundDirFile.mkdirs()) {
                // ownerOnly=false makes the new directory readable and writable by all users, so
                // other processes can use the files; failures are ignored.
                try { soundDirFile.setWritable(true, false); soundDirFile.setReadable(true, false) } catch (_: Exception) {}
                L.d(TAG, "mkdirs OK")
            } else {
                L.w(TAG, "mkdirs FAILED")
            }
        }

        // 目录仍不存在 → 通过 CoreService 或 ADB 创建
        if (!soundDirFile.exists()) {
            try {
                val req = JSONObject()
                req.put("command", "mkdir")
                req.put("path", soundDir)
                val resp = CoreServiceConnection.sendJson(req, 5000)
                L.d(TAG, "CoreService mkdir resp=$resp")
            } catch (e: Exception) {
                L.w(TAG, "CoreService mkdir fail: ${e.message}")
            }
            try {
                val adb = AdbHelper.getInstance()
                // Silently skipped when ADB isn't authorized.
                if (adb.isAuthorized) adb.executeCommand("mkdir -p $soundDir")
            } catch (_: Exception) {}
        }

        // 目录不存在时引导用户授予所有文件访问权限
        if (!soundDirFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    context.startActivity(intent)
                } catch (_: Exception) {}
            }
        }

        // 已安装且目录存在 → 跳过文件写入
        val savedVersionCode = prefs.getInt("sound_init_version", 0)
        // Skips only when the stored version is at least the current one and the directory exists;
        // e.g. saved 5, current 5 returns here, while saved 4, current 5 rewrites the missing
        // files.
        if (savedVersionCode >= versionCode && soundDirFile.exists()) {
            L.d(TAG, "already init v$savedVersionCode>=$versionCode")
            return
        }
        L.d(TAG, "need init: savedV=$savedVersionCode curV=$versionCode dirExists=${soundDirFile.exists()}")

        // 多级降级逐文件写入
        var allOk = true
        for ((resId, fileName) in rawResIds) {
            val target = File(soundDirFile, fileName)
            // A non-empty existing file is left as it is, even after versionCode rises.
            if (target.exists() && target.length() > 0) continue

            var wrote = false

            // L1: 直接 rawRes → 目标
            try {
                context.resources.openRawResource(resId).use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(4096); var len: Int
                        while (input.read(buf).also { len = it } > 0) out.write(buf, 0, len)
                    }
                }
                try { target.setReadable(true, false); target.setWritable(true, false) } catch (_: Exception) {}
                wrote = true
                L.d(TAG, "direct write OK: $fileName")
            } catch (e: Exception) {
                L.w(TAG, "direct write FAIL $fileName: ${e.message}")
            }

            // L2: cacheDir 临时文件 → copyToSdcard IPC
            if (!wrote) {
                // If staging fails, tmpFile is null and fallbacks L2–L5 are all skipped for this
                // file.
                val tmpFile = copyRawToCacheDir(resId, fileName)
                L.d(TAG, "cacheDir tmp=${tmpFile?.absolutePath} len=${tmpFile?.length()}")
                if (tmpFile != null) {
                    try {
                        val copyReq = JSONObject()
                        copyReq.put("command", "copyToSdcard")
                        copyReq.put("src", tmpFile.absolutePath)
                        copyReq.put("dst", "$soundDir/$fileName")
                        val copyResp = CoreServiceConnection.sendJson(copyReq, 5000)
                        // A null response, or a missing or false "success", counts as not written.
                        wrote = copyResp?.optBoolean("success", false) == true
                        L.d(TAG, "CoreService copyToSdcard $fileName: resp=$copyResp written=$wrote")
                    } catch (e: Exception) { L.w(TAG, "CoreService copyToSdcard fail $fileName: ${e.message}") }

                    // L3: APK 提取 IPC
                    if (!wrote) {
                        try {
                            val extractReq = JSONObject()
                            extractReq.put("command", "extractFromApk")
                            extractReq.put("apk", apkPath)
                            // Drops the last four characters, e.g. "beep.ogg" becomes "beep", to
                            // give the raw resource name.
                            val rawName = fileName.dropLast(4)
                            extractReq.put("raw", rawName)
                            extractReq.put("dst", "$soundDir/$fileName")
                            val extractResp = CoreServiceConnection.sendJson(extractReq, 5000)
                            wrote = extractResp?.optBoolean("success", false) == true
                            L.d(TAG, "CoreService extractFromApk $fileName: written=$wrote")
                        } catch (e: Exception) { L.w(TAG, "CoreService extractFromApk fail: ${e.message}") }
                    }

                    // L4: ADB 命令（需授权）
                    if (!wrote) {
                        try {
                            val adb = AdbHelper.getInstance()
                            if (adb.isAuthorized) {
                                // Success is not read from the command output; it is judged by
                                // finding a non-empty target file afterwards.
                                adb.executeCommand("cp ${tmpFile.absolutePath} $soundDir/$fileName && chmod 666 $soundDir/$fileName")
                                val dstFile2 = File(soundDirFile, fileName)
                                wrote = dstFile2.exists() && dstFile2.length() > 0
                                L.d(TAG, "ADB cp $fileName: written=$wrote")
                            }
                        } catch (e: Exception) { L.w(TAG, "ADB cp fail $fileName: ${e.message}") }
                    }

                    // L5: ADB unzip（从 APK 中直接解压）
                    if (!wrote) {
                        try {
                            val adb = AdbHelper.getInstance()
                            if (adb.isAuthorized) {
                                val rawName = fileName.dropLast(4)
                                // The steps are chained with &&, so a failing unzip or cp stops
                                // the chain, including the rm of the temp directory. The rawName*
                                // glob matches the entry whatever its extension.
                                adb.executeCommand("mkdir -p $soundDir && unzip -o '$apkPath' 'res/raw/$rawName*' -d /data/local/tmp/ckzs_raw 2>/dev/null && cp /data/local/tmp/ckzs_raw/res/raw/${rawName}* $soundDir/$fileName 2>/dev/null && chmod 666 $soundDir/$fileName && rm -rf /data/local/tmp/ckzs_raw 2>/dev/null")
                                val dstFile2 = File(soundDirFile, fileName)
                                wrote = dstFile2.exists() && dstFile2.length() > 0
                                L.d(TAG, "ADB unzip $fileName: written=$wrote")
                            }
                        } catch (e: Exception) { L.w(TAG, "ADB unzip fail $fileName: ${e.message}") }
                    }

                    // The staged copy is removed after all fallbacks, whether or not one of them
                    // succeeded.
                    tmpFile.delete()
                }
            }

            if (!wrote) { allOk = false; L.w(TAG, "FAILED to write: $fileName") }
        }

        if (allOk) {
            // Confirms that every file in rawResIds, including ones skipped as already present,
            // exists and is non-empty before the version is saved; otherwise the next call tries
            // again.
            val allExist = soundDirFile.exists() && rawResIds.values.all { File(soundDirFile, it).let { f -> f.exists() && f.length() > 0 } }
            if (allExist) {
                prefs.edit().putInt("sound_init_version", versionCode).apply()
                L.d(TAG, "init complete, saved v$versionCode")
            } else {
                L.w(TAG, "allOk=true but files missing! Not saving version")
            }
        } else {
            L.w(TAG, "init FAILED, allOk=false")
        }
    }

    /**
     * Makes up to 20 attempts on a new thread, 3 s apart after the first, so it waits about 57 s
     * at most. If allExist is already true before an attempt, the loop ends without calling
     * onSoundFilesReady. Exceptions thrown by that callback are swallowed.
     */
    fun ensureSoundFilesInBackground(allExist: ()->Boolean, onUiThread: (Runnable)->Unit, onSoundFilesReady: ()->Unit) {
        // 在后台线程执行：最多20次，每次间隔3秒重试（首次不等待）
        Thread {
            for (retry in 1..20) {
                if (retry > 1) {
                    try { Thread.sleep(3000) } catch (_: Exception) {}
                }
                if (allExist()) break
                ensureSoundFiles()
                if (allExist()) {
                    onUiThread(Runnable {
                        try { onSoundFilesReady() } catch (_: Exception) {}
                    })
                    break
                }
            }
        }.start()
    }

    /**
     * Writes a 16 kHz mono 16-bit PCM sine tone at 30% of full scale; e.g. 200 ms gives 3200
     * samples, 6400 data bytes and a 6444-byte file. IOException propagates, and the stream is
     * closed in finally.
     */
    @Throws(IOException::class)
    fun generateToneWav(file: File, freqHz: Int, durationMs: Int) {
        val sampleRate = 16000
        val numSamples = sampleRate * durationMs / 1000
        val dataSize = numSamples * 2
        val out = DataOutputStream(BufferedOutputStream(FileOutputStream(file)))
        try {
            val header = ByteArray(44)
            // 小端序写入 4 字节整数
            fun putInt(offset: Int, value: Int) {
                header[offset] = (value and 0xFF).toByte()
                header[offset + 1] = ((value shr 8) and 0xFF).toByte()
                header[offset + 2] = ((value shr 16) and 0xFF).toByte()
                header[offset + 3] = ((value shr 24) and 0xFF).toByte()
            }
            header[0] = 'R'.code.toByte(); header[1] = 'I'.code.toByte(); header[2] = 'F'.code.toByte(); header[3] = 'F'.code.toByte()
            // The RIFF size is the file length minus 8, which is the 36 header bytes after this
            // field plus the data.
            putInt(4, 36 + dataSize)
            header[8] = 'W'.code.toByte(); header[9] = 'A'.code.toByte(); header[10] = 'V'.code.toByte(); header[11] = 'E'.code.toByte()
            header[12] = 'f'.code.toByte(); header[13] = 'm'.code.toByte(); header[14] = 't'.code.toByte(); header[15] = ' '.code.toByte()
            putInt(16, 16)
            // putInt always writes 4 bytes, so the 2-byte fields rely on this order. Format 1
            // (PCM) at 20 is partly overwritten by channels 1 at 22, which the sample rate at 24
            // then fixes up. Likewise, block align 2 at 32 is followed by bits 16 at 34, whose
            // spill into bytes 36–37 is replaced by "data".
            putInt(20, 1)
            putInt(22, 1)
            putInt(24, sampleRate)
            // Byte rate is sampleRate × 2 bytes per mono 16-bit sample, which is 32000.
            putInt(28, sampleRate * 2)
            putInt(32, 2)
            putInt(34, 16)
            header[36] = 'd'.code.toByte(); header[37] = 'a'.code.toByte(); header[38] = 't'.code.toByte(); header[39] = 'a'.code.toByte()
            putInt(40, dataSize)
            out.write(header)
            // Each ramp is a tenth of the tone, capped at 800 samples (50 ms); e.g. 3200 samples
            // give 320. Under 10 samples both ramps are 0, so no fade is applied and no division
            // by zero occurs.
            val fadeIn = minOf(numSamples / 10, 800)
            val fadeOut = minOf(numSamples / 10, 800)
            for (i in 0 until numSamples) {
                val t = i.toDouble() / sampleRate
                // Amplitude is about 9830 of the 32767 maximum.
                var sample = (0.3 * 32767.0 * Math.sin(2.0 * Math.PI * freqHz * t)).toInt()
                if (i < fadeIn) sample = sample * i / fadeIn
                // Ramps linearly to zero over the last fadeOut samples using integer math; e.g.
                // i=3199 of 3200 with fadeOut 320 scales by 1/320.
                if (i > numSamples - fadeOut) sample = sample * (numSamples - i) / fadeOut
                // DataOutputStream writes big-endian, so swapping the bytes first stores each
                // sample little-endian, as WAV requires.
                out.writeShort(java.lang.Short.reverseBytes(sample.toShort()).toInt() and 0xFFFF)
            }
        } finally {
            out.close()
        }
    }
}
