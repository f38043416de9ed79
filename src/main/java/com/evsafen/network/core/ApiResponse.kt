/*
 * Responses implement toModel, which ApiCaller calls to build the Content result.
 */
package com.evsafen.network.core

interface ApiResponse<Model> {
  fun toModel(): Model
}
