/*
 * Plain id and status model; both fields default to null.
 */
package com.evsafen.network.domain

data class ImportStatusResult(
    val id:Int? = null,
    val status:Int? = null
)
