/*
 * Implements ExprEngine with expression evaluation only: eval and evalBool both go through
 * SimpleExpr.eval, while arrays, scripts, function calls and globals do nothing (an empty list,
 * null, or the value ignored).
 */
package dev.nymph.auto.runner

import dev.nymph.auto.core.expr.ExprEngine

/**
 * 内存版表达式求值实现：求值委托给 [SimpleExpr]，其余能力为空实现。
 * 完整脚本能力走 [QuickJsEngine]。
 */
class InMemoryEngine : ExprEngine {
    override fun eval(expr: String, vars: Map<String, Any?>): Any? =
        SimpleExpr.eval(expr, vars)

    /**
     * Truthiness of the SimpleExpr result: 0 or 0.0 gives false, "0" gives true because it is
     * non-empty and not "false", "FALSE" gives false, and null or any other type gives false.
     */
    override fun evalBool(expr: String, vars: Map<String, Any?>): Boolean =
        when (val v = SimpleExpr.eval(expr, vars)) {
            is Boolean -> v
            is Number -> v.toDouble() != 0.0
            is String -> v.isNotEmpty() && !v.equals("false", ignoreCase = true)
            else -> false
        }

    override fun evalArray(expr: String, vars: Map<String, Any?>): List<Any?> = emptyList()

    override fun run(code: String, vars: MutableMap<String, Any?>): Any? = null

    override fun call(func: String, args: List<Any?>, vars: MutableMap<String, Any?>): Any? = null

    override fun bindGlobal(name: String, value: Any?) {
        // 内存版不保存 global。
    }

    override fun reset() {}
}
