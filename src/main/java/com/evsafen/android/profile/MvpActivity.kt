/*
 * Base activity that inflates the layout, sets up a toolbar with an up arrow and a title, enables
 * swipe-to-close and binds itself to its presenter. In onCreate the view is attached before
 * presenter.onCreate runs, and in onDestroy it is detached before presenter.onDestroy runs, so
 * presenter work that finishes late sees a null view. Activity results are forwarded to the
 * presenter. While refreshing is on, the click listeners are removed and the up button is ignored.
 */
package com.evsafen.android.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.makedonsky.widget.SwipeToClose
import com.evsafen.android.PermissionsHandleActivity
import com.evsafen.android.TuskarrApplication
import com.evsafen.android.utils.ToastUtils

abstract class MvpActivity<I : IMvpView, P : MvpPresenter<I>>(
    @LayoutRes private val layoutId: Int,
    @StringRes private val titleId: Int
) : PermissionsHandleActivity(), IMvpView {

    abstract val presenter: P

    override fun getBundle(): Bundle? = intent.extras

    private var isRefreshing: Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        SwipeToClose.with(this).bind()
        // androidToolbar is read here, after setContentView, so it can come from the inflated
        // layout.
        setSupportActionBar(androidToolbar)
        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setTitle(titleId)
        }
        // The cast is unchecked, so each subclass must itself implement the view type I.
        presenter.attachView(this as I)
        presenter.onCreate()
        // Starts out not refreshing, which also installs the click listeners once.
        setRefreshing(false)
    }

    open fun removeClickListeners() { /*Override option*/
    }

    open fun setClickListeners() { /*Override option*/
    }

    abstract val androidToolbar: Toolbar?

    override fun onDestroy() {
        presenter.detachView()
        presenter.onDestroy()
        ToastUtils.cancel()
        super.onDestroy()
        // Watching happens only when refWatcher is not null.
        TuskarrApplication.instance.refWatcher?.watch(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onResult(requestCode, resultCode, data)
    }

    /**
     * Returns true for every item. Home triggers back only when not refreshing.
     */
    override fun onOptionsItemSelected(item: MenuItem) = true.also {
        if (item.itemId == android.R.id.home && !isRefreshing()) {
            onBackPressed()
        }
    }

    open fun isRefreshing() = isRefreshing

    override fun setRefreshing(isRefreshing: Boolean) {
        this.isRefreshing = isRefreshing
        onRefresh(isRefreshing)
        if (isRefreshing) {
            removeClickListeners()
        } else {
            setClickListeners()
        }
    }

    open fun onRefresh(isRefreshing: Boolean) { /*Override option*/
    }

    open fun getContext(): Context = this
}
