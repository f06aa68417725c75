package dev.nymph.auto.core.vision

import dev.nymph.auto.core.model.Region
import java.util.Locale

/**
 * Variable-aware ROI expressions. A ROI spec is a named alias ("full", "top", "center", ...) OR four comma/space-separated parts L,T,R,B — each a
 * numeric literal or arithmetic over variables, evaluated to percent (0..100) against [vars]. Examples:
 *   everything to the right of the center:   "cx,0,100,100"
 *   a band around the center:                "cx-20,0,cx+20,h"
 *   with min/max:                            "max(cx-r,0),0,min(cx+r,w),h"
 * Vars: w h cx cy r (defaults 100, 100, 50, 50, 10) unless overridden by [vars]; `$name` is accepted for `name`.
 * Results are clamped to [0,100] and L≤R, T≤B; any parse error → null.
 */
// region percent is on a 0..100 scale.
object RoiExpr {
    fun resolve(spec: String, vars: Map<String, Double> = emptyMap()): ImageFinder.RegionPct? {
        val t = spec.trim()
        // A blank spec yields the default RegionPct rather than null, so an empty field is not a
        // parse error.
        if (t.isEmpty()) return ImageFinder.RegionPct()
        // Canonical alias key : lowercase + strip every non-alphanumeric (spaces, dashes, underscores…) — "Top Left", "top-left", "top_left",
        // "topLeft", " TOP left " all resolve the same. Aliases below are stored dash/space-free.
        val key = t.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
        // Aliases are checked before any expression parsing, so a spec such as "Top-Left" never
        // reaches the evaluator.
        ALIASES[key]?.let { return it }
        // 4 parts → L,T,R,B, positional. Short key prefixes such as `l=` are stripped by splitParts.
        val parts = splitParts(t)
        if (parts.size != 4) return null
        // Caller vars are copied first and the defaults use putIfAbsent, so a caller value for w,
        // h, cx, cy or r always wins. The extra 5 in the capacity is room for those defaults.
        val env = HashMap<String, Double>(vars.size + 5); env.putAll(vars)
        env.putIfAbsent("w", 100.0); env.putIfAbsent("h", 100.0); env.putIfAbsent("cx", 50.0); env.putIfAbsent("cy", 50.0); env.putIfAbsent("r", REF_RADIUS)
        val slots = DoubleArray(4)   // [l, t, r, b]
        for (idx in 0 until 4) {
            val v = Expr(parts[idx], env).parse() ?: return null   // null only on a malformed expression
            // Catches overflow to infinity and NaN from caller-supplied vars; division by zero is
            // already rejected inside the evaluator.
            if (!v.isFinite()) return null
            slots[idx] = v
        }
        // Each side is clamped before ordering, e.g. "-10,0,120,100" becomes 0,0,100,100.
        var l = slots[0].coerceIn(0.0, 100.0); var t2 = slots[1].coerceIn(0.0, 100.0)
        var r = slots[2].coerceIn(0.0, 100.0); var b = slots[3].coerceIn(0.0, 100.0)
        // Reversed edges are swapped rather than rejected, e.g. "80,0,20,100" gives L=20, R=80.
        if (r < l) { val x = l; l = r; r = x }; if (b < t2) { val y = t2; t2 = b; b = y }
        // Enforces a width of at least 1 percent, e.g. L=40, R=40.5 gives R=41; the cap keeps R
        // within 100.
        if (r - l < 1.0) r = (l + 1.0).coerceAtMost(100.0)
        if (b - t2 < 1.0) b = (t2 + 1.0).coerceAtMost(100.0)
        return ImageFinder.RegionPct(l, t2, r, b)
    }

    /** Resolve a [Region] whose [Region.expr] is a DSL spec to its computed literal bounds (keeps expr). When expr is blank or does not resolve, the
     *  region is returned as-is. */
    fun resolveRegion(spec: Region): Region {
        if (spec.expr.isBlank()) return spec
        // No vars are passed, so only the built-in defaults are available to the expression.
        val p = resolve(spec.expr) ?: return spec
        return Region(p.left, p.top, p.right, p.bottom, spec.expr)
    }

    // --- named aliases (percent LTRB, region axes 0..100) ---
    //   separator-free keys (resolve() strips non-alphanumerics), so they match regardless of separators.
    private val ALIASES: Map<String, ImageFinder.RegionPct> = mapOf(
        "full" to r(0, 0, 100, 100),
        "top" to r(0, 0, 100, 33),
        "bottom" to r(0, 67, 100, 100),
        "left" to r(0, 0, 33, 100),
        "right" to r(67, 0, 100, 100),
        "center" to r(25, 25, 75, 75),
        "topleft" to r(0, 0, 50, 50),
        "topright" to r(50, 0, 100, 50),
        "bottomleft" to r(0, 50, 50, 100),
        "bottomright" to r(50, 50, 100, 100),
        "tophalf" to r(0, 0, 100, 50),
        "bottomhalf" to r(0, 50, 100, 100),
    )

    /** The named-alias keys (lower, no separators) recognized by [resolve]. */
    fun aliases(): Set<String> = ALIASES.keys

    /** Compact RegionPct constructor for [ALIASES] (percent LTRB). */
    private fun r(l: Number, t: Number, right: Number, b: Number) =
        ImageFinder.RegionPct(l.toDouble(), t.toDouble(), right.toDouble(), b.toDouble())

    private const val REF_RADIUS = 10.0

    /** Split a spec on commas that sit OUTSIDE parentheses (so `max(10,20)` survives). Trims/drops empties. Then accept ONE more form : a single part made of
     *  four SPACE-separated tokens (`0 0 w h`, …) → the same LTRB. */
    private fun splitParts(spec: String): List<String> {
        // Drop short key prefixes before `=` (e.g. `l=`, `t =`) so only the expressions remain.
        val stripped = spec.replace(Regex("""\b([lt rb]{1,2})\s*=""", RegexOption.IGNORE_CASE)) { "" }.trim()
        val out = mutableListOf<String>(); val cur = StringBuilder(); var depth = 0
        for (c in stripped) {
            when {
                c == '(' -> { depth++; cur.append(c) }
                c == ')' -> { depth--; cur.append(c) }
                // Commas inside parentheses stay in the current part, so "max(cx-r,0)" remains one
                // part.
                c == ',' && depth == 0 -> { out += cur.toString().trim(); cur.setLength(0) }
                else -> cur.append(c)
            }
        }
        if (cur.isNotBlank()) out += cur.toString().trim()
        // Empty parts are dropped, so "10,,20,30,40" still counts as four parts.
        val clean = out.filter { it.isNotEmpty() }
        // Single 4-token space form → re-split. Only when we didn't already have 4 comma parts.
        if (clean.size != 4 && clean.size == 1) {
            val tok = clean[0].split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (tok.size == 4) return tok
        }
        return clean
    }

    /** Tiny recursive-descent evaluator: `num | ident | ident(expr, expr) | (expr) | expr op expr`, `$name` strips to `name`, case-insensitive keys.
     *  Variables resolve against [vars]. Errors → null propagated. */
    private class Expr(src: String, private val vars: Map<String, Double>) {
        /**
         * Spaces are removed up front, so skip() only has other whitespace such as tabs left to
         * pass over.
         */
        private val s = src.replace(" ", ""); private var i = 0
        fun parse(): Double? = expr()?.let { skip(); if (i == s.length) it else null }

        private fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }
        private fun expr(): Double? { var acc = term() ?: return null
            while (true) { skip(); if (i >= s.length || (s[i] != '+' && s[i] != '-')) return acc; val op = s[i++]; val r = term() ?: return null
                acc = if (op == '+') acc + r else acc - r } }
        private fun term(): Double? { var acc = factor() ?: return null
            while (true) { skip(); if (i >= s.length || (s[i] != '*' && s[i] != '/')) return acc; val op = s[i++]; val r = factor() ?: return null
                // Division by zero fails the whole spec instead of producing an infinite edge.
                if (op == '/' && r == 0.0) return null; acc = if (op == '*') acc * r else acc / r } }
        private fun factor(): Double? { skip(); if (i >= s.length) return null
            // Unary signs recurse, so "--5" evaluates to 5 and "-(cx)" to -50 with the defaults.
            if (s[i] == '-') { i++; return factor()?.unaryMinus() }
            if (s[i] == '+') { i++; return factor() }
            if (s[i] == '(') { i++; val v = expr(); skip(); return if (v != null && i < s.length && s[i] == ')') { i++; v } else null }
            if (s[i].isDigit() || s[i] == '.') return number()
            if (s[i].isLetter() || s[i] == '_' || s[i] == '$') return ident()
            return null }
        private fun number(): Double? { val start = i; while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++; return s.substring(start, i).toDoubleOrNull() }
        private fun ident(): Double? { val start = i; while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_' || s[i] == '$')) i++
            val raw = s.substring(start, i).removePrefix("$"); skip()
            if (i < s.length && s[i] == '(') {
                i++; val a = expr() ?: return null; skip(); if (i >= s.length || s[i] != ',') return null; i++
                val b = expr() ?: return null; skip(); if (i >= s.length || s[i] != ')') return null; i++
                return when (raw.lowercase()) { "min" -> kotlin.math.min(a, b); "max" -> kotlin.math.max(a, b); else -> null } }
            val key = raw.lowercase()
            // The lowercase name is tried first, so "CX" finds the default "cx". The raw spelling
            // is tried next for caller keys that contain capitals.
            return vars[key] ?: vars[raw] }   // unknown ident → null
    }
}
