/*
 * Defines a yes/no block check whose allowed state is always the negation of isForbidden.
 */
package com.evsafen.android.services

interface IBlock {

    fun isForbidden(): Boolean

    fun isAllowed(): Boolean = !isForbidden()

}
