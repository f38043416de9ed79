/*
 * Gson-parsed id and status that convert unchanged into an ImportStatusResult.
 */
package com.evsafen.network.domain

import com.google.gson.annotations.SerializedName
import com.evsafen.network.core.ApiResponse

data class ImportStatusResultResponse(
    @SerializedName("id")
    var id: Int? = null,
    @SerializedName("status")
    var status: Int? = null
) : ApiResponse<ImportStatusResult> {
    override fun toModel(): ImportStatusResult {
        // Null fields pass through as they are.
        return ImportStatusResult(id, status)
    }
}
