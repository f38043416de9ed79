/*
 * Application subclass that sets the shared instance, starts Koin and the rest of app setup, and
 * turns lifecycle start and stop callbacks into State values posted with Post.applicationState.
 * PermissionsHandleActivity.onForeground receives these values.
 */
package com.evsafen.android

import android.app.Application
import android.content.Context

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.multidex.MultiDex

import com.evsafen.android.utils.Post
import com.squareup.leakcanary.RefWatcher

/**
 * Application class
 */
open class TuskarrApplication: Application(), LifecycleObserver {

  var refWatcher: RefWatcher? = null

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // Installed in attachBaseContext, which runs before onCreate, so classes in secondary dex
    // files can load before any setup code uses them.
    MultiDex.install(this)
  }

  override fun onCreate() {
    super.onCreate()
    // The instance is set before Koin and AppInitializer start, so code they run can read it;
    // isInitialized lets callers check this first.
    instance = this
    KoinInitializer.init(this)
    AppInitializer(this).init()
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onBackground() {
    Post.applicationState(State.BACKGROUND)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onForeground() {
    Post.applicationState(State.FOREGROUND)
  }

  companion object {
    lateinit var instance: TuskarrApplication

    /**
     * Whether the application instance has been set.
     */
    val isInitialized: Boolean
      get() = ::instance.isInitialized
  }

  enum class State {
    BACKGROUND, FOREGROUND
  }
}
