/*
 * A geographic point with a radius in metres, compared loosely. Two points are equal when their
 * radii differ by under 10 and their coordinates either match to six decimals or lie under 10 m
 * apart. The companion keeps the last device Location and falls back to a fixed default.
 */
package com.evsafen.android.models

import android.location.Location
import com.google.maps.android.SphericalUtil
import com.evsafen.android.models.logics.round
import com.evsafen.android.utils.HashCodeBuilder
import kotlin.math.abs

class MlLocation(
    val latitude: Double,
    val longitude: Double,
    val radius: Double
) {

    override fun toString() = "($latitude, $longitude) $radius m."

    override fun equals(other: Any?) = when (other) {
        is MlLocation -> {
            (latitude.round(6) == other.latitude.round(6) && longitude.round(6) == other.longitude.round(6) || distanceTo(
                other
            ) < 10) && abs(radius - other.radius) < 10
        }
        else -> false
    }

    override fun hashCode() = HashCodeBuilder().apply {
        append(latitude)
        append(longitude)
        append(radius / 10.0)
    }.hashCode

    fun distanceTo(other: MlLocation) =
        SphericalUtil.computeDistanceBetween(toLatLng(), other.toLatLng())

    companion object {
        private const val defaultRadius = 46.0

        // current() converts this with the default radius 46; while it is null, currentSafe
        // returns defaultMlLocation.
        var lastLocation: Location? = null

        fun currentSafe(): MlLocation = current() ?: defaultMlLocation

        fun current(): MlLocation? = lastLocation?.toMlLocation()

        val defaultMlLocation = MlLocation(59.420721, 24.803161, defaultRadius)
    }
}
