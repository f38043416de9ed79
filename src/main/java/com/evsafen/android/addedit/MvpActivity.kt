/*
 * Base activity that creates its presenter after setting the layout from getLayoutId, then
 * forwards resume, destroy and back presses to it.
 */
package com.evsafen.android.addedit

import android.os.Bundle

import com.evsafen.android.PermissionsHandleActivity

import timber.log.Timber

abstract class MvpActivity<T : MvpPresenter<*>> : PermissionsHandleActivity(), IAEView {

    var presenter: T? = null
    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(getLayoutId())
        logLifeCycle("onCreate")

        presenter = createPresenter()
    }

    override fun onResume() {
        super.onResume()
        presenter?.resume()
    }

    override fun onDestroy() {
        logLifeCycle("onDestroy")
        super.onDestroy()
        // The presenter is destroyed after the activity's own teardown and then dropped, so any
        // later call sees null and skips it.
        presenter?.destroy()
        presenter = null
    }

    abstract fun createPresenter(): T

    override fun onBackPressed() {
        // super is not called, so a back press does only what the presenter does.
        presenter?.back()
    }

    fun logLifeCycle(msg: String) {
        Timber.v("AddEdit LifeCycle: $msg [$this]")
    }
}
