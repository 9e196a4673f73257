/*
 * Looks up a SomeIP HIDL service through reflective HwBinder lookups and sends raw transactions to
 * it, decoding replies from HwParcel and HwBlob by hand. checkAvailable stores the first binder it
 * finds in the shared hwBinder field, and every transaction method needs that field.
 * registerCallback stores the returned handle in proxyHandle, which getAttribute, subscribe and
 * release reuse. getSteeringAngle chains the steps: lookup, then startService, then getAttribute
 * for three topics, with each outcome collected into a ResultMap rather than thrown. All
 * transactions go through hwTransact, and release clears the shared state so the service must be
 * looked up again.
 */
package com.fenvevia.ckzs.can

import com.fenvevia.ckzs.L
import q1.ResultList
import q1.ResultMap

/**
 * Reads SomeIP data via the HIDL vendor.ts.someip@1.0 services
 * (ISomeIpServer / ISomeIp / ISomeIpClient).
 *
 * Talks to the services through reflection on android.os.HwBinder,
 * HwParcel and HwBlob.
 */
object SomeIpHidlProvider {
    private const val TAG = "SomeIpHidl"
    /**
     * Instance name passed as the second argument of every HwBinder.getService lookup in
     * checkAvailable.
     */
    private const val DAEMON_NAME = "SomeIpDaemon"
    /**
     * Interface token written by getAttribute, registerCallback and release; it is also the second
     * candidate tried by checkAvailable.
     */
    private const val SOMEIP_IFACE = "vendor.ts.someip@1.0::ISomeIp"

    /**
     * First candidate in checkAvailable's lookup order, and the token startService writes.
     */
    private const val SOMEIP_SERVER_IFACE = "vendor.ts.someip@1.0::ISomeIpServer"
    private val DUMMY_BINDER = Any()

    /**
     * Service binder shared by all transaction methods. It is set only by checkAvailable and
     * cleared by release, so the other public calls report "no binder" until a lookup has
     * succeeded; registerCallback and getSteeringAngle are the exceptions because they run the
     * lookup themselves.
     */
    private var hwBinder: Any? = null
    /**
     * Handle from the last registerCallback reply, with -1 meaning none. getAttribute substitutes
     * 0 while it is negative, subscribe sends it unchanged, and release sends it only when it is
     * non-negative.
     */
    private var proxyHandle: Int = -1

    /**
     * Resolved lazily on first use, so a missing class surfaces as an exception inside the calling
     * method's try block rather than during object initialisation.
     */
    private val clsHwBinder: Class<*> by lazy { Class.forName("android.os.HwBinder") }
    private val clsHwParcel: Class<*> by lazy { Class.forName("android.os.HwParcel") }

    // vendor.ts.someip@1.0 TOPIC 常量
    private const val TOPIC_STEER_ANGLE = 754975056L  // 转向角度
    private const val TOPIC_DR_ST_ASSIS = 616562704L  // 驾驶辅助状态
    private const val TOPIC_EPS_PERM = 616562707L     // EPS权限

    private val clsHwBlob: Class<*> by lazy { Class.forName("android.os.HwBlob") }
    /**
     * Object passed to the service at registration. It stays referenced here after registration,
     * including after release.
     */
    private var callbackBinder: Any? = null
    /**
     * True only when the last registerCallback reply carried result code 0; release checks it
     * before sending the release transaction.
     */
    private var callbackRegistered = false
    private val clsIHwBinder: Class<*> by lazy { Class.forName("android.os.IHwBinder") }

    /**
     * Runs once, on first access to the object. Library load failures are logged and swallowed so
     * the object still initialises, and later reflective calls decide whether the service can be
     * reached.
     */
    init {
        try {
            System.loadLibrary("someip_hidl")
            L.i(TAG, "someip_hidl native library loaded")
        } catch (e: UnsatisfiedLinkError) {
            L.w(TAG, "Failed to load someip_hidl: ${e.message}")
        } catch (e: Exception) {
            L.w(TAG, "Failed to load someip_hidl: ${e.message}")
        }
        // 加载系统 HIDL 库 (via Runtime.load)
        loadSystemHidlLibs()
        // Starts with no registration handle, so getAttribute sends 0 until registerCallback
        // stores one.
        proxyHandle = -1
    }

    fun checkAvailable(): ResultMap {
        val result = ResultMap()
        result["available"] = false
        // Tried in this order, and the first non-null binder wins, so later interfaces are not
        // queried. For example, if the server lookup throws and the base lookup returns a binder,
        // the result holds error_server together with available=true, the base token as iface and
        // type "base".
        val interfaces = listOf(
            SOMEIP_SERVER_IFACE to "server",
            SOMEIP_IFACE to "base",
            "vendor.ts.someip@1.0::ISomeIpClient" to "client"
        )
        for ((iface, type) in interfaces) {
            try {
                // A missing HwBinder class or method throws here and is recorded under that
                // interface's type instead of aborting the loop.
                val getService = clsHwBinder.getMethod("getService", String::class.java, String::class.java)
                val binder = getService.invoke(null, iface, DAEMON_NAME)
                if (binder != null) {
                    hwBinder = binder
                    result["available"] = true
                    result["iface"] = iface
                    result["type"] = type
                    L.i(TAG, "HIDL $iface available (type=$type)")
                    return result
                }
            } catch (e: Exception) {
                result["error_$type"] = "${e.javaClass.simpleName}: ${e.message}"
            }
        }
        // Reached only when no lookup returned a binder; hwBinder keeps whatever value an earlier
        // successful call stored.
        result["error"] = "all interfaces returned null"
        L.w(TAG, "HIDL SomeIpServer not available")
        return result
    }

    /**
     * Reads one topic's current value with transaction code 3 on the stored binder. A zero status
     * gives success true. A non-zero status still returns the decoded fields, but with success
     * false. Any reflective or parcel error returns an error string instead. The reply is expected
     * to hold an int32 status, then a 32-byte value struct whose payload sits in an embedded
     * buffer.
     */
    fun getAttribute(topic: Long): ResultMap {
        val result = ResultMap()
        // The topic is shown as uppercase hex in the result; for example, 255 becomes 0xFF.
        result["topic"] = "0x${topic.toString(16).uppercase()}"
        result["success"] = false

        val binder = hwBinder ?: run { result["error"] = "no binder"; return result }

        // 使用 registerCallback() 返回的 handle，未注册时为 0
        val h = if (proxyHandle >= 0) proxyHandle else 0

        var reply: Any? = null
        try {
            reply = hwTransact(binder, 3) { req ->  // getAttribute = code 3
                writeInterfaceToken(req, SOMEIP_IFACE)
                writeInt32(req, h)
                writeInt64(req, topic)
            }

            // Reads must follow the reply's field order: status first, then the value struct, then
            // its embedded payload.
            val status = readInt32(reply)
            result["status"] = status

            // 32 字节的值结构: timeStamp@0, replyTopic@8, payload@16, payloadSize@24
            val valueBlob = readBuffer(reply, 32)
            val timeStamp = blobGetInt64(valueBlob, 0)
            val replyTopic = blobGetInt64(valueBlob, 8)
            // Only the 32 bits at offset 24 are read as the payload length.
            val payloadSize = blobGetInt32(valueBlob, 24)

            result["timeStamp"] = timeStamp
            result["replyTopic"] = "0x${replyTopic.toString(16).uppercase()}"
            result["payloadSize"] = payloadSize

            // These bounds guard the allocation. A size of zero or less, or of 1024 or more, skips
            // payload decoding and leaves only payloadSize in the result.
            if (payloadSize > 0 && payloadSize < 1024) {
                val bufHandle = blobHandle(valueBlob)
                // The payload is a child buffer of the value struct, located through the struct's
                // handle and the pointer slot at offset 16 inside it.
                val contentBlob = readEmbeddedBuffer(reply, payloadSize.toLong(), bufHandle, 16, true)
                val bytes = ByteArray(payloadSize) { blobGetInt8(contentBlob, it.toLong()) }
                // Each byte is masked to 0..255 before formatting, so -1 prints as FF instead of a
                // sign-extended value.
                result["payloadHex"] = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

                // Only the steering topic gets a numeric decode; other topics return the raw hex
                // alone.
                if (topic == TOPIC_STEER_ANGLE && payloadSize >= 4) {
                    // Assembles the first four bytes little-endian into a signed 32-bit value; the
                    // infix calls run left to right, so each byte is masked before it is shifted.
                    // For example, bytes 10 27 00 00 give 10000, reported as angleValue 1000.0,
                    // and FF FF FF FF give -1, reported as -0.1.
                    val raw = (bytes[3].toInt() and 0xFF shl 24) or
                              (bytes[2].toInt() and 0xFF shl 16) or
                              (bytes[1].toInt() and 0xFF shl 8) or
                              (bytes[0].toInt() and 0xFF)
                    result["intValue"] = raw
                    result["angleValue"] = raw / 10.0
                }
            }

            // When a read throws, the catch below releases the reply parcel instead.
            result["success"] = status == 0
            releaseParcel(reply)

            L.d(TAG, "getAttribute topic=0x${topic.toString(16)} status=$status payloadSize=$payloadSize")
        } catch (e: Exception) {
            result["error"] = "${e.javaClass.simpleName}: ${e.message}"
            L.w(TAG, "getAttribute failed: ${e.message}")
            // reply is still null when hwTransact itself threw; in that case hwTransact has
            // already released its own reply parcel.
            reply?.let { releaseParcel(it) }
        }
        return result
    }

    /**
     * Does a fresh lookup on every call, replacing any stored binder, then starts the server side
     * before reading three topics. Each topic's ResultMap is stored whole, and angle and angleInt
     * are copied up only when the steering read succeeded and decoded a value.
     */
    fun getSteeringAngle(): ResultMap {
        val result = ResultMap()
        result["source"] = "someip_hidl"

        val avail = checkAvailable()
        result["hidlAvailable"] = avail.getBoolean("available", false)
        if (!avail.getBoolean("available", false)) {
            // A failed lookup always sets error, so the "not available" default is not used on
            // that path.
            result["error"] = avail.getString("error", "not available")
            return result
        }

        // 启动服务
        result["startService"] = startService()

        val steer = getAttribute(TOPIC_STEER_ANGLE)
        result["steerAngle"] = steer
        if (steer.getBoolean("success", false)) {
            if (steer.has("angleValue")) result["angle"] = steer.getDouble("angleValue")
            if (steer.has("intValue")) result["angleInt"] = steer.getInt("intValue")
        }

        // 读取驾驶辅助状态与 EPS 权限 TOPIC，失败时忽略
        try {
            val drSt = getAttribute(TOPIC_DR_ST_ASSIS)
            result["drStAssis"] = drSt
        } catch (_: Exception) {}

        try {
            val epsPerm = getAttribute(TOPIC_EPS_PERM)
            result["epsPerm"] = epsPerm
        } catch (_: Exception) {}

        return result
    }

    // ---- JNI native methods ----

    external fun nativeCheckAvailable(): Boolean
    external fun nativeCreateCallbackBinder(): Int
    external fun nativeGetAttribute(topic: Long): String
    external fun nativeGetSteeringAngle(): String

    // ---- Reflection helpers ----

    // ============================================================
    // 直接 HIDL Binder Transact (纯 Java 反射)
    // ============================================================

    private fun hwTransact(binder: Any, txCode: Int, writeArgs: (Any) -> Unit): Any {
        val reqParcel = clsHwParcel.getConstructor().newInstance()
        val replyParcel = clsHwParcel.getConstructor().newInstance()
        try {
            writeArgs(reqParcel)
            // Resolved on IHwBinder rather than on the binder's concrete class, so any
            // implementation returned by getService can be invoked.
            val transactMethod = clsIHwBinder.getMethod(
                "transact", Int::class.javaPrimitiveType, clsHwParcel, clsHwParcel, Int::class.javaPrimitiveType
            )
            transactMethod.invoke(binder, txCode, reqParcel, replyParcel, 0)
            // Must run before any reply is read. A failure here skips releaseTemporaryStorage on
            // the request parcel, which is freed only on the success path.
            clsHwParcel.getMethod("verifySuccess").invoke(replyParcel)
            clsHwParcel.getMethod("releaseTemporaryStorage").invoke(reqParcel)
            return replyParcel
        } catch (e: Exception) {
            try { clsHwParcel.getMethod("release").invoke(replyParcel) } catch (_: Exception) {}
            throw e
        }
    }

    /** 加载系统 HIDL 库到当前进程 (通过 Runtime.load) */
    private fun loadSystemHidlLibs() {
        val libs = listOf(
            "hwbinder" to "/system/lib64/libhwbinder.so",
            "hidlbase" to "/system/lib64/libhidlbase.so",
            "hidltransport" to "/system/lib64/libhidltransport.so",
            "vendor.ts.someip@1.0" to "/system/lib64/vendor.ts.someip@1.0.so"
        )
        var loaded = 0
        for ((name, path) in libs) {
            try {
                Runtime.getRuntime().load(path)
                L.i(TAG, "Loaded system lib: $name")
                loaded++
            } catch (e: UnsatisfiedLinkError) {
                L.w(TAG, "Cannot load $name via System.load (namespace restricted): ${e.message}")
            } catch (e: Exception) {
                L.w(TAG, "Failed to load $name: ${e.message}")
            }
        }
        L.i(TAG, "System HIDL libs loaded: $loaded/${libs.size}")
    }

    /**
     * This and the other parcel and blob helpers resolve their method by reflection on every call
     * and forward the arguments unchanged; a missing method or a failed invoke surfaces as an
     * exception in the caller's catch.
     */
    private fun writeInterfaceToken(parcel: Any, token: String) {
        val method = clsHwParcel.getMethod("writeInterfaceToken", String::class.java)
        method.invoke(parcel, token)
    }

    private fun writeInt32(parcel: Any, value: Int) {
        // The primitive class is needed for getMethod to match HwParcel's int parameter; the boxed
        // Integer class would not match.
        val method = clsHwParcel.getMethod("writeInt32", Int::class.javaPrimitiveType)
        method.invoke(parcel, value)
    }

    private fun writeInt64(parcel: Any, value: Long) {
        val method = clsHwParcel.getMethod("writeInt64", Long::class.javaPrimitiveType)
        method.invoke(parcel, value)
    }

    private fun readInt32(parcel: Any): Int {
        val method = clsHwParcel.getMethod("readInt32")
        return method.invoke(parcel) as Int
    }


    /**
     * Reads the next top-level buffer of the given byte size; the non-null assertion turns a null
     * result into an exception the caller catches.
     */
    private fun readBuffer(parcel: Any, size: Long): Any {
        val method = clsHwParcel.getMethod("readBuffer", Long::class.javaPrimitiveType)
        return method.invoke(parcel, size)!!
    }

    /**
     * Reads a child buffer belonging to the parent buffer identified by handle, at the given byte
     * offset inside that parent.
     */
    private fun readEmbeddedBuffer(parcel: Any, size: Long, handle: Int, offset: Long, forceFlush: Boolean): Any {
        val method = clsHwParcel.getMethod("readEmbeddedBuffer",
            Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
        return method.invoke(parcel, size, handle, offset, forceFlush)!!
    }

    private fun blobGetInt64(blob: Any, offset: Long): Long {
        val method = clsHwBlob.getMethod("getInt64", Long::class.javaPrimitiveType)
        return method.invoke(blob, offset) as Long
    }

    private fun blobGetInt8(blob: Any, offset: Long): Byte {
        val method = clsHwBlob.getMethod("getInt8", Long::class.javaPrimitiveType)
        return method.invoke(blob, offset) as Byte
    }

    private fun blobGetInt32(blob: Any, offset: Long): Int {
        val method = clsHwBlob.getMethod("getInt32", Long::class.javaPrimitiveType)
        return method.invoke(blob, offset) as Int
    }

    private fun blobHandle(blob: Any): Int {
        val method = clsHwBlob.getMethod("handle")
        return method.invoke(blob) as Int
    }

    /**
     * The cast to a list of strings is unchecked, so a wrong element type would fail only when an
     * element is used.
     */
    private fun readStringVector(parcel: Any): List<String> {
        val method = clsHwParcel.getMethod("readStringVector")
        @Suppress("UNCHECKED_CAST")
        return method.invoke(parcel) as List<String>
    }

    /**
     * Errors during release are swallowed, so cleanup never replaces the caller's result or
     * exception.
     */
    private fun releaseParcel(parcel: Any) {
        try {
            clsHwParcel.getMethod("release").invoke(parcel)
        } catch (_: Exception) {}
    }

    // ============================================================
    // HIDL 服务控制接口
    // ============================================================

    /** 查询接口链条，验证连接与协议链 */
    fun queryInterfaceChain(): ResultMap {
        val result = ResultMap()
        val binder = hwBinder ?: run { result["error"] = "no binder"; return result }
        try {
            val reply = hwTransact(binder, 256067662) { req -> // IBase interfaceChain
                writeInterfaceToken(req, "android.hidl.base@1.0::IBase")
            }
            val chain = readStringVector(reply)
            result["chain"] = ResultList(chain)
            releaseParcel(reply)
        } catch (e: Exception) {
            result["error"] = "${e.javaClass.simpleName}: ${e.message}"
        }
        return result
    }

    /** 注册回调 binder */
    fun registerCallback(): ResultMap {
        val result = ResultMap()
        if (hwBinder == null) {
            val avail = checkAvailable()
            if (!avail.getBoolean("available", false)) return avail
        }
        val binder = hwBinder ?: run { result["error"] = "no binder"; return result }

        try {
            // createCallbackBinder returns null only after both of its construction attempts have
            // failed.
            val callbackObj = createCallbackBinder() ?: run {
                result["error"] = "failed to create callback binder"
                return result
            }
            // Stored before the transaction, so it stays set even if the transaction then fails.
            callbackBinder = callbackObj

            val reply = hwTransact(binder, 1) { req -> // registerCallback = code 1
                writeInterfaceToken(req, SOMEIP_IFACE)
                writeStrongBinder(req, callbackObj)
            }
            val resCode = readInt32(reply)
            val handle = readInt32(reply)
            releaseParcel(reply)
            proxyHandle = handle
            callbackRegistered = resCode == 0
            result["resCode"] = resCode
            result["handle"] = handle
            result["registered"] = callbackRegistered
            L.i(TAG, "registerCallback resCode=$resCode handle=$handle")
        } catch (e: Exception) {
            result["error"] = "${e.javaClass.simpleName}: ${e.message}"
            L.w(TAG, "registerCallback failed: ${e.message}")
        }
        return result
    }

    /** 注销回调 */
    fun release() {
        val binder = hwBinder ?: return
        if (callbackRegistered && proxyHandle >= 0) {
            try {
                hwTransact(binder, 2) { req -> // release = code 2
                    writeInterfaceToken(req, SOMEIP_IFACE)
                    writeInt32(req, proxyHandle)
                }
            } catch (_: Exception) {}
        }
        hwBinder = null
        proxyHandle = -1
        callbackRegistered = false
    }

    /** 启动SOMEIP客户端服务 (ISomeIpClient.start) */
    fun startClient(): ResultMap {
        val result = ResultMap()
        val binder = hwBinder ?: run { result["error"] = "no binder"; return result }
        try {
            val reply = hwTransact(binder, 5) { req -> // start = code 5
                writeInterfaceToken(req, "vendor.ts.someip@1.0::ISomeIpClient")
                writeInt32(req, 0)
                writeInt64(req, 0)
            }
            val status = readInt32(reply)
            releaseParcel(reply)
            result["status"] = status
            L.i(TAG, "startClient status=$status")
        } catch (e: Exception) {
            result["error"] = "${e.javaClass.simpleName}: ${e.message}"
        }
        return result
    }

    /** 启动SOMEIP服务端服务 (ISomeIpServer.start) */
    fun startService(): ResultMap {
        val result = ResultMap()
        val binder = hwBinder ?: run { result["error"] = "no binder"; return result }
        try {
            val reply = hwTransact(binder, 5) { req -> // start = code 5
                writeInterfaceToken(req, "vendor.ts.someip@1.0::ISomeIpServer")
                writeInt32(req, 0)
                writeInt64(req, 0)
            }
            val status = readInt32(reply)
            releaseParcel(reply)
            result["status"] = status
            L.i(TAG, "startService status=$status")
        } catch (e: Exception) {
            result["error"] = "${e.javaClass.simpleName}: ${e.message}"
        }
        return result
    }

    /** 订阅 TOPIC (ISomeIpClient.subscribe) */
    fun subscribe(topic: Long): ResultMap {
        val result = ResultMap()
        val binder = hwBinder ?: run { result["error"] = "no binder"; return result }
        try {
            val reply = hwTransact(binder, 7) { req ->
                writeInterfaceToken(req, "vendor.ts.someip@1.0::ISomeIpClient")
                writeInt32(req, proxyHandle)
                writeInt64(req, topic)
            }
            val status = readInt32(reply)
            releaseParcel(reply)
            result["status"] = status
            L.i(TAG, "subscribe topic=0x${topic.toString(16)} status=$status")
        } catch (e: Exception) {
            result["error"] = "${e.javaClass.simpleName}: ${e.message}"
        }
        return result
    }

    /** 构建回调 binder — 使用 Java Proxy 实现 IHwBinder 接口，失败时回退到 BpHwBinder */
    private fun createCallbackBinder(): Any? {
        try {
            val iHwBinderClass = Class.forName("android.os.IHwBinder")
            // Inside this lambda, this is the enclosing provider object, so hashCode and equals
            // use that object's identity.
            val handler = java.lang.reflect.InvocationHandler { _, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(this)
                    "equals" -> args?.get(0) === this
                    "toString" -> "SomeIpCallbackProxy"
                    else -> null
                }
            }
            val proxy = java.lang.reflect.Proxy.newProxyInstance(
                iHwBinderClass.classLoader,
                arrayOf(iHwBinderClass),
                handler
            )
            L.i(TAG, "Created IHwBinder proxy: ${proxy.javaClass.name}")
            return proxy
        } catch (e: Exception) {
            L.w(TAG, "IHwBinder Proxy failed: ${e.message}")
        }
        try {
            val bpHwBinderClass = Class.forName("android.os.BpHwBinder")
            val ctors = bpHwBinderClass.declaredConstructors
            // With no declared constructors the fallback is skipped and null is returned.
            if (ctors.isNotEmpty()) {
                val ctor = ctors[0]
                L.i(TAG, "BpHwBinder ctor: $ctor, params: ${ctor.parameterTypes.map { it.name }}")
                // Allows a non-public constructor to be invoked.
                ctor.isAccessible = true
                val args = ctor.parameterTypes.map { type ->
                    when {
                        type == Int::class.javaPrimitiveType -> 0 as Any
                        type == Long::class.javaPrimitiveType -> 0L as Any
                        else -> null
                    }
                }.toTypedArray()
                val instance = ctor.newInstance(*args)
                L.i(TAG, "Created BpHwBinder via $ctor: ${instance.javaClass.name}")
                return instance
            }
        } catch (e: Exception) {
            L.w(TAG, "BpHwBinder reflection failed: ${e.message}")
        }
        L.w(TAG, "All callback binder creation methods failed")
        return null
    }

    /** 写入 strong binder 到 parcel */
    private fun writeStrongBinder(parcel: Any, binder: Any?) {
        val iHwBinderClass = Class.forName("android.os.IHwBinder")
        clsHwParcel.getMethod("writeStrongBinder", iHwBinderClass).invoke(parcel, binder)
    }
}
