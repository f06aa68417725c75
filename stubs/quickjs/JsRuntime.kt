package quickjs

import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable

/**
 * Stand-in for the QuickJS runtime behind libquickjs-jni.so (not served here): quickjs-jni.c hands
 * each QuickJsNative call to one of these, and it evaluates on GraalJS. Values travel as JSON
 * strings, "" stands for undefined and a JS error comes back as `{"__nymph_error__": message}`.
 * Scripts see `vars` and `zdjl`, whose methods call the callback's `onCall(method, argsJson)`.
 */
class JsRuntime private constructor(private val callback: Any) {
    private val onCall = callback.javaClass.getMethod("onCall", String::class.java, String::class.java)
    private var context = open()

    private fun open(): Context = Context.newBuilder("js").engine(engine).build().also { cx ->
        cx.eval("js", PRELUDE).execute(ProxyExecutable { a -> onCall.invoke(callback, a[0].asString(), a[1].asString()) })
    }

    private fun js(fn: String, vararg args: Any): Value = context.eval("js", fn).execute(*args)

    fun eval(code: String): String = try {
        js("(v) => v === undefined ? '' : JSON.stringify(v) ?? ''", context.eval("js", code)).asString()
    } catch (e: PolyglotException) {
        JsonObject(mapOf("__nymph_error__" to JsonPrimitive(e.message?.lineSequence()?.first()))).toString()
    }

    fun setVarsObject(mapJson: String) { js("(j) => { vars = JSON.parse(j) }", mapJson) }

    fun setVar(name: String, valueJson: String) { js("(k, j) => { vars[k] = JSON.parse(j) }", name, valueJson) }

    fun syncVars(): String = js("() => JSON.stringify(vars)").asString()

    fun setGlobal(name: String, valueJson: String) { js("(k, j) => { globalThis[k] = JSON.parse(j) }", name, valueJson) }

    /** Interrupts a running eval, waiting a moment for it to stop. */
    fun interrupt() { runCatching { context.interrupt(Duration.ofSeconds(1)) } }

    fun reset() {
        context.close()
        context = open()
    }

    fun close() = context.close()

    companion object {
        private val engine by lazy { Engine.newBuilder().option("engine.WarnInterpreterOnly", "false").build() }

        private const val PRELUDE = """(call) => {
            globalThis.vars = {};
            globalThis.zdjl = {};
            for (const m of ['check', 'log', 'toast', 'sleep', 'findImage', 'findText', 'deviceInfo'])
                zdjl[m] = (...args) => JSON.parse(call(m, JSON.stringify(args)));
        }"""

        @JvmStatic
        fun create(callback: Any): JsRuntime = JsRuntime(callback)
    }
}
