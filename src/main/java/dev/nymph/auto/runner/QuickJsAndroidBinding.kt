/*
 * Bridges a native QuickJS runtime to Kotlin: it pushes variables in, evaluates scripts, copies
 * changed variables back out, and answers native calls made by scripts. Every value crosses the
 * boundary as JSON text, built by encode and read back by decode. The native handle in ptr is
 * shared by all methods. It is set once in init, and after dispose most methods do nothing while
 * eval throws. Script calls arrive through onCall, which runs suspending api methods on a
 * background coroutine and blocks until they finish.
 */
package dev.nymph.auto.runner

import dev.nymph.auto.core.expr.ExprEngine
import dev.nymph.auto.core.log.RunLog
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * Android 侧 QuickJS 绑定。
 *
 * - 运行时由 [QuickJsNative] 创建与管理。
 * - 变量、返回值与原生调用参数均以 JSON 字符串在 native 与 Kotlin 之间传递。
 * - 脚本发起的原生调用经 [onCall] 分发到 [ZdjlApi]。
 */
class QuickJsAndroidBinding(private val api: ZdjlApi) : QuickJsBinding {

    /**
     * Handle to the native runtime; 0 means there is no runtime, so the guards in every method
     * check it before touching native code.
     */
    private var ptr: Long = 0L

    init {
        // Construction fails outright if the library is missing or create returns 0, so a live
        // instance starts with a nonzero handle.
        if (!QuickJsNative.available) error("libquickjs-jni.so 不可用")
        ptr = QuickJsNative.create(this)
        if (ptr == 0L) error("QuickJS 运行时创建失败")
    }

    override fun pushVar(name: String, value: Any?) {
        if (ptr == 0L) return
        QuickJsNative.setVar(ptr, name, encode(value).toString())
    }

    override fun pushVars(vars: Map<String, Any?>) {
        if (ptr == 0L) return
        // The whole map goes over as one JSON object in a single native call, rather than one
        // setVar call per entry.
        QuickJsNative.setVarsObject(ptr, encodeMap(vars).toString())
    }

    override fun pushGlobal(name: String, value: Any?) {
        if (ptr == 0L) return
        QuickJsNative.setGlobal(ptr, name, encode(value).toString())
    }

    override fun eval(code: String): Any? {
        if (ptr == 0L) throw ExprEngine.ExprException("QuickJS 已释放")
        val raw = QuickJsNative.eval(ptr, code)
        // An empty reply from native means no value, which is different from the JSON text null.
        if (raw.isEmpty()) return null
        val parsed = runCatching { json.parseToJsonElement(raw) }
        if (parsed.isFailure) {
            throw ExprEngine.ExprException("QuickJS 返回非 JSON：$raw")
        }
        val root = parsed.getOrThrow()
        // Native reports a JS exception as an object with this marker key. For
        // {"__nymph_error__":"x is undefined"}, toString yields the quoted text, and trim('"')
        // strips the quotes to give x is undefined.
        if (root is JsonObject && root.containsKey(ERROR_KEY)) {
            val msg = root[ERROR_KEY]?.toString()?.trim('"') ?: "JS 异常"
            throw ExprEngine.ExprException(msg)
        }
        return decode(root)
    }

    override fun syncVars(vars: MutableMap<String, Any?>) {
        if (ptr == 0L) return
        val raw = QuickJsNative.syncVars(ptr)
        // A snapshot that cannot be parsed, or is not an object, leaves vars untouched.
        val obj = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            ?: return
        for ((k, v) in obj) {
            val nv = decode(v)
            // Only new or changed entries are written, and keys missing from the snapshot are
            // never removed from vars.
            if (vars.containsKey(k) && vars[k] == nv) continue
            vars[k] = nv
        }
    }

    override fun reset() {
        if (ptr != 0L) QuickJsNative.reset(ptr)
    }

    override fun dispose() {
        if (ptr != 0L) {
            QuickJsNative.destroy(ptr)
            // Clearing the handle makes a second dispose a no-op, and makes eval throw afterwards.
            ptr = 0L
        }
    }

    /** 请求打断当前 eval。 */
    fun requestInterrupt() { if (ptr != 0L) QuickJsNative.interrupt(ptr) }

    // ---- 回调入口（被 native JNI 调用）----

    /** @param method 原生函数名 @param argsJson 参数 JSON 数组 @return JSON 结果字符串。 */
    @Suppress("unused") // 由 jni 调用
    fun onCall(method: String, argsJson: String): String {
        // Bad or non-array arguments become an empty list, so each branch falls back to 0L or "".
        val args = runCatching {
            val el = json.parseToJsonElement(argsJson)
            if (el is JsonArray) el.map { decode(it) } else emptyList()
        }.getOrElse { emptyList() }
        // Numbers decode as Double, so sleep(1500) gives 1500.0, and toLong turns that into 1500.
        // An unknown method name yields null, which is sent back as the text null.
        val result: Any? = when (method) {
            "sleep" -> runBlockingSync { api.sleep((args.getOrNull(0) as? Number)?.toLong() ?: 0L) }
            "log" -> {
                api.log(args.getOrNull(0)?.toString() ?: "")
                null
            }
            "toast" -> runBlockingSync { api.toast(args.getOrNull(0)?.toString() ?: "") }
            "deviceInfo" -> api.deviceInfo()
            "findText" -> runBlockingSync { api.findText(args.getOrNull(0)?.toString() ?: "") }
            "findImage" -> runBlockingSync { api.findImage(args.getOrNull(0)?.toString() ?: "") }
            "check" -> runBlockingSync { api.check(args.getOrNull(0)?.toString() ?: "") }
            else -> null
        }
        return encode(result).toString()
    }

    // ---- 类型化编解码工具 ----

    private fun encodeMap(map: Map<String, Any?>): JsonObject = buildJsonObject {
        for ((k, v) in map) put(k, encode(v))
    }

    @Suppress("CognitiveComplexMethod")
    private fun encode(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Boolean -> JsonPrimitive(v)
        is Int -> JsonPrimitive(v)
        is Long -> JsonPrimitive(v)
        is Float -> if (v.isNaN() || v.isInfinite()) JsonNull else JsonPrimitive(v)
        is Double -> if (v.isNaN() || v.isInfinite()) JsonNull else JsonPrimitive(v)
        is Number -> JsonPrimitive(v.toDouble())
        is CharSequence -> JsonPrimitive(v.toString())
        is Array<*> -> buildJsonArray { for (e in v) add(encode(e)) }
        is List<*> -> buildJsonArray { for (e in v) add(encode(e)) }
        is Map<*, *> -> buildJsonObject { for ((k, e) in v) put(k.toString(), encode(e)) }
        is Pair<*, *> -> buildJsonArray { add(encode(v.first)); add(encode(v.second)) }
        else -> JsonPrimitive(v.toString())
    }

    private fun decode(el: JsonElement): Any? = when (el) {
        is JsonNull -> null
        is JsonPrimitive -> when {
            el.isString -> el.content
            else -> el.content.toBooleanStrictOrNull() ?: el.content.toDoubleOrNull() ?: el.content
        }
        is JsonArray -> el.map { decode(it) }
        is JsonObject -> el.entries.associate { it.key to decode(it.value) }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        private const val ERROR_KEY = "__nymph_error__"

        /** 在后台协程中执行挂起调用并阻塞等待结果；失败时记录日志并返回 null。 */
        private fun <T> runBlockingSync(block: suspend () -> T): T? {
            // Blocks the calling native thread until block has run on Dispatchers.Default. An
            // interrupted await is swallowed, so ret can still be null and the method returns
            // null.
            val done = CountDownLatch(1)
            var ret: Result<T>? = null
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope.launch { ret = runCatching { block() }; done.countDown() }
            runCatching { done.await() }
            scope.cancel()
            // A success whose value is null and a logged failure both end up returning null.
            return ret?.getOrNull() ?: ret?.exceptionOrNull()?.let {
                RunLog.e("QuickJs", "原生上调失败：${it.message}")
                null
            }
        }
    }
}
