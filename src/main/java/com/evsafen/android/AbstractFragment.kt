/*
 * Base fragment that inflates a screen containing an action bar and a list, connects both to a
 * presenter, and forwards lifecycle callbacks to that presenter. The presenter is built during
 * construction; onCreateView then finds the views, runs the subclass hook, and only then calls the
 * presenter's onCreate and setAdapterParameters. Event bus delivery runs from onAttach to onDetach
 * and passes reminder and reload events on the main thread. The activity's FAB is handled here: a
 * release without much movement calls the presenter's action, and a vertical drag is handed to the
 * DragCallback given through setCallback.
 */
package com.evsafen.android

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.dp2px
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.presenter.FragmentPresenter
import com.evsafen.android.reminders.IReminderManager
import com.evsafen.android.reminders.SnackBarRemindEvent
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.DragCallback
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.Utils
import com.evsafen.android.widgets.CRecyclerView
import com.evsafen.android.widgets.NpaLinearLayoutManager
import com.evsafen.android.widgets.actionbar.MlActionBar
import kotlin.math.abs
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.getKoin

abstract class AbstractFragment<out T : FragmentPresenter<*>> : Fragment(), IFragmentView {

    val reminderManager: IReminderManager by lazy { getKoin().rootScope.get<IReminderManager>() }
    /**
     * getPresenter runs inside the base constructor, before the subclass's own properties are set,
     * so an override must not read them.
     */
    val mPresenter: T = getPresenter()


    private var mCallback: DragCallback? = null
    lateinit var mAppBar: MlActionBar
        private set
    var mActionButton: FloatingActionButton? = null
        private set
    override lateinit var recyclerView: CRecyclerView
    /**
     * Zero means no anchor yet, and the first event of a gesture stores its y here.
     */
    private var mFabTouchY: Float = 0f
    /**
     * Becomes true once a move passes the threshold, and decides on release whether the gesture
     * counts as a click.
     */
    private var mIsUpAfterDrag: Boolean = false


    override val fragment: Fragment? get() = this

    abstract fun getPresenter(): T

    abstract fun getLayout(): Int

    /**
     * Visibility is read when the call is made, so a FAB hidden by setActionVisible reports false.
     */
    open fun isWithFab(): Boolean {
        val fab = mActionButton
        return fab != null && fab.visibility == View.VISIBLE
    }

    open fun onCreate(view: View) {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val v = inflater.inflate(getLayout(), container, false)

        mAppBar = v.findViewById(R.id.action_bar)
        recyclerView = v.findViewById(R.id.recycler_view)
        // The FAB is searched in the activity, not in this fragment's layout, so it is null when
        // the activity has none or is not attached.
        mActionButton = activity?.findViewById(R.id.fab)


        mAppBar.setOnHamburgerClick { activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(Gravity.START) }
        mAppBar.setOnTitleClick { mPresenter.onTitleClick() }

        mActionButton?.setOnTouchListener { v, event -> onFabTouch(v, event) }
        recyclerView.layoutManager = NpaLinearLayoutManager(context)


        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The subclass hook sees the action bar and list already bound, and the presenter is
        // started only after it.
        onCreate(v)
        mPresenter.onCreate()
        mPresenter.setAdapterParameters(recyclerView)
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration here is undone in onDetach, so both event handlers receive events only
        // while the fragment is attached.
        Utils.registerEventBus(this)
        mPresenter.onAttach()
    }

    override fun onDetach() {
        mPresenter.onDetach()
        Utils.unregisterEventBus(this)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        mPresenter.onStart()
    }

    override fun onResume() {
        super.onResume()
        mPresenter.onResume()
    }

    override fun onPause() {
        mPresenter.onPause()
        super.onPause()
    }

    override fun onStop() {
        mPresenter.onStop()
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSnackBarRemindEvent(event: SnackBarRemindEvent) {

        // withRealm supplies the receiver passed to getTaskById. If there is no activity or no
        // FAB, the event is dropped and no snackbar is shown.
        withRealm {
            activity?.let { currentActivity ->
                mActionButton?.let { fab ->

                    reminderManager
                        .showSnackBarRemind(
                            currentActivity,
                            DataStorage.getTaskById(this, event.taskId),
                            fab,
                            isWithFab(),
                        )
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReloadRealm(event: Post.ReloadRealm) = mPresenter.reloadRealm()

    override fun getBundle() = arguments

    override fun setOnScrollListener(listener: RecyclerView.OnScrollListener) {
        // Old listeners are cleared first, so only the most recent listener stays active.
        recyclerView.let { rv ->
            rv.clearOnScrollListeners()
            rv.addOnScrollListener(listener)
        }
    }

    override fun setTitle(title: CharSequence) {
        mAppBar.setTitle(title.toString())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This also receives the result of activities opened through showActivity.
        mPresenter.onResult(requestCode, resultCode, data)
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        recyclerView.adapter = adapter
    }

    override fun setActionVisible(visible: Boolean) {
        val fab = mActionButton ?: return
        if (visible) fab.show() else fab.hide()
    }

    override fun showAlert(message: String) {
        Utils.alert(context!!, message)
    }

    override fun showActivity(activity: Class<out AppCompatActivity>) {
        ActivityNavigator.forFragment(this, activity).show(1)
    }

    override fun showFragmentOnMainActivity(fragment: Class<out Fragment>, navItemId: Int) {
        // When the host is not MainActivity, the call does nothing.
        val activity = getActivity() as? MainActivity
        if (activity == null) return
        activity.openFragment(fragment, Bundle())
        activity.selectItem(navItemId)
        activity.setNavItemChecked(navItemId, true)
    }

    override fun onDestroy() {
        mPresenter.onDestroy()
        super.onDestroy()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    // A release without a noticeable vertical drag counts as a click on the FAB
    fun onFabTouch(v: View, event: MotionEvent): Boolean {
        mCallback?.setCanvas(recyclerView.canvas)
        val y = event.y
        // Example: a press at y=100 stores 100, and a move to y=140 gives a distance of 40, which
        // counts as a drag only if it exceeds DRAGGY_FAB_PROTECTION_PX.
        if (mFabTouchY == 0f) mFabTouchY = y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) v.animate()
                .translationZ(R.dimen.fab_elevation.getResDimen())

            MotionEvent.ACTION_MOVE -> {
                // This is recalculated on every move, so returning close to the anchor before
                // release makes the gesture count as a click again.
                mIsUpAfterDrag = abs(mFabTouchY - y) > DRAGGY_FAB_PROTECTION_PX
                if (mCallback != null && mIsUpAfterDrag)
                    mCallback?.performDraggyFab(recyclerView, event, mActionButton?.y ?: 0f, mFabTouchY)
            }

            MotionEvent.ACTION_UP -> {
                // The anchor is cleared so the next gesture takes a new one.
                mFabTouchY = 0f
                mCallback?.cancelDraggyFab()
                if (!mIsUpAfterDrag) mPresenter.onActionClick()
                mIsUpAfterDrag = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) v.animate().translationZ(0.dp2px.toFloat())
            }
        }
        // Every event is consumed, so the FAB's own click handling never runs and clicks reach the
        // presenter only through onActionClick.
        return true
    }

    fun setCallback(callback: ItemTouchHelper.Callback) {
        // A callback that is not a DragCallback is ignored, which leaves the earlier callback or
        // null in place.
        if (callback is DragCallback) {
            this.mCallback = callback.apply {
                // The FAB fades out while an item is being dragged and is fully restored when it
                // is dropped.
                setOnStartDragListener { animateActionButton(0f) }
                setOnDropListener { animateActionButton(1f) }
            }
        }
    }

    fun animateActionButton(alpha: Float) {
        mActionButton?.animate()?.setDuration(250)?.alpha(alpha)
    }


    companion object {

        /**
         * This is the minimum vertical distance from the anchor before a FAB gesture is treated as
         * a drag.
         */
        private val DRAGGY_FAB_PROTECTION_PX = Utils.mm2px(3f)
    }
}
