package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

/** How a rule's conditions fold together. */
@Serializable
enum class Combine { ALL, ANY, N }
