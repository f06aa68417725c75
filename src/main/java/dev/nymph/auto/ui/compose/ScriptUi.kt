/*
 * Holds one script's display data; as a data class, instances with equal fields are equal.
 */
package dev.nymph.auto.ui.compose

data class ScriptUi(
    val name: String,
    val steps: Int,
    val savedAt: Long,
    val depsLine: String,
    val packages: List<String>,
    val needsScreenshot: Boolean,
    val needsAi: Boolean,
)
