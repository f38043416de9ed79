package com.evsafen.android.utils

interface IFeatureToggle {
    var facebookAuth: Boolean
}
