package com.evsafen.android.utils

enum class DistanceUnits {
    METRIC, IMPERIAL
}
