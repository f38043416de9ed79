/*
 * Holds either a success carrying data or a failure carrying an error.
 */
package com.evsafen.android.models

sealed class MlResult<out D, out E> {
    data class Success<out D>(val data: D) : MlResult<D, Nothing>()
    data class Failure<out E>(val error: E) : MlResult<Nothing, E>()
}
