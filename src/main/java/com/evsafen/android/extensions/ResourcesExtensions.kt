/*
 * Resolves resource IDs into strings, colors, drawables and dimensions against the application
 * context from TuskarrApplication.instance, so callers need no Context of their own. Each lookup
 * is an Int extension, and the plain functions at the end forward to those extensions.
 */
package com.evsafen.android.extensions

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.evsafen.android.TuskarrApplication

/**
 * Backed by a getter, so TuskarrApplication.instance is read again on every access rather than
 * cached.
 */
val appContext: Context
    get() = TuskarrApplication.instance.applicationContext

val appResources: Resources
    get() = appContext.resources

fun getAppPackageName() = appContext.packageName ?: ""

fun getAppAssetManager(): AssetManager = appContext.assets

fun Int.getResString(): String = appContext.getString(this)

fun Int.getResColor(): Int = ContextCompat.getColor(appContext, this)

/**
 * Resolves the color first, so the result is a flat fill of that color with no bounds of its own.
 */
fun Int.getResColorDrawable(): Drawable = ColorDrawable(getResColor())

fun Int.getResDrawable(): Drawable? = ContextCompat.getDrawable(appContext.applicationContext, this)

/**
 * Returns the dimension in pixels as a float, unrounded.
 */
fun Int.getResDimen(): Float = appContext.resources.getDimension(this)

/**
 * Rounds to whole pixels, and a non-zero dimension never rounds down to zero.
 */
fun Int.getResDimenPixelSize(): Int = appContext.resources.getDimensionPixelSize(this)

// The same lookups as plain functions, as most Kotlin callers write them: getResString(R.string.x).
// Their JVM names differ from the extensions', which Java reaches as ResourcesExtensionsKt.getResX(id).
@JvmName("resString")
fun getResString(id: Int): String = id.getResString()

@JvmName("resColor")
fun getResColor(id: Int): Int = id.getResColor()

@JvmName("resDrawable")
fun getResDrawable(id: Int): Drawable? = id.getResDrawable()

@JvmName("resDimen")
fun getResDimen(id: Int): Float = id.getResDimen()

@JvmName("resDimenPixelSize")
fun getResDimenPixelSize(id: Int): Int = id.getResDimenPixelSize()
