/*
 * Serializable enum with three styles: TOAST, NOTIFICATION and DIALOG.
 */
package dev.nymph.auto.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ToastStyle { TOAST, NOTIFICATION, DIALOG }
