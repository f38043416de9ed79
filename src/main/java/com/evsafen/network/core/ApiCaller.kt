/*
 * Runs a suspending request on the IO dispatcher and turns its response into a model, wrapped in
 * an ApiResult. HTTP errors become Received.Error, with a message from the error handler. Other
 * throwables become Failure, and cancellation is rethrown.
 */
package com.evsafen.network.core

import com.evsafen.core.suspendBlockingMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class ApiCaller<Model : Any, Response : ApiResponse<Model>>(
  private val errorHandler: IApiErrorHandler
) {
  suspend fun makeCall(function: suspend () -> Response): ApiResult<Model> {
    return try {
      casualRequestWorkFlow(function)
    } catch (e: HttpException) {
      handleHttpException(e)
    } catch (e: CancellationException) {
      // Rethrown so coroutine cancellation propagates instead of being caught below and reported
      // as a Failure.
      throw e
    } catch (e: Throwable) {
      handleThrowable(e)
    }
  }

  private suspend fun casualRequestWorkFlow(function: suspend () -> Response): ApiResult.Received.Content<Model> {
    // toModel runs after withContext returns, so its exceptions still reach makeCall's catch
    // clauses.
    val response = withContext(Dispatchers.IO) { function() }
    return ApiResult.Received.Content(response.toModel())
  }

  private suspend fun handleHttpException(e: HttpException) = e.run {
    val code = code()
    val description = message()
    // Reading the error body is blocking, so it runs off the caller's thread
    val errorBody = suspendBlockingMethod { response()?.errorBody()?.string() }
    val message = errorHandler.handleServerError(code, description, errorBody)
    ApiResult.Received.Error(code, description, message)
  }

  private fun handleThrowable(e: Throwable) =
    ApiResult.Failure(e, errorHandler.handleNetworkError(e))
}
