/*
 * Decides whether the app is registered, in trial, or expired, and keeps a cached VIN and a cached
 * state shared by all methods. A registration is valid when the stored code matches, ignoring
 * case, the license NativeShield generates from the VIN. Two clocks apply. The first is a fixed
 * build timestamp plus 365 days when registered, or 60 days when not. The second is a 3-day trial
 * counted from trial_start_time. The trial start and the registration data are mirrored to
 * filesDir and, through AdbHelper, to a tmp path, and ensureTrialStart restores them from there.
 * setContext enables the filesDir copies, and init lets setVin persist the VIN.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.content.SharedPreferences

import java.io.File

object LicenseManager {
    private const val TAG = "License"

    /**
     * This is what getLicenseState returns and memoises. It is recomputed only after setVin or a
     * successful restore clears the memo, and register sets it straight to REGISTERED.
     */
    enum class LicenseState {
        REGISTERED,
        TRIAL_ACTIVE,
        TRIAL_EXPIRED,
        NO_VIN
    }

    private const val TRIAL_DAYS = 3L
    private const val REGISTERED_VALID_DAYS = 365L
    private const val UNREGISTERED_VALID_DAYS = 60L
    /**
     * This is the fixed epoch-millisecond base for both validity windows. Expiry is this value
     * plus 365 or 60 days, no matter when the app was installed or the trial began.
     */
    private const val BUILD_DATE_MS = 1781445120000L

    /**
     * This is used only for the filesDir mirrors. While it is null, those files are neither
     * written nor read, and only the adb and tmp paths are tried.
     */
    private var appContext: Context? = null
    /**
     * This is set by init. setVin persists through it alone, so before init a new VIN lives only
     * in memory.
     */
    private var prefsRef: SharedPreferences? = null
    private var cachedVin: String? = null
    /**
     * The memo is not time-based. A state computed once stays until setVin or a restore clears it,
     * or until register overwrites it.
     */
    private var cachedState: LicenseState? = null

    fun setContext(ctx: Context) {
        appContext = ctx
    }

    fun init(prefs: SharedPreferences) {
        prefsRef = prefs
        cachedVin = prefs.getString("vin_code", null)
    }

    /**
     * The VIN must be 17 characters long. With an "lc" prefix in any case, any characters pass.
     * Otherwise it must start with L or l and consist only of Unicode letters or digits, so an
     * L-VIN containing a hyphen fails unless its second character is c or C.
     */
    fun isValidVin(vin: String): Boolean {
        if (vin.startsWith("lc", ignoreCase = true) && vin.length == 17) return true
        if (vin.length == 17 && vin[0].equals('L', ignoreCase = true) && vin.all { it.isLetterOrDigit() }) return true
        return false
    }

    /**
     * Restoring first lets a registration kept only in the mirror files return to prefs. The trial
     * start comes from prefs first, and that value is re-mirrored to the files. Otherwise it comes
     * from the files and is copied back into prefs. Only when both read as 0 does the trial begin
     * now.
     */
    fun ensureTrialStart(context: Context) {
        restoreRegisterInfoFromFile(context)
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val trialStart = prefs.getLong("trial_start_time", 0L)
        if (trialStart > 0) {
            writeTrialStartToFile(trialStart)
            return
        }
        val fileTs = readTrialStartFromFile()
        if (fileTs > 0) {
            prefs.edit().putLong("trial_start_time", fileTs).apply()
            return
        }
        val now = System.currentTimeMillis()
        prefs.edit().putLong("trial_start_time", now).apply()
        writeTrialStartToFile(now)
    }

    /**
     * computeState runs only on the first call, or after the memo has been cleared.
     */
    fun getLicenseState(context: Context): LicenseState {
        cachedState?.let { return it }
        val state = computeState(context)
        cachedState = state
        return state
    }

    fun isTrialExpired(context: Context): Boolean = getLicenseState(context) == LicenseState.TRIAL_EXPIRED

    /**
     * A verified registration counts down to the registered build-based expiry instead of the
     * trial. Days round up, so 1 ms left gives (1 + 86399999) / 86400000 = 1. When no trial start
     * is recorded, the full TRIAL_DAYS is returned.
     */
    fun getTrialRemainingDays(context: Context): Long {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val code = prefs.getString("license_code", null)
        val vin = cachedVin ?: prefs.getString("vin_code", null)
        if (!code.isNullOrBlank() && vin != null && verifyCode(vin, code)) {
            val expireAt = BUILD_DATE_MS + REGISTERED_VALID_DAYS * 86400000L
            val remaining = expireAt - System.currentTimeMillis()
            return if (remaining > 0) (remaining + 86399999L) / 86400000L else 0
        }
        val start = prefs.getLong("trial_start_time", 0L)
        if (start <= 0) return TRIAL_DAYS
        val remaining = start + TRIAL_DAYS * 86400000L - System.currentTimeMillis()
        return if (remaining > 0) (remaining + 86399999L) / 86400000L else 0
    }

    /**
     * Unlike computeState, this ignores the trial start. It measures only the build-based window,
     * 365 days when registered or 60 otherwise, rounded up to whole days.
     */
    fun getValidRemainingDays(context: Context): Long {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val code = prefs.getString("license_code", null)
        val vin = cachedVin ?: prefs.getString("vin_code", null)
        val days = if (!code.isNullOrBlank() && vin != null && verifyCode(vin, code)) REGISTERED_VALID_DAYS.toLong() else UNREGISTERED_VALID_DAYS
        val expireAt = BUILD_DATE_MS + days * 86400000L
        val remaining = expireAt - System.currentTimeMillis()
        return if (remaining > 0) (remaining + 86399999L) / 86400000L else 0
    }

    /**
     * This uses a strict greater-than, whereas computeState already treats the exact expiry
     * millisecond as expired.
     */
    fun isExpired(context: Context): Boolean {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val code = prefs.getString("license_code", null)
        val vin = cachedVin ?: prefs.getString("vin_code", null)
        val days = if (!code.isNullOrBlank() && vin != null && verifyCode(vin, code)) REGISTERED_VALID_DAYS.toLong() else UNREGISTERED_VALID_DAYS
        return System.currentTimeMillis() > BUILD_DATE_MS + days * 86400000L
    }

    /**
     * A verified registration short-circuits to false. Otherwise the result is isExpired, which
     * reads prefs and verifies the code again.
     */
    fun isMustUpdate(context: Context): Boolean {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val code = prefs.getString("license_code", null)
        val vin = cachedVin ?: prefs.getString("vin_code", null)
        if (!code.isNullOrBlank() && vin != null && verifyCode(vin, code)) return false
        return isExpired(context)
    }

    /**
     * The result is an empty string when neither the cache nor prefs hold a VIN. Otherwise it is
     * the value NativeShield derives from that VIN.
     */
    fun getMachineCode(context: Context): String {
        val vin = cachedVin ?: context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).getString("vin_code", null)
        if (!vin.isNullOrBlank()) return NativeShield.machineCode(vin)
        return ""
    }

    /**
     * A VIN must already be known. On a match, prefs, the memo and the file mirrors are all
     * updated, and the log shows only the VIN's first four characters.
     */
    fun register(context: Context, code: String): Boolean {
        val vin = cachedVin ?: context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).getString("vin_code", null)
        if (vin.isNullOrBlank()) return false
        if (!verifyCode(vin, code)) return false
        val now = System.currentTimeMillis()
        context.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
            .putString("license_code", code)
            .putString("vin_code", vin)
            .putLong("register_time", now)
            .apply()
        cachedVin = vin
        cachedState = LicenseState.REGISTERED
        writeRegisterInfoToFile(code, vin, now)
        L.i("License", "register OK vin=${vin.take(4)}***")
        return true
    }

    fun isCarSpeakAvailable(): Boolean = true

    /**
     * This depends only on isExpired's build-based window, not on the 3-day trial.
     */
    fun isPremiumFeatureAvailable(context: Context): Boolean = !isExpired(context)

    /**
     * Settings are removed from both the "ckzs" and "ckzs_prefs" preference files, and two config
     * files on shared storage are deleted. Any exception during deletion is swallowed.
     */
    fun clearPremiumPrefs(context: Context) {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        prefs.edit()
            .remove("lock_sound_file")
            .remove("unlock_sound_file")
            .remove("dnd_enabled")
            .remove("dnd_start_hour")
            .remove("dnd_start_min")
            .remove("dnd_end_hour")
            .remove("dnd_end_min")
            .remove("turn_link_enabled")
            .remove("turn_link_speed")
            .remove("turn_link_delay")
            .remove("realtime_keycode")
            .remove("realtime_keylabel")
            .apply()
        val mainPrefs = context.getSharedPreferences("ckzs_prefs", Context.MODE_PRIVATE)
        mainPrefs.edit().remove("audio_stream_type").apply()
        try {
            File("/sdcard/ckzs_sounds/lock_config.json").delete()
            File("/sdcard/ckzs_sounds/dnd_config.json").delete()
        } catch (_: Exception) {}
        L.i(TAG, "clearPremiumPrefs done")
    }

    /**
     * Null, blank or invalid values are ignored. A valid VIN replaces the cache and clears the
     * memo, so the next getLicenseState recomputes with it.
     */
    fun setVin(vin: String?) {
        if (vin.isNullOrBlank() || !isValidVin(vin)) return
        cachedVin = vin
        cachedState = null
        prefsRef?.edit()?.putString("vin_code", vin)?.apply()
    }

    fun getVin(): String? = cachedVin

    /**
     * The VIN is written only when prefs hold a different value, and nothing happens when no VIN
     * is cached.
     */
    fun saveVinIfNeeded(context: Context) {
        val vin = cachedVin ?: return
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        if (prefs.getString("vin_code", null) != vin) {
            prefs.edit().putString("vin_code", vin).apply()
        }
    }

    /**
     * The checks run in order. Build-based expiry comes first, so even a registration expires.
     * Then comes registration, then the trial. For example, if the build window is open and an
     * unregistered trial started 2 days ago, the result is TRIAL_ACTIVE; at 4 days it is
     * TRIAL_EXPIRED. A start of 0 counts as active.
     */
    private fun computeState(context: Context): LicenseState {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val code = prefs.getString("license_code", null)
        val vin = cachedVin ?: prefs.getString("vin_code", null)
        val isRegistered = !code.isNullOrBlank() && vin != null && verifyCode(vin, code)
        val days = if (isRegistered) REGISTERED_VALID_DAYS else UNREGISTERED_VALID_DAYS
        val expireAt = BUILD_DATE_MS + days * 86400000L
        if (System.currentTimeMillis() >= expireAt) return LicenseState.TRIAL_EXPIRED
        if (isRegistered) return LicenseState.REGISTERED
        val start = prefs.getLong("trial_start_time", 0L)
        if (start == 0L) return LicenseState.TRIAL_ACTIVE
        if (System.currentTimeMillis() - start < TRIAL_DAYS * 86400000L) return LicenseState.TRIAL_ACTIVE
        return LicenseState.TRIAL_EXPIRED
    }

    /**
     * Any exception from native generation is logged and treated as a failed match.
     */
    private fun verifyCode(vin: String, code: String): Boolean {
        return try {
            code.equals(generateCode(vin), ignoreCase = true)
        } catch (e: Exception) {
            L.e("License", "verifyCode error: ${e.message}")
            false
        }
    }

    private fun generateCode(vin: String): String {
        return NativeShield.generateLicense(vin)
    }

    /**
     * The filesDir copy is written only when appContext is set. The tmp copy is written by shell,
     * and only when an authorized AdbHelper exists. All failures are ignored.
     */
    private fun writeTrialStartToFile(ts: Long) {
        try {
            appContext?.let { File(it.filesDir, "trial_start").writeText(ts.toString()) }
            val adb = AdbHelper.getInstance() ?: return
            if (!adb.isAuthorized()) return
            adb.executeCommand("mkdir -p /data/local/tmp/ckzs_sounds && echo $ts > /data/local/tmp/ckzs_sounds/trial_start", 3000)
        } catch (_: Exception) {}
    }

    /**
     * The filesDir copy wins whenever it exists, even if its content is unreadable. Unparsable
     * content yields 0, which callers treat as no start.
     */
    private fun readTrialStartFromFile(): Long {
        try {
            appContext?.let {
                val f = File(it.filesDir, "trial_start")
                if (f.exists()) return f.readText().trim().toLongOrNull() ?: 0L
            }
            val f = File("/data/local/tmp/ckzs_sounds/trial_start")
            if (f.exists()) return f.readText().trim().toLongOrNull() ?: 0L
        } catch (_: Exception) {}
        return 0L
    }

    /**
     * The content is three lines, code, VIN and timestamp, in the order
     * restoreRegisterInfoFromFile reads them.
     */
    private fun writeRegisterInfoToFile(code: String, vin: String, ts: Long) {
        try {
            appContext?.let { File(it.filesDir, "register_info").writeText("$code\n$vin\n$ts") }
            val adb = AdbHelper.getInstance() ?: return
            if (!adb.isAuthorized()) return
            // Escape single quotes so the content stays inside the quoted shell argument
            val content = "$code\n$vin\n$ts".replace("'", "'\\''")
            adb.executeCommand("mkdir -p /data/local/tmp/ckzs_sounds && echo '$content' > /data/local/tmp/ckzs_sounds/register_info", 3000)
        } catch (_: Exception) {}
    }

    /**
     * This is skipped whenever prefs already hold a non-blank license code, so it never overwrites
     * an existing registration.
     */
    private fun restoreRegisterInfoFromFile(context: Context) {
        val prefs = context.getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        val existingCode = prefs.getString("license_code", null)
        if (!existingCode.isNullOrBlank()) return
        try {
            var lines: List<String>? = null
            appContext?.let {
                val f = File(it.filesDir, "register_info")
                if (f.exists()) lines = f.readText().lines()
            }
            // A local file with fewer than three lines is treated as missing, and the adb copy is
            // read instead.
            if (lines == null || lines!!.size < 3) {
                val adb = AdbHelper.getInstance()
                if (adb != null && adb.isAuthorized()) {
                    val out = adb.executeCommand("cat /data/local/tmp/ckzs_sounds/register_info", 3000)
                    if (out != null && out.isNotBlank()) lines = out.lines()
                }
            }
            if (lines == null || lines!!.size < 3) return
            val lList = lines!!
            val code = lList[0].trim()
            val vin = lList[1].trim()
            // An unparsable timestamp is stored as 0.
            val ts = lList[2].trim().toLongOrNull() ?: 0L
            // Data is restored only when the VIN is valid and the code verifies against it.
            // Clearing the memo makes the next state check see the restored registration.
            if (code.isNotBlank() && vin.isNotBlank() && isValidVin(vin) && verifyCode(vin, code)) {
                prefs.edit()
                    .putString("license_code", code)
                    .putString("vin_code", vin)
                    .putLong("register_time", ts)
                    .apply()
                cachedVin = vin
                cachedState = null
                L.i("License", "restored register info from file")
            }
        } catch (_: Exception) {}
    }
}
