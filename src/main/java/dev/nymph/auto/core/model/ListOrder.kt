/*
 * Serializable choice of sequential, parallel or random order for a list.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ListOrder { SEQUENTIAL, PARALLEL, RANDOM }
