/*
 * Loads timed lyric lines for a song, first from .lrc files indexed on local storage and then from
 * an online lyrics service over HTTP and JSON. getLrcWithOnline calls getLrc, which refreshes a
 * file-name index and tries several title and artist keys. If that finds nothing, it calls
 * getLrcOnline, which queries by trackId or searches by title and artist before parsing the
 * returned lyric text. Both parsers return LrcLine lists sorted by timeMs, which the find methods
 * search by playback position. A one-song cache shared by the local and online paths lets repeated
 * calls for the same song skip disk and network.
 */
package com.fenvevia.ckzs

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object LrcFetcher {

    private const val TAG = "LrcFetcher"

    /**
     * timeMs is the offset from the song start in milliseconds, and text is the line with its
     * timing tags removed.
     */
    data class LrcLine(val timeMs: Long, val text: String)

    // 在线歌词(汽水):
    //   按 trackId 直查: https://api.qishui.com/luna/pc/track_v2?track_id={id}
    //     歌词位于 data.lyric.content / lyric.content / lrc_content
    //   按 title+artist 搜索: https://api.qishui.com/luna/pc/search/track?q=...
    private fun fetchSodaLyricById(trackId: String): List<LrcLine>? {
        /**
         * This is a blocking network call on the caller's thread. Non-200 responses and any
         * exception yield null. The connection is closed on every path.
         */
        var conn: HttpURLConnection? = null
        try {
            val url = URL("https://api.qishui.com/luna/pc/track_v2?track_id=$trackId&media_type=track&aid=386088&device_platform=web&channel=pc_web")
            conn = url.openConnection() as HttpURLConnection
            // Both timeouts are 8 seconds, and the read timeout applies to each read rather than
            // to the whole body.
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.setRequestProperty("Accept", "application/json,text/plain,*/*")
            conn.setRequestProperty("Referer", "https://www.qishui.com/")
            // Reading responseCode sends the request, and any status other than 200 returns null.
            if (conn.responseCode != 200) { L.d(TAG, "sodaById: http ${conn.responseCode}"); return null }
            // The whole body is read as UTF-8 text before parsing, and use closes the reader and
            // its stream.
            val json = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader: BufferedReader -> reader.readText() }
            conn.disconnect()
            return parseSodaLyricJson(json)
        } catch (e: Exception) { L.d(TAG, "sodaById fail: ${e.message}") } finally { conn?.disconnect() }
        return null
    }

    private fun fetchSodaLyricBySearch(title: String, artist: String): List<LrcLine>? {
        var conn: HttpURLConnection? = null
        try {
            // Title and artist are joined with one space and encoded as one query, e.g. "Song" and
            // "Singer" give Song+Singer, and a blank artist leaves a trailing +.
            val q = java.net.URLEncoder.encode("$title $artist", "UTF-8")
            val apiUrl = "https://api.qishui.com/luna/pc/search/track?q=$q&cursor=0&search_method=input&aid=386088&device_platform=web&channel=pc_web"
            conn = URL(apiUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000; conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
            conn.setRequestProperty("Accept", "application/json,text/plain,*/*")
            conn.setRequestProperty("Referer", "https://www.qishui.com/")
            if (conn.responseCode != 200) { L.d(TAG, "sodaSearch: http ${conn.responseCode}"); return null }
            val json = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { reader: BufferedReader -> reader.readText() }
            conn.disconnect()
            // When no result scores at least 5, the search ends here without a second request.
            val trackId = extractSodaTrackId(json, title, artist)
            if (trackId == null) { L.d(TAG, "sodaSearch: no matching track for $title"); return null }
            L.d(TAG, "sodaSearch: found trackId=$trackId for $title")
            // This path makes two blocking requests in a row: one for the search and one for the
            // lyric.
            return fetchSodaLyricById(trackId)
        } catch (e: Exception) { L.d(TAG, "sodaSearch fail: ${e.message}") } finally { conn?.disconnect() }
        return null
    }

    /** 从搜索结果 JSON 中按标题/歌手匹配度打分, 返回得分最高且不低于 5 分的 trackId */
    private fun extractSodaTrackId(json: String, title: String, artist: String): String? {
        // Any JSON error, including a body that is not an object, is logged and returns null.
        try {
            val obj = org.json.JSONObject(json)
            val titleLower = title.trim().lowercase()
            val artistLower = artist.trim().lowercase()
            val tracks = mutableListOf<org.json.JSONObject>()
            // Tracks are collected from the entity.track object of each item in a result group
            // whose id is "tracks", and other groups are skipped.
            val groups = obj.optJSONArray("result_groups")
            if (groups != null) {
                for (gi in 0 until groups.length()) {
                    val group = groups.optJSONObject(gi) ?: continue
                    if (group.optString("id") != "tracks") continue
                    val data = group.optJSONArray("data") ?: continue
                    for (di in 0 until data.length()) {
                        val item = data.optJSONObject(di) ?: continue
                        val track = item.optJSONObject("entity")?.optJSONObject("track") ?: continue
                        tracks.add(track)
                    }
                }
            }
            // data.tracks is read as a second layout only when the first one gave no tracks.
            if (tracks.isEmpty()) {
                val data = obj.optJSONObject("data")
                val arr = data?.optJSONArray("tracks")
                if (arr != null) for (i in 0 until arr.length()) { arr.optJSONObject(i)?.let { tracks.add(it) } }
            }
            var best: org.json.JSONObject? = null
            var bestScore = 0
            for (t in tracks) {
                val name = t.optString("name", "").lowercase()
                val tid = t.optString("id", "")
                if (tid.isBlank() || name.isBlank()) continue
                val trackArtists = t.optJSONArray("artists")
                var artistName = ""
                if (trackArtists != null && trackArtists.length() > 0)
                    // Only the first listed artist takes part in the match.
                    artistName = trackArtists.optJSONObject(0)?.optString("name", "")?.lowercase() ?: ""
                var score = 0
                // Example: title "Song" and artist "Singer" against name "song" with artist
                // "singer x" score 10 + 5 = 15. Name "song (live)" alone scores 5.
                if (name == titleLower) score += 10
                else if (name.contains(titleLower) || titleLower.contains(name)) score += 5
                if (artistLower.isNotBlank() && artistName.isNotBlank()) {
                    if (artistName.contains(artistLower) || artistLower.contains(artistName)) score += 5
                }
                // The strict > keeps the earliest track among equal scores.
                if (score > bestScore) { bestScore = score; best = t }
            }
            // An artist match alone also reaches 5, so a track with an unrelated name can be
            // chosen. A blank title is contained in every name, so each track scores at least 5.
            if (bestScore >= 5) return best?.optString("id")
        } catch (e: Exception) { L.d(TAG, "extractSodaTrackId fail: ${e.message}") }
        return null
    }

    private fun parseSodaLyricJson(json: String): List<LrcLine>? {
        try {
            val obj = org.json.JSONObject(json)
            // The lyric text is looked up at data.lyric.content, then lyric.content, then
            // lrc_content, and the first non-blank value wins.
            var content = obj.optJSONObject("data")?.optJSONObject("lyric")?.optString("content", "") ?: ""
            if (content.isBlank()) content = obj.optJSONObject("lyric")?.optString("content", "") ?: ""
            if (content.isBlank()) content = obj.optString("lrc_content", "")
            if (content.isBlank()) return null
            // This can return an empty list when no line has the [start,duration] form, so callers
            // test isNullOrEmpty.
            return parseSodaLyric(content)
        } catch (e: Exception) { L.d(TAG, "parseSodaLyricJson fail: ${e.message}") }
        return null
    }

    // ── 本地 LRC 缓存 ──
    // 在下列目录(最多 3 层子目录)中索引 .lrc 文件
    // 文件命名: "歌名.lrc", "歌名 - 歌手.lrc" 或 "歌手 - 歌名.lrc"
    private val searchDirs = listOf(
        "/storage/usbotg",
        "/storage/UDISK",
        "/storage/sdcard1",
        "/storage/ext_sd",
        "/sdcard/Music",
        "/sdcard/ckzs_lrc",
        "/storage/emulated/0/Music"
    )
    /**
     * One-song cache holding the last title, artist and non-empty lines from either the local or
     * the online lookup. Null lines mean no hit before the first success.
     */
    private var cachedTitle = ""; private var cachedArtist = ""; private var cachedLines: List<LrcLine>? = null
    /**
     * Maps each lowercased file name without its extension to the first file found with that name,
     * scanning searchDirs in list order.
     */
    private var scannedLrcFiles: Map<String, File> = emptyMap()
    private var lastScanTime: Long = 0

    private fun ensureLrcIndex() {
        val now = System.currentTimeMillis()
        // The index is rebuilt at most every 30 s. An empty index is rebuilt on every call, so
        // with no .lrc files present each getLrc call rescans all directories.
        if (now - lastScanTime < 30_000 && scannedLrcFiles.isNotEmpty()) return
        lastScanTime = now
        val map = mutableMapOf<String, File>()
        for (dirPath in searchDirs) {
            scanDir(File(dirPath), map)
        }
        // The new map replaces the old one only after the full scan.
        scannedLrcFiles = map
        L.d(TAG, "lrc index: ${map.size} files")
    }

    private fun scanDir(dir: File, map: MutableMap<String, File>, depth: Int = 0) {
        // The root is depth 0, so the root and three levels of subdirectories are read. Missing
        // paths are skipped, and listFiles returning null skips unreadable ones.
        if (!dir.exists() || !dir.isDirectory || depth > 3) return
        dir.listFiles()?.forEach { f ->
            if (f.isDirectory) scanDir(f, map, depth + 1)
            else if (f.name.endsWith(".lrc", ignoreCase = true)) {
                // Example: "Song - Singer.lrc" becomes the key "song - singer".
                val bare = f.name.removeSuffix(".lrc").removeSuffix(".LRC").lowercase(Locale.ROOT)
                // The first file keeps its key, and a later file with the same name is ignored.
                if (bare !in map) map[bare] = f
            }
        }
    }

    // 二分搜索当前播放位置对应的歌词行
    // lines 必须按 timeMs 升序排列
    // 返回最后一个 timeMs <= positionMs 的索引，无则返回 -1
    fun findCurrentLineBinary(lines: List<LrcLine>, positionMs: Long): Int {
        // A position before the first line returns -1 early, so the loop always finds at least
        // index 0.
        if (lines.isEmpty() || lines[0].timeMs > positionMs) return -1
        var lo = 0
        var hi = lines.size - 1
        while (lo <= hi) {
            // ushr treats the sum as unsigned, so the midpoint stays correct even if lo + hi
            // overflows Int.
            val mid = (lo + hi) ushr 1
            if (lines[mid].timeMs <= positionMs) lo = mid + 1 else hi = mid - 1
        }
        // Example: times [0, 1000, 2500] at position 1200. mid 1 moves lo to 2, and mid 2 moves hi
        // to 1. The loop ends and returns 1.
        return hi
    }

    // 线性搜索
    fun findCurrentLine(lines: List<LrcLine>, positionMs: Long): Int {
        if (lines.isEmpty()) return -1
        var index = -1
        // The loop stops at the first later line, so like the binary search it assumes ascending
        // times. On sorted input both methods return the same index.
        for (i in lines.indices) { if (lines[i].timeMs <= positionMs) index = i else break }
        return index
    }

    // 从消息文本中提取 trackId
    // 支持:
    //   纯数字 trackId: 6+ 位纯数字直接当 trackId 用
    //   URL 路径: /track/809806309 或 /trace/xxx
    //   查询参数: track_id=xxx, trace_id=xxx, traceId=xxx
    //   JSON 内嵌: "track_id":"xxx", "trace_id":"xxx"
    fun extractTrackId(msg: String?): String? {
        if (msg.isNullOrBlank()) return null
        // Patterns are tried in order and the first match wins, e.g. "/track/123?track_id=456"
        // gives 123.
        val patterns = listOf(
            Regex("""/(?:track|trace)/([0-9]+)"""),
            Regex("""(?:^|[?&#])(?:track_id|trace_id|traceId)=([0-9]+)"""),
            Regex(""""(?:track_id|trace_id|traceId)"?\s*[:=]\s*"?([0-9]+)"?""")
        )
        // The third pattern needs a quote before the key, so {"track_id":"7123"} gives 7123.
        for (p in patterns) {
            val m = p.find(msg)
            if (m != null) return m.groupValues[1]
        }
        // 6+ 位纯数字直接返回
        if (Regex("""^\d{6,}$""").matches(msg)) return msg
        // The digit-only check is not trimmed, so a number with surrounding spaces ends here as
        // null.
        return null
    }

    // 本地歌词查找
    fun getLrc(title: String, artist: String): List<LrcLine>? {
        // 同一首歌直接返回缓存
        if (title == cachedTitle && artist == cachedArtist && cachedLines != null) return cachedLines
        // The cache compares title and artist exactly, unlike the trimmed, lowercased file keys.
        // On a miss, the index is refreshed before matching.
        ensureLrcIndex()
        val lrcText = findLocalLrc(title, artist)
        if (lrcText != null) {
            val lines = parseLrc(lrcText)
            if (lines.isNotEmpty()) {
                // Only non-empty results are cached, so a song without lyrics is looked up again
                // on every call.
                cachedTitle = title; cachedArtist = artist; cachedLines = lines
                L.d(TAG, "local lrc: ${lines.size} lines for $title")
                return lines
            }
        }
        L.d(TAG, "no local lrc for $title - $artist")
        return null
    }

    // 在线歌词:
    //   1. 汽水: 有 trackId 时按 trackId 直查歌词接口
    //   2. 查不到时按 title+artist 搜索汽水歌词
    //   3. 无 trackId 时按 title+artist 搜索汽水歌词兜底
    fun getLrcOnline(title: String, artist: String, trackId: String? = null, apiType: String? = null): List<LrcLine>? {
        // 1. 汽水直查(需要 trackId)
        if (apiType?.contains("luna") == true || apiType?.contains("qishui") == true) {
            // A blank trackId skips the direct query and goes straight to the search.
            if (!trackId.isNullOrBlank()) {
                val lines = fetchSodaLyricById(trackId)
                if (!lines.isNullOrEmpty()) {
                    cachedTitle = title; cachedArtist = artist; cachedLines = lines
                    return lines
                }
            }
            // trackId 查不到 → 按 title+artist 搜索汽水歌词
            val lines = fetchSodaLyricBySearch(title, artist)
            if (!lines.isNullOrEmpty()) {
                cachedTitle = title; cachedArtist = artist; cachedLines = lines
                return lines
            }
        }
        // 2. 无 trackId 时也尝试搜索汽水(兜底)
        if (trackId == null) {
            // This block runs whenever trackId is exactly null, whatever apiType is. With a
            // matching apiType and a null trackId, the search is sent a second time after the
            // first one fails.
            val lines = fetchSodaLyricBySearch(title, artist)
            if (!lines.isNullOrEmpty()) {
                cachedTitle = title; cachedArtist = artist; cachedLines = lines
                L.d(TAG, "soda lrc fallback: ${lines.size} lines for $title")
                return lines
            }
        }
        return null
    }

    // 联合入口: 本地优先 → 在线回退
    fun getLrcWithOnline(title: String, artist: String, trackId: String? = null, apiType: String? = null): List<LrcLine>? {
        // The local lookup runs first and may rescan storage before any network request.
        val local = getLrc(title, artist)
        if (!local.isNullOrEmpty()) return local
        return getLrcOnline(title, artist, trackId, apiType)
    }

    private fun findLocalLrc(title: String, artist: String): String? {
        val t = title.trim().lowercase(); val a = artist.trim().lowercase()
        // Example: "Song (Live)" by "A" tries "song (live) - a", "a - song (live)", "song (live)",
        // "song(live)" and "song live".
        val candidates = arrayOf("$t - $a", "$a - $t", t, t.replace(" ", ""), t.replace("(", "").replace(")", ""))
        // The first key present is read as UTF-8. A read failure returns null at once, without
        // trying later keys or the fallback.
        for (key in candidates) { val f = scannedLrcFiles[key]; if (f != null) return try { f.readText(Charsets.UTF_8) } catch (_: Exception) { null } }
        // As a fallback, the first indexed name that contains the title, or is contained in it, is
        // used. Map iteration order decides between several matches. A blank title, which every
        // name contains, has no fallback.
        if (t.isNotEmpty()) for ((k, v) in scannedLrcFiles) {
            if (k.contains(t) || t.contains(k)) return try { v.readText(Charsets.UTF_8) } catch (_: Exception) { null }
        }
        return null
    }

    // 标准 LRC 解析, 支持多时间标签
    fun parseLrc(lrcText: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>()
        // Minutes and seconds may have any number of digits, and the fraction is optional. Tags
        // such as [ti:...] have no digits and give no lines.
        val timeTagRegex = Regex("""\[(\d+):(\d+)(?:\.(\d+))?]""")
        for (raw in lrcText.lines()) {
            val trimmed = raw.trim()
            if (!trimmed.startsWith("[")) continue
            // 行格式: [startMs,durationMs]歌词
            val qqMatch = Regex("""^\[(\d+),(\d+)](.*)$""").matchEntire(trimmed)
            if (qqMatch != null) {
                // startMs 作为该行的开始时间
                val startMs = qqMatch.groupValues[1].toLongOrNull() ?: continue
                val text = qqMatch.groupValues[3].trim()
                if (text.isNotBlank()) lines.add(LrcLine(startMs, text))
                continue
            }
            // 标准 [m:ss.xx] 格式
            val matches = timeTagRegex.findAll(trimmed)
            // The text is everything after the last ], so every tag on a line shares that text.
            val text = trimmed.substringAfterLast("]").trim()
            if (text.isBlank()) continue
            // Example: "[00:12.5][01:02.25]Hi" adds (12500, "Hi") and (62250, "Hi").
            for (m in matches) {
                val min = m.groupValues[1].toLongOrNull() ?: continue; val sec = m.groupValues[2].toLongOrNull() ?: continue
                val msPart = m.groupValues[3]
                // 小数部分补足/截断为 3 位毫秒 (".5" → 500, ".25" → 250)
                val over = msPart.isNotBlank(); val ms = if (over) msPart.padEnd(3, '0').take(3).toLongOrNull() ?: 0 else 0
                lines.add(LrcLine(min * 60 * 1000 + sec * 1000 + ms, text))
            }
        }
        // sortBy is stable, so lines with equal times keep their file order.
        if (lines.size > 1) lines.sortBy { line -> line.timeMs }
        return lines
    }

    // 汽水歌词解析: [startMs,durationMs] 行格式, 行内带 <...> 逐字标签
    // 逐字标签丢弃, 只保留整行文本
    fun parseSodaLyric(lrcContent: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>()
        // Only lines made entirely of [start,duration]text match, and all other lines are skipped.
        val lineRegex = Regex("""^\[(\d+),(\d+)](.*)$""")
        val wordTagRegex = Regex("<[^>]*>")
        for (raw in lrcContent.lines()) {
            val m = lineRegex.matchEntire(raw.trim())
            if (m != null) {
                val startMs = m.groupValues[1].toLongOrNull() ?: continue
                val fullText = m.groupValues[3].trim()
                // 去掉所有 <...> 标签, 保留纯文本
                val text = wordTagRegex.replace(fullText, "").trim()
                if (text.isNotBlank()) lines.add(LrcLine(startMs, text))
            }
        }
        if (lines.size > 1) lines.sortBy { it.timeMs }
        return lines
    }

}
