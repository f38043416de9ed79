package com.evsafen.android

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.evsafen.android.permissions.IPermissionManager
import com.evsafen.android.widgets.CRecyclerView

/**
 * Lets presenters drive a fragment-backed screen without depending on the Fragment itself.
 */
interface IFragmentView : IView {
    /**
     * Null when the view is not hosted by a fragment.
     */
    val fragment: Fragment?
    val recyclerView: CRecyclerView
    fun showAlert(message: String)
    fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>)
    fun setOnScrollListener(listener: RecyclerView.OnScrollListener)
    fun setActionVisible(isVisible: Boolean)
    fun showActivity(activityClass: Class<out AppCompatActivity>)
    /**
     * navItemId is the navigation drawer menu item id that is selected and checked on the main
     * activity once the fragment is shown.
     */
    fun showFragmentOnMainActivity(fragmentClass: Class<out Fragment>, navItemId: Int)
    /**
     * Null when no permission manager is available for this view.
     */
    val permissionManager: IPermissionManager?
}
