/*
 * Converts a Location to an MlLocation (default radius 46) and an MlLocation to a Maps LatLng.
 */
@file:JvmName("MlLocationKt")

package com.evsafen.android.models

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location.toMlLocation(radius: Double = 46.0) =
    MlLocation(latitude, longitude, radius)

fun MlLocation.toLatLng() = LatLng(latitude, longitude)
