package dev.nymph.auto.runner

/** Independent dumb algorithm fallback. */
object SimpleExpr {
    fun eval(expr: String, vars: Map<String, Any?>): Any? {
        // Replaces the boolean words with 1 and 0 so comparisons work on numbers; the replacement
        // also applies inside longer words.
        val clean = expr.trim().replace("true","1").replace("false","0")
        // Only the first operand may be a variable name; later operands must be numeric literals
        return try {
            // Splits around each of the characters <>=!&| and keeps each one as its own part, so
            // "x>5" becomes ["x", ">", "5"].
            val parts = clean.split(Regex("(?=[<>=!&|])|(?<=[<>=!&|])"))
            var result = parts.first().trim().toDoubleOrNull() ?: vars[parts.first().trim()]?.toString()?.toDoubleOrNull() ?: 0.0
            // Operands sit at even indices and operators at odd ones; a trailing operator with no
            // right operand is ignored.
            for (i in 1 until parts.size - 1 step 2) {
                val op = parts[i].trim()
                val v  = parts[i+1].trim().toDoubleOrNull() ?: 0.0
                // Comparisons yield 1.0 or 0.0, division by zero yields 0.0, and an unknown
                // operator leaves the result unchanged. Example: x=7, "x>5" gives 1.0.
                result = when(op) { "+"->result+v; "-"->result-v; "*"->result*v; "/"->if(v!=0.0) result/v else 0.0; ">"->if(result>v) 1.0 else 0.0; "<"->if(result<v) 1.0 else 0.0; else-> result }
            }
            result
        } catch(e:Throwable) { null }
    }
}
