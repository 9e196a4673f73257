/*
 * Watches window-state and window-content events to decide whether a launcher home page is in
 * front, then broadcasts each decision inside the app with the package, a 0/1 home flag and the
 * cached foreground class. Both event branches share companion state: the cached class, a
 * launcher-in-front flag that gates content events, and a 300 ms throttle timestamp used only for
 * non-home decisions. A configured key code toggles realtime speaking from two paths, filtered key
 * events and a background getevent reader. Each path persists the new state under the same
 * preference key and starts the same service action. onServiceConnected is expected to run first:
 * it registers the instance, widens the event mask, loads the key code and starts the reader.
 */
package com.fenvevia.ckzs

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.BufferedReader
import java.io.InputStreamReader

class MyAccessibilityService : AccessibilityService() {

    // Launcher 非主页（默认页）类名关键字
    private val DEFAULT_PAGE_KW = listOf("Setting","setting","AppList","AppGrid","EditPage","Wallpaper","Widget","Notification","Search","Launcher","AllApps","AppsPage")
    /**
     * True when any keyword occurs anywhere in the name; an empty name gives false.
     */
    private fun isLauncherDefaultPage(name: String) = DEFAULT_PAGE_KW.any { name.contains(it) }
    // Launcher 主页类名关键字
    private fun isLauncherHomeClass(name: String) = name.contains("home") || name.contains("Home") || name.contains("HomePage") || name.contains("MainPage") || name.contains("DesktopActivity") || name.contains("WorkSpace")

    // 通过 PM 查询 HOME intent 获取 launcher 主页 class
    private fun resolveLauncherHomeActivity(pkg: String): String? {
        // Resolves the package's HOME-category activity with MATCH_DEFAULT_ONLY and returns its
        // class name, or null when nothing resolves or the lookup throws.
        try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(pkg)
            val ri = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (ri != null) {
                val cls = ri.activityInfo.name
                L.d("MyAccessibility", "resolveLauncherHome: pkg=$pkg cls=$cls")
                return cls
            }
        } catch (e: Exception) {
            L.d("MyAccessibility", "resolveLauncherHome fail: ${e.message}")
        }
        return null
    }

    /**
     * Only the two handled event types have any effect. A null package drops the event, and any
     * package whose name contains "launcher" in either casing is treated as a launcher.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        // 跳过自身包的所有事件
        if (pkg == packageName) return

        val isLauncherPkg = pkg.contains("launcher") || pkg.contains("Launcher")

        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // TYPE_WINDOW_STATE_CHANGED：记录前台 Activity 类名，用于判断 home/default
            // 对于 launcher：当 event.className 是 View（如FrameLayout），通过 PM 解析主页 class
            val evtCls = event.className?.toString() ?: ""
            // Only a dotted class outside android.widget and android.view is cached. Example:
            // com.x.launcher.Launcher is cached, but android.widget.FrameLayout is not. For a
            // launcher the resolved HOME activity is cached instead; for other packages the cache
            // is left as it was.
            if (evtCls.contains(".") && !evtCls.startsWith("android.widget.") && !evtCls.startsWith("android.view.")) {
                lastForegroundCls = evtCls
            } else if (isLauncherPkg) {
                val resolved = resolveLauncherHomeActivity(pkg)
                if (resolved != null) {
                    lastForegroundCls = resolved
                }
            }

            // 判断是否在 launcher 主页
            // cls 匹配主页名 → 主页；cls 是默认页 → 非主页；其余 → 检查 root
            val foundHome = if (!isLauncherPkg) {
                false
            } else {
                val cls = if (evtCls.startsWith("android.widget.") || evtCls.startsWith("android.view.")) {
                    // The cached class can be empty before any activity class has been seen; an
                    // empty class matches neither list, so the root decides.
                    lastForegroundCls  // View 类名 → 用缓存
                } else {
                    evtCls
                }
                if (isLauncherHomeClass(cls)) {
                    true
                } else if (isLauncherDefaultPage(cls)) {
                    false
                } else {
                    val root = rootInActiveWindow
                    if (root != null) {
                        // The root is recycled in finally, so it is released even when reading its
                        // class throws.
                        try {
                            val rc = root.className?.toString() ?: ""
                            isLauncherHomeClass(rc) && !isLauncherDefaultPage(rc)
                        } finally { root.recycle() }
                    } else false
                }
            }

            // Content events later in this method are ignored unless this flag is true.
            foregroundIsLauncher = isLauncherPkg && foundHome

            // 窗口变化节流：非主页窗口变化最多每 300ms 广播一次
            if (!foundHome) {
                // Home decisions always broadcast, while other decisions within 300 ms of the last
                // broadcast are dropped. Example: with a broadcast at 1000, an event at 1200
                // returns (gap 200) and one at 1350 sends (gap 350), resetting the stamp to 1350.
                // The stamp is shared with the content branch, and the state above is already
                // updated when this returns early.
                val now = System.currentTimeMillis()
                if (now - lastWindowBroadcastTime < 300L) return
                lastWindowBroadcastTime = now
            }
            L.d("MyAccessibility", "STATE: pkg=$pkg cls=$evtCls isHome=$foundHome fgLauncher=$foregroundIsLauncher")
            // The class sent is the cache, which may come from an earlier window when this event's
            // class was not cacheable.
            sendWindowBroadcast(pkg, foundHome, lastForegroundCls)
        } else if (event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && isLauncherPkg && foregroundIsLauncher) {
            // launcher 内容变化：有缓存类名时按缓存判断，否则检查 root（root 为空视为主页）
            val foundHome = if (lastForegroundCls.isNotEmpty()) {
                isLauncherHomeClass(lastForegroundCls) && !isLauncherDefaultPage(lastForegroundCls)
            } else {
                val root = rootInActiveWindow
                if (root == null) {
                    true
                } else {
                    try {
                        val rc = root.className?.toString() ?: ""
                        isLauncherHomeClass(rc) && !isLauncherDefaultPage(rc)
                    } finally { root.recycle() }
                }
            }

            if (!foundHome) {
                val now = System.currentTimeMillis()
                if (now - lastWindowBroadcastTime < 300L) return
                lastWindowBroadcastTime = now
            }
            L.d("MyAccessibility", "CONTENT: pkg=$pkg isHome=$foundHome")
            // No class argument is given, so this broadcast carries an empty cls.
            sendWindowBroadcast(pkg, foundHome)
        }
    }

    /**
     * The intent is limited to this app's package and sends the home flag as the int 1 or 0. Any
     * send failure is swallowed.
     */
    private fun sendWindowBroadcast(pkg: String, isHome: Boolean, cls: String = "") {
        try {
            val intent = Intent(DesktopCardService.ACTION_WINDOW_CHANGED)
            intent.setPackage(packageName)
            intent.putExtra("pkg", pkg)
            intent.putExtra("isHome", if (isHome) 1 else 0)
            intent.putExtra("cls", cls)  // 传递前台类名
            sendBroadcast(intent)
        } catch (e: Exception) { }
    }

    override fun onInterrupt() {}

    /**
     * The reader is stopped before instance is cleared. After that, setRealtimeKeyCode finds no
     * instance and cannot start a monitor.
     */
    override fun onDestroy() {
        // 停止 getevent 监听
        stopGetEventMonitor()
        instance = null
        super.onDestroy()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // 请求按键过滤 + 窗口状态/内容变化事件
        try {
            val flagRequestKeyFilter = 0x20  // AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
            val eventTypeWindowStateChanged = 0x20  // AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
            val eventTypeWindowContentChanged = 0x800  // AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
            // The current service info is read, key filtering and both window event types are ORed
            // in without dropping configured ones, and the info is written back. The key filter
            // flag is what lets onKeyEvent receive keys; a failure here is only logged.
            val si = serviceInfo
            si.flags = si.flags or flagRequestKeyFilter
            si.eventTypes = si.eventTypes or eventTypeWindowStateChanged or eventTypeWindowContentChanged
            serviceInfo = si
            L.i("MyAccessibility", "onServiceConnected: flags=${ si.flags} capabilities requested")
        } catch (e: Exception) {
            L.e("MyAccessibility", "onServiceConnected: set flags fail: ${e.message}")
        }

        // 从 SharedPreferences 读取真话筒键位和说话状态
        val prefs = getSharedPreferences("ckzs", Context.MODE_PRIVATE)
        // The default of -1 means no key is set: onKeyEvent then passes every key through and the
        // reader is not started.
        realtimeKeyCode = prefs.getInt("realtime_keycode", -1)
        isRealtimeKeySpeaking = prefs.getBoolean("realtime_key_speaking", false)

        // 有保存的键位码 → 启动 getevent 监听
        if (realtimeKeyCode >= 0) {
            L.i("MyAccessibility", "realtimeKeyCode=$realtimeKeyCode, starting getevent monitor")
            startGetEventMonitor(this)
        } else {
            L.i("MyAccessibility", "realtimeKeyCode=$realtimeKeyCode, skip getevent monitor")
        }
        // 初始化前台状态：通过 root.className 判断当前是否为 launcher 页面
        val root = rootInActiveWindow
        if (root != null) {
            try {
                val rPkg = root.packageName?.toString() ?: ""
                val rCls = root.className?.toString() ?: ""
                val isLauncher = rPkg.contains("launcher") || rPkg.contains("Launcher")
                // Unlike the event handler, here a home-like or a default-page-like root class
                // both mark the launcher as in front.
                foregroundIsLauncher = isLauncher && (isLauncherHomeClass(rCls) || isLauncherDefaultPage(rCls))
                L.d("MyAccessibility", "init: pkg=$rPkg cls=$rCls fgLauncher=$foregroundIsLauncher")
            } finally { root.recycle() }
        }
    }

    /**
     * Only the configured key is consumed. The first down press (repeatCount 0) toggles speaking,
     * and the up event is swallowed too, so the foreground app sees neither. Held-key repeats go
     * to the default handling.
     */
    override fun onKeyEvent(event: android.view.KeyEvent?): Boolean {
        if (event != null && event.action == android.view.KeyEvent.ACTION_DOWN) {
            L.d("A11yKey", "onKeyEvent: code=${event.keyCode} realtimeKeyCode=$realtimeKeyCode")
        }
        if (realtimeKeyCode < 0 || event == null || event.keyCode != realtimeKeyCode) {
            return super.onKeyEvent(event)
        }
        if (event.action == android.view.KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // The new state is the opposite of the play service's live state, not of the cached
            // flag.
            isRealtimeKeySpeaking = !OutsidePlayService.isRealtimeSpeaking()
            getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
                .putBoolean("realtime_key_speaking", isRealtimeKeySpeaking).apply()
            toggleRealtimeSpeak(isRealtimeKeySpeaking)
            return true
        }
        if (event.action == android.view.KeyEvent.ACTION_UP) {
            return true
        }
        return super.onKeyEvent(event)
    }

    private fun toggleRealtimeSpeak(on: Boolean) {
        try {
            // Sends start or stop as a foreground-service start to this app's own
            // ACTION_PLAY_OUTSIDE handler. Unlike the getevent path, it adds no gain extra and has
            // no startService fallback.
            val fgsIntent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE")
            fgsIntent.setPackage(this.packageName)
            if (on) {
                fgsIntent.putExtra("command", "startRealtime")
            } else {
                fgsIntent.putExtra("command", "stopRealtime")
            }
            startForegroundService(fgsIntent)
        } catch (e: Exception) {
            L.e("MyAccessibilityService", "toggleRealtimeSpeak FAIL: ${e.message}")
        }
    }

    /**
     * State lives in the companion so static callers, the reader thread and the current instance
     * all share it; it outlives any single service instance.
     */
    companion object {
        private var lastForegroundCls: String = ""
        private var foregroundIsLauncher = false
        private var lastWindowBroadcastTime = 0L  // 窗口变化广播节流

        /**
         * Set on connect and cleared on destroy; null means no service is connected.
         */
        var instance: MyAccessibilityService? = null
            private set

        var isRealtimeKeySpeaking = false
            private set

        /**
         * Lets other code set the speaking flag and persist it under the key that
         * onServiceConnected reads; persisting errors are ignored.
         */
        fun setRealtimeKeySpeaking(on: Boolean, ctx: Context) {
            isRealtimeKeySpeaking = on
            try {
                ctx.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
                    .putBoolean("realtime_key_speaking", on).apply()
            } catch (_: Exception) {}
        }

        /**
         * Negative means unset. onKeyEvent compares it with Android key codes and the reader with
         * codes parsed from getevent output.
         */
        private var realtimeKeyCode: Int = -1

        fun getRealtimeKeyCode(): Int = realtimeKeyCode

        // 键位变化时按需启动/停止/重启 getevent 监听
        fun setRealtimeKeyCode(value: Int) {
            // Going from unset to set starts the reader, set to unset stops it, and one set value
            // to another restarts it (e.g. 24 to 25); an unchanged value does nothing. Without an
            // instance only the field changes, and onServiceConnected later replaces it with the
            // stored preference.
            val prev = realtimeKeyCode
            realtimeKeyCode = value
            instance?.let { svc ->
                if (prev < 0 && value >= 0) {
                    L.i("A11yKey", "realtimeKeyCode changed to $value, starting getevent monitor")
                    startGetEventMonitor(svc)
                } else if (prev >= 0 && value < 0) {
                    L.i("A11yKey", "realtimeKeyCode cleared, stopping getevent monitor")
                    stopGetEventMonitor()
                } else if (prev != value && value >= 0) {
                    L.i("A11yKey", "realtimeKeyCode changed $prev->$value, restarting getevent monitor")
                    // Stop clears the running flag first; otherwise startGetEventMonitor would
                    // return at its guard.
                    stopGetEventMonitor()
                    startGetEventMonitor(svc)
                }
            }
        }

        // ── getevent 监听：检测实体键位 ────────
        @Volatile private var getEventRunning = false
        /** Counts monitor starts, so a reader left from before a restart ends without touching the flag. */
        @Volatile private var getEventGeneration = 0
        /**
         * Only the newest reader thread is kept, for stopGetEventMonitor to interrupt.
         */
        private var getEventThread: Thread? = null

        /**
         * A call while the running flag is set is ignored. Each start takes a new generation, and
         * the loop runs only while the flag is set and its generation is the newest. After a
         * stop-then-start, the old thread therefore leaves at its next loop check.
         */
        fun startGetEventMonitor(ctx: Context) {
            if (getEventRunning) return
            getEventRunning = true
            val generation = ++getEventGeneration
            getEventThread = Thread {
                try {
                    L.i("A11yKey", "getevent monitor starting via adb shell")
                    // Tries getevent -l on event0 through adb shell and, if that fails, on all
                    // devices, with stderr discarded; only stdout is read.
                    val proc = Runtime.getRuntime().exec(arrayOf("sh", "-c", "adb shell getevent -l /dev/input/event0 2>/dev/null || adb shell getevent -l 2>/dev/null"))
                    val reader = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8), 8192)
                    L.i("A11yKey", "getevent monitor started")
                    var line: String?
                    while (getEventRunning && generation == getEventGeneration) {
                        // A null line, such as after the process exits, ends the loop.
                        line = reader.readLine() ?: break
                        // getevent -l 格式: /dev/input/event0: EV_KEY KEY_VOLUME_UP DOWN
                        //                或: 0001 0073 00000001
                        if (!line.contains("KEY_")) continue
                        // A line is used only if it contains "KEY_", has at least three
                        // whitespace-separated fields, has a first field starting with 0001, and
                        // has second and third fields that both parse as hex.
                        val parts = line.trim().split(Regex("\\s+"))
                        if (parts.size < 3) continue
                        val type = parts[0]
                        // 只处理 EV_KEY (0001)
                        if (!type.startsWith("0001")) continue
                        val keyCode = parts[1].toIntOrNull(16) ?: continue
                        val value = parts[2].toIntOrNull(16) ?: continue
                        // 匹配真话筒键
                        if (keyCode == realtimeKeyCode && value == 1) {
                            L.i("A11yKey", "getevent: keyCode=$keyCode matched, toggling speak")
                            // Same toggle as onKeyEvent, but this path also sends the current gain
                            // and falls back to startService when the foreground start throws.
                            isRealtimeKeySpeaking = !OutsidePlayService.isRealtimeSpeaking()
                            try {
                                ctx.getSharedPreferences("ckzs", Context.MODE_PRIVATE).edit()
                                    .putBoolean("realtime_key_speaking", isRealtimeKeySpeaking).apply()
                            } catch (_: Exception) {}
                            val fgsIntent = Intent("com.fenvevia.ckzs.ACTION_PLAY_OUTSIDE")
                            fgsIntent.setPackage(ctx.packageName)
                            if (isRealtimeKeySpeaking) {
                                fgsIntent.putExtra("command", "startRealtime")
                            } else {
                                fgsIntent.putExtra("command", "stopRealtime")
                            }
                            fgsIntent.putExtra("gain", OutsidePlayService.getGainValue())
                            try {
                                fgsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                ctx.startForegroundService(fgsIntent)
                            } catch (e: Exception) {
                                try { ctx.startService(fgsIntent) } catch (_: Exception) {}
                            }
                        }
                    }
                    // Runs when the loop exits normally; destroying the process keeps getevent
                    // from outliving the reader.
                    reader.close()
                    proc.destroy()
                } catch (e: Exception) {
                    L.e("A11yKey", "getevent monitor error: ${e.message}")
                }
                // Reset even after an error, so a later start call is not blocked by the guard. A
                // newer monitor keeps the flag.
                if (generation == getEventGeneration) getEventRunning = false
                L.i("A11yKey", "getevent monitor stopped")
            }.apply {
                // A daemon thread, so it does not keep the JVM alive.
                name = "getevent-monitor"
                isDaemon = true
                start()
            }
        }

        /**
         * Clearing the flag ends the loop at its next check. The null-checked interrupt does
         * nothing when no thread was started.
         */
        fun stopGetEventMonitor() {
            getEventRunning = false
            try { getEventThread?.interrupt() } catch (_: Exception) {}
        }
    }

    // 递归遍历节点树，找到文本/描述包含指定字符串的节点
    private fun findNodeByText(node: AccessibilityNodeInfo, text: String): AccessibilityNodeInfo? {
        // Searches depth-first in pre-order: description, then text, then each child in order, and
        // returns the first substring match. An empty search text matches the first node with any
        // non-null description or text.
        if (node.contentDescription?.toString()?.contains(text) == true) return node
        if (node.text?.toString()?.contains(text) == true) return node
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val found = findNodeByText(child, text)
            if (found != null) return found
        }
        return null
    }

    // 外部调用：按文本查找可点击节点并点击
    fun clickViewByText(text: String): Boolean {
        // Returns false for no active window, no match, or a first match that is not clickable.
        // Only the first match is tried, even if a later node is clickable.
        val root = rootInActiveWindow ?: return false
        return try {
            val node = findNodeByText(root, text)
            if (node != null && node.isClickable) {
                node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            } else false
        } finally {
            root.recycle()
        }
    }

    // 外部调用：获取当前活动窗口根节点的类名
    fun getCurrentActivityName(): String? {
        // Null when there is no active window or the root has no class name.
        val root = rootInActiveWindow ?: return null
        return try {
            root.className?.toString()
        } finally {
            root.recycle()
        }
    }
}
