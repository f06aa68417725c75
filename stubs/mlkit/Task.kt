package com.google.android.gms.tasks

/**
 * Stand-in for Play services' Task (not served here), with only the members MlKitOcrEngine calls:
 * a task that has failed with [exception]; a failure listener runs at once when added.
 */
class Task<T>(private val exception: Exception) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = this

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        listener.onFailure(exception)
        return this
    }
}

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }

fun interface OnFailureListener { fun onFailure(e: Exception) }
