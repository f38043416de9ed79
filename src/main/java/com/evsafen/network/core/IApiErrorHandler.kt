package com.evsafen.network.core

interface IApiErrorHandler {
  fun handleNetworkError(throwable: Throwable): String
  /**
   * errorBody is the raw error body of the response. It may be null.
   */
  fun handleServerError(statusCode: Int, message: String, errorBody: String?): String
}
