/*
 * Runs expressions, scripts and function calls in QuickJS through an injected QuickJsBinding. Each
 * evaluation first pushes the whole vars map into the binding, then evaluates. Afterwards it syncs
 * the JS-side variables back into the caller's map when that map is mutable, so a script's
 * assignments become visible to Kotlin. Globals given to bindGlobal are pushed at once and cleared
 * on reset.
 */
package dev.nymph.auto.runner

import dev.nymph.auto.core.expr.ExprEngine

/**
 * 基于 [QuickJsBinding] 的 QuickJS 求值实现。
 *
 * - `eval(expr, vars)`：推入 vars 后求值 `($expr)`，可变 vars 会尝试回同步。
 * - `run(code, vars)`：执行一段脚本，结束后回同步 vars。
 * - `call(func, args, vars)`：以 `arguments` 全局调用一段函数。
 * - `bindGlobal(name, value)`：注入全局对象。
 *
 * 引擎不吞 [binding.eval] 的异常，由调用方处理。
 */
class QuickJsEngine(private val binding: QuickJsBinding) : ExprEngine {
    private val globals = mutableMapOf<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    @Throws(ExprEngine.ExprException::class)
    override fun eval(expr: String, vars: Map<String, Any?>): Any? {
        binding.pushVars(vars)
        // The parentheses make the text parse as an expression, so an object literal like {a:1} is
        // not read as a block; a failing sync here is swallowed so the value is still returned.
        val v = binding.eval("($expr)")
        (vars as? MutableMap<String, Any?>)?.let { try { binding.syncVars(it) } catch (_: Throwable) {} }
        return v
    }

    @Throws(ExprEngine.ExprException::class)
    override fun evalBool(expr: String, vars: Map<String, Any?>): Boolean =
        when (val v = eval(expr, vars)) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.isNotEmpty() && !v.equals("false", ignoreCase = true)
            else -> false
        }

    /**
     * Any result that is not a List, null included, becomes an empty list.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(ExprEngine.ExprException::class)
    override fun evalArray(expr: String, vars: Map<String, Any?>): List<Any?> =
        eval(expr, vars) as? List<Any?> ?: emptyList()

    @Throws(ExprEngine.ExprException::class)
    override fun run(code: String, vars: MutableMap<String, Any?>): Any? {
        binding.pushVars(vars)
        val result = binding.eval(code) // 脚本内对变量的修改随后同步回 vars
        // Unlike in eval, a syncVars failure here propagates to the caller.
        binding.syncVars(vars)
        return result
    }

    @Throws(ExprEngine.ExprException::class)
    override fun call(func: String, args: List<Any?>, vars: MutableMap<String, Any?>): Any? {
        binding.pushVars(vars)
        binding.pushGlobal("arguments", args)
        // Arguments are passed as the "arguments" global and spread into the call; for example,
        // func "(a,b)=>a+b" with args [1,2] evaluates to 3.
        val result = binding.eval("($func)(...arguments)")
        binding.syncVars(vars)
        return result
    }

    override fun bindGlobal(name: String, value: Any?) {
        globals[name] = value
        binding.pushGlobal(name, value)
    }

    override fun reset() {
        globals.clear()
        binding.reset()
    }

    companion object {
        /**
         * 把 [api] 作 `zdjl` 全局绑定、`api.vars` 作 `vars` 暴露。
         * 对 [QuickJsEngine] 不做任何事。
         */
        fun installShim(engine: ExprEngine, api: ZdjlApi) {
            if (engine is QuickJsEngine) return
            engine.bindGlobal("zdjl", api)
            engine.bindGlobal("vars", api.getVars())
        }
    }
}
