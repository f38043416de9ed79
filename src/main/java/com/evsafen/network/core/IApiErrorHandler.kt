package com.evsafen.network.core

interface IApiErrorHandler {
  fun handleNetworkError(throwable: Throwable): String
  /**
   * The addition parameter is the raw error body. It may be null.
   */
  fun handleServerError(statusCode: Int, message: String, addition: String?): String
}
