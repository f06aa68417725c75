/*
 * Keeps named variables in three maps keyed by name: declared type, optional expression and stored
 * value. Reading a variable that has a non-empty expression evaluates it through the engine
 * against the live value map. If evaluation throws or yields null, the stored value is used
 * instead, and the typed getters then convert that result.
 */
package dev.nymph.auto.runner

import dev.nymph.auto.core.expr.ExprEngine
import dev.nymph.auto.core.model.VarType

/**
 * Live variable store backed by [ExprEngine]. A variable with a non-empty expression
 * is evaluated on read; its stored value is the fallback.
 */
class VariableStore(private val engine: ExprEngine) {

    private val values      = mutableMapOf<String, Any?>()   // cached values
    private val expressions = mutableMapOf<String, String>() // name→expr
    private val types       = mutableMapOf<String, VarType>()

    fun declare(name: String, type: VarType, expression: String, initial: String) {
        types[name] = type
        expressions[name] = expression
        // The stored value is coerced from the initial text, e.g. NUMBER "abc" becomes 0.0 and
        // COLOR "#FF0000" becomes 16711680.
        values[name] = coerce(initial, type)
    }

    fun set(name: String, value: Any?) { values[name] = value }
    fun clearValue(name: String) { values.remove(name) }

    fun get(name: String): Any? {
        val expr = expressions[name]
        return if (!expr.isNullOrEmpty()) runCatching { engine.eval(expr, live()) }.getOrNull() ?: values[name]
        else values[name]
    }

    fun getString(name: String) = get(name)?.toString().orEmpty()
    fun getNumber(name: String): Double = when(val v = get(name)) {
        is Number -> v.toDouble(); is String -> v.toDoubleOrNull() ?: 0.0; else -> 0.0 }
    /**
     * Strings count as true only for "true" in any case or "1", so "yes" reads as false.
     */
    fun getBool(name: String): Boolean = when(val v = get(name)) {
        is Boolean -> v; is Number -> v.toDouble()!=0.0; is String -> v.equals("true",true) || v=="1"; else -> false }
    @Suppress("UNCHECKED_CAST")
    fun getList(name: String): List<Any?> = (get(name) as? List<Any?>) ?: emptyList()

    fun snapshot(): Map<String, Any?> = values.toMap()
    /**
     * Returns the backing map itself, so engine writes change stored values; snapshot returns a
     * copy instead.
     */
    fun live(): MutableMap<String, Any?> = values  // for ExprEngine binding
    fun clear() { values.clear(); expressions.clear(); types.clear() }

    private fun coerce(raw: String, type: VarType): Any = when(type) {
        VarType.NUMBER -> raw.toDoubleOrNull() ?: 0.0
        VarType.BOOL   -> raw.equals("true",true) || raw=="1"
        VarType.COLOR  -> raw.removePrefix("#").lowercase().toLongOrNull(16) ?: 0L
        else           -> raw }
}
