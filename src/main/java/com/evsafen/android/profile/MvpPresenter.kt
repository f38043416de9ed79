/*
 * Keeps a nullable view between attachView and detachView. Its lifecycle hooks do nothing by
 * default, and KoinComponent lets subclasses call inject().
 */
package com.evsafen.android.profile

import android.content.Intent
import androidx.lifecycle.ViewModel
import org.koin.core.KoinComponent

abstract class MvpPresenter<V : IMvpView> : ViewModel(), KoinComponent {

    var view: V? = null
        private set

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        view = null
    }

    open fun onCreate() { /*Override option */
    }

    open fun onDestroy() { /*Override option */
    }

    open fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {/*Override option */
    }
}
