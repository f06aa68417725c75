package dev.nymph.auto.ui.compose

/**
 * Status semantics used by UI elements: ok, warning, bad or neutral.
 */
enum class Tone { OK, WARN, BAD, NEUTRAL }
