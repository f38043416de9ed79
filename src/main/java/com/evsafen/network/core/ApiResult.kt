/*
 * Call outcomes: Received is content or an HTTP error with code and message; Failure wraps a
 * thrown exception.
 */
package com.evsafen.network.core

sealed class ApiResult<out T> {
  sealed class Received<out T> : ApiResult<T>() {
    data class Content<T : Any>(val content: T) : Received<T>()
    data class Error(val code: Int, val description: String, val message: String?) : Received<Nothing>()
  }

  data class Failure(val throwable: Throwable, val message: String) : ApiResult<Nothing>()
}
