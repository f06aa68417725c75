package dev.nymph.auto.runner

import dev.nymph.auto.core.expr.ExprEngine

/**
 * QuickJS 的调用边界。
 *
 * [QuickJsEngine] 在此接口上实现引擎语义，具体实现通过构造注入传给 [QuickJsEngine]。
 */
interface QuickJsBinding {
    /**
     * Script errors are declared as ExprException; QuickJsEngine passes them on unchanged.
     */
    @Throws(ExprEngine.ExprException::class)
    fun eval(code: String): Any?
    fun pushVars(vars: Map<String, Any?>)
    fun pushVar(name: String, value: Any?)
    fun pushGlobal(name: String, value: Any?)
    fun reset()

    /** 脚本执行结束后，把 JS 当前变量状态回传给 Kotlin 侧。默认不做任何事。 */
    fun syncVars(vars: MutableMap<String, Any?>) {}

    /** 释放底层资源。 */
    fun dispose()
}
