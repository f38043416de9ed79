/*
 * Holds the name parts from the sign-in JSON and joins whichever are non-null, in first, middle,
 * last order, with single spaces.
 */
package com.evsafen.android.profile.social

import com.google.gson.annotations.SerializedName

data class AppleUserName(
    @SerializedName("firstName") val firstName: String? = null,
    @SerializedName("middleName") val middleName: String? = null,
    @SerializedName("lastName") val lastName: String? = null,
) {
    /**
     * For example, first "Ann", middle null and last "Lee" give "Ann Lee", and all null give "".
     * Empty strings are not null, so "" with last "Lee" gives " Lee".
     */
    val fullName: String
        get() = when {
            firstName != null && middleName != null && lastName != null -> "$firstName $middleName $lastName"
            firstName != null && middleName != null && lastName == null -> "$firstName $middleName"
            firstName != null && middleName == null && lastName != null -> "$firstName $lastName"
            firstName != null && middleName == null && lastName == null -> firstName
            firstName == null && middleName != null && lastName != null -> "$middleName $lastName"
            firstName == null && middleName != null && lastName == null -> middleName
            firstName == null && middleName == null && lastName != null -> lastName
            else -> ""
        }
}
