/*
 * Holds the detected head-unit version and the audio stream type the app plays on. detect() and
 * detectAdb() read the getprop value apps.setting.product.outswver, parse it into series, model
 * and year-month, cache the result in versionInfo, then call applyDefaults. applyDefaults keeps an
 * existing override, otherwise loads one from lock_config.json, otherwise sets 15. streamType
 * prefers the override and falls back to NativeShield. setStreamTypeOverride writes the choice to
 * that same file so initStreamTypeFromConfig can restore it.
 */
package com.fenvevia.ckzs

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * 车型识别 — 通过 getprop 读取版本号判断系列
 */
object CarProfile {

    /**
     * 3 equals AudioManager.STREAM_MUSIC, and here it is only used to choose the media label.
     */
    private const val STREAM_MUSIC = 3
    private const val STREAM_ASSISTANT = 15

    /**
     * This stays null until detect or detectAdb runs, and series, getSeriesLabel and
     * isVersionTooOld all read it.
     */
    var versionInfo: VersionInfo? = null
        private set

    /** 用户已配置的流类型覆盖值（-1=未配置） */
    private var streamTypeOverride: Int = -1

    data class VersionInfo(
        val series: Int,       // 0=未知
        val model: Int,
        val yearMonth: Int,
        val raw: String,       // 完整版本串
    )

    /** 通过本地 Shell getprop 检测版本号，缓存结果。 */
    fun detect(): VersionInfo {
        try {
            val proc = Runtime.getRuntime().exec(
                arrayOf("sh", "-c", "getprop apps.setting.product.outswver")
            )
            // Only the first output line is read, and no output gives "", which parses to all
            // zeros.
            val raw = proc.inputStream.bufferedReader().use { it.readLine() ?: "" }
            proc.waitFor()
            val result = parseVersion(raw)
            versionInfo = result
            applyDefaults(result)
            return result
        } catch (_: Exception) {
            // On failure, the cached info is zeroed and applyDefaults is skipped, so the stream
            // override keeps its current value.
            versionInfo = VersionInfo(0, 0, 0, "")
            return versionInfo!!
        }
    }

    /**
     * 通过 ADB Shell getprop 检测版本号。
     * ADB 已授权才返回，未授权或失败返回 null。
     */
    fun detectAdb(): VersionInfo? {
        try {
            val adb = AdbHelper.getInstance()
            if (adb == null || !adb.isAuthorized) return null
            val raw = adb.executeCommand(
                "getprop apps.setting.product.outswver", 3_000
            ) ?: return null
            // Trimming stops a trailing newline from the shell output from ending up in the last
            // field or in raw.
            val cleaned = raw.trim()
            val info = parseVersion(cleaned)
            versionInfo = info
            applyDefaults(info)
            return info
        } catch (_: Exception) { return null }
    }

    /** 获取当前车型系列（未检测时为 0） */
    val series: Int get() = versionInfo?.series ?: 0

    /** 获取系列显示名 */
    fun getSeriesLabel(ctx: Context): String {
        // Before any detection this returns the unknown label.
        val info = versionInfo ?: return ctx.getString(R.string.unknown)
        return when (info.series) {
            23 -> ctx.getString(R.string.series_23)
            34 -> ctx.getString(R.string.series_34)
            57 -> ctx.getString(R.string.series_57)
            else -> ctx.getString(R.string.series_format, info.series.toString())
        }
    }

    /** 获取当前通道显示名称 */
    fun getChannelLabel(ctx: Context): String {
        return when (streamType) {
            STREAM_MUSIC -> ctx.getString(R.string.channel_media)
            STREAM_ASSISTANT -> ctx.getString(R.string.channel_navi)
            else -> ctx.getString(R.string.channel_format, streamType)
        }
    }

    /**
     * 获取当前流类型。
     * 用户手动配置优先，否则取 NativeShield 提供的值。
     */
    val streamType: Int
        get() = if (streamTypeOverride >= 0) streamTypeOverride else NativeShield.getStreamType()

    /** 用户手动配置的流类型（-1 表示未配置） */
    fun getStreamTypeOverride(): Int = streamTypeOverride

    /**
     * 用户手动设置流类型，持久化到 lock_config.json。
     */
    fun setStreamTypeOverride(value: Int) {
        // The in-memory value changes even if the file write below fails.
        streamTypeOverride = value
        try {
            val soundDir = File("/data/local/tmp/ckzs_sounds")
            if (!soundDir.exists()) soundDir.mkdirs()
            val cfgFile = File(soundDir, "lock_config.json")
            // Other keys already in the file are kept, and only stream_type is replaced.
            val json = if (cfgFile.exists()) JSONObject(cfgFile.readText()) else JSONObject()
            json.put("stream_type", value)
            cfgFile.writeText(json.toString())
        } catch (_: Exception) {}
    }

    /**
     * 从持久化的 lock_config.json 加载流类型覆盖值。
     */
    fun initStreamTypeFromConfig() {
        try {
            val cfgFile = File("/data/local/tmp/ckzs_sounds/lock_config.json")
            if (cfgFile.exists()) {
                val json = JSONObject(cfgFile.readText())
                // A missing or negative value leaves the current override unchanged.
                val v = json.optInt("stream_type", -1)
                if (v >= 0) streamTypeOverride = v
            }
        } catch (_: Exception) {}
    }

    /**
     * 检测车机版本是否过旧（系列 23 且 YYMM < 2505）。
     */
    val isVersionTooOld: Boolean
        get() {
            val info = versionInfo ?: return false
            // The range excludes yearMonth 0, which means the date did not parse. A series-23 unit
            // with 2412 counts as too old, while one with 2505 does not.
            return info.series == 23 && info.yearMonth in 1..2504
        }

    /** 根据系列设置默认值 */
    private fun applyDefaults(info: VersionInfo) {
        // 如果用户已配置过通道，不覆盖
        if (streamTypeOverride >= 0) return

        // 先读持久化配置
        initStreamTypeFromConfig()
        // This second check lets a saved value win over the series default.
        if (streamTypeOverride >= 0) return

        // 按系列自动设默认流类型
        when (info.series) {
            // Both branches set 15, so every series gets the same default.
            34, 57 -> streamTypeOverride = STREAM_ASSISTANT
            else -> streamTypeOverride = STREAM_ASSISTANT
        }
    }

    private fun parseVersion(raw: String): VersionInfo {
        // 按 "." 分段：系列.型号.版本.日期
        val parts = raw.split(".")
        // A non-numeric first field gives series 0.
        val series = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val modelStr = parts.getOrNull(1) ?: ""
        val versionStr = parts.getOrNull(2) ?: ""
        val dateStr = parts.getOrNull(3) ?: ""

        // The second and third fields are joined before parsing, so "12" and "05" give 1205; any
        // non-digit gives 0.
        val model = (modelStr + versionStr).toIntOrNull() ?: 0

        // Only the first four characters of the fourth field count. For example, "23.12.05.250312"
        // gives series 23, model 1205 and yearMonth 2503.
        val yearMonth = dateStr.take(4).toIntOrNull() ?: 0

        return VersionInfo(series, model, yearMonth, raw)
    }
}
