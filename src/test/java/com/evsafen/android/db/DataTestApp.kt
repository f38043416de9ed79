package com.evsafen.android.db

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import com.evsafen.android.TuskarrApplication
import org.koin.core.context.startKoin
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric's application for the data-layer tests. Robolectric builds the manifest's receivers
 * right after the application object, and they inject through Koin, so Koin is started here (empty;
 * a test loads what it needs and stops Koin after).
 */
class DataTestApp : Application() {
    init {
        // An init block runs when the object is built, before Robolectric creates the receivers
        // that inject through Koin.
        startKoin { }
    }
}

/**
 * The app's code reaches its context through TuskarrApplication.instance; this sets one over
 * Robolectric's application without running the app's start-up.
 */
fun useTuskarrApplication() {
    // attachBaseContext is protected, hence the reflection. TuskarrApplication's own onCreate
    // never runs here.
    TuskarrApplication.instance = TuskarrApplication().also {
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                .apply { isAccessible = true }
                .invoke(it, RuntimeEnvironment.getApplication())
    }
}

/** Clears TuskarrApplication.instance again, as the class outlives the test. */
fun forgetTuskarrApplication() {
    // A static field, so the receiver is null; the next test starts with no instance.
    TuskarrApplication::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
