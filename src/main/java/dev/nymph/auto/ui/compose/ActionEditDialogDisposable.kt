/*
 * Undoes a dialog's effect setup on disposal: the lifecycle observer is detached and
 * CoordinatePicker is dismissed.
 */
package dev.nymph.auto.ui.compose

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import dev.nymph.auto.ui.CoordinatePicker

class ActionEditDialogDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
		// Runs after the observer is removed, whenever the effect leaves composition or restarts.
		CoordinatePicker.dismiss()
	}
}
