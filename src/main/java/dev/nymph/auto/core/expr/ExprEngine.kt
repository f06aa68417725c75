/*
 * Defines the contract for an expression engine. It evaluates values, booleans and lists against a
 * read-only variable map, runs code or calls functions against a mutable map, binds globals and
 * resets its context. ConditionEvaluator relies on evalBool and treats any failure as false.
 */
package dev.nymph.auto.core.expr

/**
 * 表达式引擎抽象。
 */
interface ExprEngine {
    /**
     * 对表达式求值，[vars] 为可见变量。
     */
    @Throws(ExprException::class)
    fun eval(expr: String, vars: Map<String, Any?>): Any?

    /**
     * 执行代码（有副作用），返回最后求值结果。
     */
    @Throws(ExprException::class)
    fun run(code: String, vars: MutableMap<String, Any?>): Any?

    /** 调用函数 [func]，[args] 为参数列表，返回函数返回值。 */
    @Throws(ExprException::class)
    fun call(func: String, args: List<Any?>, vars: MutableMap<String, Any?>): Any?

    /** 对表达式求值并返回列表。 */
    @Throws(ExprException::class)
    fun evalArray(expr: String, vars: Map<String, Any?>): List<Any?>

    /** 把对象绑定为全局变量。 */
    fun bindGlobal(name: String, value: Any?)

    /** 评估布尔条件。 */
    @Throws(ExprException::class)
    fun evalBool(expr: String, vars: Map<String, Any?>): Boolean

    /** 重置引擎上下文。 */
    fun reset()

    /**
     * Checked error declared by the evaluating methods; it carries only a message.
     */
    class ExprException(message: String) : Exception(message)
}
