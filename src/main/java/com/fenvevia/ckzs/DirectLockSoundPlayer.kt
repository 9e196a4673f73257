/*
 * Starts playback of a configured sound by sending a play intent with the file path and gain to
 * OutsidePlayService from the core context. playLockSound looks up the file for a lock or unlock
 * type. It also records whether the unlock sound was the last one started. interruptUnlockSound
 * uses that record to fade the unlock sound out only while playback is running.
 */
package com.fenvevia.ckzs

import android.content.Intent
import org.json.JSONObject
import java.io.File

/**
 * 核心进程内直接播放锁车/解锁/卡片提示音：经 OutsidePlayService 外放。
 */
object DirectLockSoundPlayer {

    private const val SOUND_DIR = "/sdcard/ckzs_sounds"

    /** True while the unlock sound is the last one started. */
    @Volatile
    private var lastWasUnlock = false

    /** lock_config.json, or an empty object when it is missing or bad. */
    fun readConfigPublic(): JSONObject =
        try { JSONObject(File(SOUND_DIR, "lock_config.json").readText()) } catch (_: Exception) { JSONObject() }

    fun playLockSound(type: String) {
        val file = CoreLockEventHandler.INSTANCE.readLockConfig(type + "_sound")
        if (file.isBlank()) {
            CoreServiceProvider.fileLog("playLockSound: no sound configured for $type")
            return
        }
        playSoundFileDirect(file, readConfigPublic().optInt("gain", 0))
        // Set after playSoundFileDirect, which clears the flag, so only this path can leave it
        // true.
        lastWasUnlock = type == "unlock"
    }

    /** A name without "/" lies in the sound folder. */
    fun playSoundFileDirect(path: String, gain: Int) {
        lastWasUnlock = false
        val file = if (path.contains("/")) path else "$SOUND_DIR/$path"
        // With no core context the request is dropped without a log entry.
        val ctx = CoreServiceProvider.coreContext ?: return
        val intent = Intent(ctx, OutsidePlayService::class.java)
            .setAction("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE")
            .putExtra("sound_file", file)
            .putExtra("gain", gain)
        ctx.startForegroundService(intent)
    }

    fun interruptUnlockSound() {
        if (lastWasUnlock && OutsidePlayService.isPlaying()) {
            lastWasUnlock = false
            CoreServiceProvider.fileLog("interruptUnlockSound: fading out the unlock sound")
            OutsidePlayService.fadeOutStopStatic()
        }
    }
}
