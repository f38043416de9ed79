/*
 * Hosts the app's main drawer screen. Picking a drawer item does one of three things: it swaps a
 * single fragment into the container, launches the settings or export/import screen, or hands the
 * id to the presenter to open a box or context. The presenter calls back through the view methods
 * to fill the account header and to add box and context menu items. While the activity is resumed,
 * it watches AppEntity rows in Realm and passes them to ImportInProgressActivity, which may switch
 * screens; onPause releases the listener and the Realm instance. Results from the join and profile
 * screens either reset to the day view or reload after an import, then are forwarded to the
 * fragment that was showing.
 */
package com.evsafen.android

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.navigation.NavigationView
import com.evsafen.android.boxes.BoxesFragment
import com.evsafen.android.contexts.ContextsFragment
import com.evsafen.android.db.RealmManager
import com.evsafen.android.extensions.getResColor
import com.evsafen.android.extensions.getResDimen
import com.evsafen.android.extensions.getResString
import com.evsafen.android.extensions.uiCoroutine
import com.evsafen.android.free.ExportImportActivity
import com.evsafen.android.models.DrawerItemIdHolder
import com.evsafen.android.models.entities.AppEntity
import com.evsafen.android.profile.ProfileActivity
import com.evsafen.android.profile.registration.JoinActivity
import com.evsafen.android.schedules.SchedulesFragment
import com.evsafen.android.sections.RealmUpdater
import com.evsafen.android.services.BackgroundService
import com.evsafen.android.services.IUpdateBlock
import com.evsafen.android.settings.SettingsActivity
import com.evsafen.android.tasks.DayTasksFragment
import com.evsafen.android.tasks.fragments.AllTasksFragment
import com.evsafen.android.tasks.fragments.ByContextFragment
import com.evsafen.android.tasks.fragments.CompletedTasksFragment
import com.evsafen.android.tasks.fragments.RecentlyModifiedFragment
import com.evsafen.android.tasks.fragments.TasksInBoxFragment
import com.evsafen.android.utils.ActivityNavigator
import com.evsafen.android.utils.Post
import com.evsafen.android.utils.TaskUtils
import com.evsafen.android.utils.ToastUtils
import com.evsafen.android.utils.Utils
import com.evsafen.android.wunderlist.ImportInProgressActivity
import com.evsafen.network.domain.Account
import io.realm.RealmChangeListener
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.view_nav_header_main.view.*
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import timber.log.Timber

class MainActivity : ActivityWithWatcher(), IMainActivityView,
    NavigationView.OnNavigationItemSelectedListener {
    private val updateBlock: IUpdateBlock by inject()
    protected val appLocalStorage: IAppLocalStorage by inject()
    protected val presenter = NavigationDrawerPresenter(this)
    /**
     * Bundle used as the arguments when DayTasksFragment is reopened from nav_by_day, and copied
     * for nav_pick_date; saveInstanceState sets it, and it is cleared when no tracked drawer item
     * is checked or after an import.
     */
    private var mainFragmentState: Bundle? = null
    /**
     * Last fragment committed by openFragment, or recovered by the "Fragment" tag on restore;
     * results, scrolling and date picking are dispatched to it by its type.
     */
    private var fragment: Fragment? = null
    private var tvName: TextView? = null
    private var tvStatus: TextView? = null
    private var tvIconLabel: TextView? = null
    private var ivIcon: ImageView? = null
    private var appEntityUpdater: RealmUpdater? = null
    private var appListener: AppEntityListener? = null
    /**
     * Last drawer item handled by selectItem; settings and export/import are never stored here, so
     * choosing them always launches their activity again.
     */
    var selectedMenuId: Int = 0
    companion object {
        val TAG = MainActivity::class.java.simpleName
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // An empty saved bundle is treated as no saved state, so nothing is restored and the day
        // view is opened at startup below.
        var saveState = savedInstanceState
        if(null != savedInstanceState) {
            if(savedInstanceState.isEmpty) {
                saveState = null
            }
        }
        super.onCreate(saveState)
        BackgroundService.startService(this)
        setContentView(R.layout.activity_main)
        nav_view.setNavigationItemSelectedListener(this)
        val navigationHeader = nav_view.getHeaderView(0)
        // The account header is only inflated when isMigratedToLocalDatabase is false; otherwise
        // tvName, tvStatus, tvIconLabel and ivIcon stay null and every header configure method
        // returns early or skips null views.
        if(appLocalStorage.isMigratedToLocalDatabase.not()) {
            nav_view.removeHeaderView(navigationHeader)
            // With a non-null root, inflate attaches the layout to nav_view and returns nav_view
            // itself, so the lookups below search the whole navigation view.
            val headerView = LayoutInflater.from(this)
                    .inflate(R.layout.view_nav_header_main, nav_view)
            tvName = headerView.tvName
            tvStatus = headerView.tvStatus
            tvIconLabel = headerView.tvIconLabel
            ivIcon = headerView.ivIcon
            val header = headerView.findViewById<ConstraintLayout>(R.id.ll_header)
            header.setOnClickListener {
                drawer_layout.closeDrawer(Gravity.START)
                presenter.openProfileView()
            }
        }
        presenter.onCreate()
        // Cleared here and set again in onDestroy before super, so the shared update block can
        // tell whether this activity is alive.
        updateBlock.modal.mainActivityDestroyed = false

        // Only a fresh start selects the day view; on restore, the fragment manager brings the
        // fragment back and onRestoreInstanceState finds it by tag.
        if (saveState == null) {
            selectItem(R.id.nav_by_day)
        }
        val menu = this.menu
        val item_settings = menu.findItem(R.id.nav_settings)
        // These two items launch other activities, so they are made non-checkable and the
        // highlight stays on the current view.
        item_settings.setCheckable(false)
        val item_export_import = menu.findItem(R.id.nav_export_import)
        item_export_import.setCheckable(false)
        applyDefaultFontFamilyToMenuItems()
    }

    override fun onDestroy() {
        updateBlock.modal.mainActivityDestroyed = true
        super.onDestroy()
        TuskarrApplication.instance.refWatcher?.watch(this)
    }

    override fun onPause() {
        // Pairs with bindAppEntityListener in onResume, so the AppEntity listener and the Realm
        // instance opened under TAG exist only while the activity is resumed.
        unBindAppEntityListener()
        Timber.i("IMPORT MainActivity onPause")
        BackgroundService.stopService(this)
        presenter.onPause()
        super.onPause()
    }

    override fun onResume() {
        bindAppEntityListener()
        Timber.i("IMPORT MainActivity onResume")
        BackgroundService.startService(this)
        presenter.onResume()
        super.onResume()
        scrollToTaskIfNeeded()
    }

    /**
     * Acts only when the activity was launched by the reminder notification action, the current
     * fragment is a DayTasksFragment and the intent carries a "task_id" string. The intent is not
     * cleared, so every onResume repeats the scroll while it stays current.
     */
    private fun scrollToTaskIfNeeded() {
        val intent = intent
        if (intent == null)
            return
        val action = intent.action ?: return
        val fragment = fragment
        if (fragment == null
            || action != "com.evsafen.android.reminders.NOTIFICATION_REMINDER_TASK"
            || fragment !is DayTasksFragment)
            return

        val taskLocalId = intent.getStringExtra("task_id") ?: return
        fragment.scrollToTask(taskLocalId)

    }

    /**
     * Queries all AppEntity rows. If checkAndSwitchToImportInProgress returns true, no listener is
     * registered and appListener stays null, which makes unBindAppEntityListener a no-op.
     */
    private fun bindAppEntityListener() {
        val appEntities = RealmManager.getInstance(TAG).where(AppEntity::class.java).findAll()
        if (!ImportInProgressActivity.checkAndSwitchToImportInProgress(this, appEntities)) {

            val listener = AppEntityListener()
            appListener = listener
            val updater = RealmUpdater.create()
            updater.addLazyChangeListener(appEntities, listener)
            appEntityUpdater = updater
        }
    }

    private fun unBindAppEntityListener() {
        // appListener is non-null only after a successful bind, so a second unbind returns without
        // closing the Realm again.
        if (appListener != null) {
            appEntityUpdater?.clear()
            appEntityUpdater = null
            appListener = null

            RealmManager.close(TAG)
        }
    }

    override fun getBundle(): Bundle? {
        // May be null when the launching intent had no extras.
        return intent.extras
    }

    override fun onBackPressed() {
        // Back closes an open drawer first and only otherwise leaves the activity.
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START)
        } else {
            super.onBackPressed()
        }
    }

    private fun showExportImportActivity() {
        ActivityNavigator.forActivity(this, ExportImportActivity::class.java).show()
    }

    private fun showSettingsActivity() {
        ActivityNavigator
                .forActivity(this, SettingsActivity::class.java)
                .show(2)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Uses the same tag that openFragment gives each committed fragment.
        fragment = supportFragmentManager.findFragmentByTag("Fragment")
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Stores the day view state that selectItem later passes as DayTasksFragment arguments.
     */
    fun saveInstanceState(mainFragmentState: Bundle?) {
        this.mainFragmentState = mainFragmentState
    }

    /**
     * The presenter sees every result first. The local copy at the next steps is taken before
     * forceToday or returnFromImport can replace the fragment, so the result reaches the fragment
     * that was showing. Example: code 21 with 105 resets to today, then forwards only if that old
     * fragment is a visible AbstractFragment; 21 with 106 forwards to any non-null fragment; any
     * other result is forwarded only to an AbstractFragment.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter.onResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        // Request 21 is used for the join and profile screens
        val resultForceToday = requestCode == 21 && resultCode == 105
        val resultImport = requestCode == 21 && resultCode == 106
        val fragment = fragment
        if (resultForceToday) {
            forceToday()
            if (fragment is AbstractFragment<*> && fragment.isVisible) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        } else if (resultImport) {
            returnFromImport()
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data)
            }
        } else if (fragment is AbstractFragment<*>) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Reloads data and the background service, then selects the day view; if the day view is
     * already selected and shown, selectItem jumps to today instead of reopening it.
     */
    fun forceToday() {
        Post.reloadRealm()
        BackgroundService.reloadService()
        selectItem(R.id.nav_by_day)
        setNavItemChecked(R.id.nav_by_day, true)
    }

    fun returnFromImport() {
        Timber.i("Returning from Import Activity")
        BackgroundService.reloadService()
        selectItem(R.id.nav_by_day)
        setNavItemChecked(R.id.nav_by_day, true)
        // After a one-second delay on the UI coroutine, drops the stored day state, opens a fresh
        // DayTasksFragment and rebinds the AppEntity listener with a new Realm query.
        uiCoroutine {
            delay(1000)
            mainFragmentState = null
            openFragment(DayTasksFragment::class.java, mainFragmentState)
            unBindAppEntityListener()
            bindAppEntityListener()
        }
    }

    /**
     * A non-null id is offered to both selectBox and selectContext, and the presenter handles
     * whichever matches; a null id checks the "All" item and records it as selected.
     */
    fun setMenuItem(id: String?) = id?.let {
        presenter.selectBox(it)
        presenter.selectContext(it)
    } ?: setNavItemChecked(R.id.nav_all, true).also {
        selectedMenuId = R.id.nav_all
    }

    /**
     * Without an account, the header shows the not-signed-in name, the sign-in prompt and the
     * default avatar.
     */
    override fun showHeader() {
        if (appLocalStorage.isMigratedToLocalDatabase)
            return
        configureHeaderName()
        configureHeaderStatus()
        configureHeaderIcon()
    }

    override fun showHeader(account: Account) {
        if (appLocalStorage.isMigratedToLocalDatabase)
            return
        configureHeaderName(account)
        configureHeaderStatus(account)
        configureHeaderIcon(account)
    }

    private fun configureHeaderName(account: Account? = null) {
        if (appLocalStorage.isMigratedToLocalDatabase)
            return
        var name: String? = getResString(R.string.info_text_not_signed_in)
        // The account name is preferred; an account with a null or empty name falls back to its
        // email.
        if (account != null) {
            name = if (account.name.isNullOrEmpty()) {
                account.email
            } else {
                account.name
            }
        }
        tvName?.text = name
    }

    private fun configureHeaderStatus(account: Account? = null) {
        if (appLocalStorage.isMigratedToLocalDatabase)
            return
        // Defaults are the sign-in prompt in white at 0.54 alpha. A pro account gets the pro text
        // and colour at full alpha; a free account keeps white at 0.54.
        var status = getResString(R.string.info_text_sign_in_or_create_account)
        var tintColor = getResColor(R.color.white)
        var alpha = 0.54f
        if (account != null) {
            if (account.isPro) {
                status = getResString(R.string.info_text_pro_account)
                tintColor = getResColor(R.color.text_pro_status_color)
                alpha = 1f
            } else {
                status = getResString(R.string.info_text_free_account)
                alpha = 0.54f
            }
        }
        tvStatus?.text = status
        tvStatus?.setTextColor(tintColor)
        tvStatus?.alpha = alpha
    }

    private fun configureHeaderIcon(account: Account? = null) {
        if (appLocalStorage.isMigratedToLocalDatabase)
            return
        // Both views are null when the account header was not inflated in onCreate.
        if (tvIconLabel == null || ivIcon == null) {
            return
        }
        val viewSize = getResDimen(R.dimen.account_icon_avatar_size).toInt()
        Utils.setViewSize(ivIcon!!, viewSize, viewSize)
        if (account == null) {
            tvIconLabel!!.visibility = View.GONE
            ivIcon!!.visibility = View.VISIBLE
            Glide.with(this).load(R.drawable.user_50px_new).into(ivIcon!!)
            return
        }

        val avatar = account.avatar
        // Without an avatar, a one-letter label is shown instead. Example: name "abc" gives "a";
        // an empty name with email "xyz" gives "x"; an empty name and empty email keep "A".
        if (avatar == null || avatar.isEmpty()) {
            tvIconLabel!!.visibility = View.VISIBLE
            ivIcon!!.visibility = View.GONE
            var label = "A"
            if (account.name.isNullOrEmpty().not()) {
                account.name?.run {
                    label = substring(0, 1)
                }
            } else {
                if (!account.email.isNullOrEmpty()) {
                    label = account.email!!.substring(0, 1)
                }
            }
            tvIconLabel!!.text = label
        } else {
            tvIconLabel!!.visibility = View.GONE
            ivIcon!!.visibility = View.VISIBLE
            // A non-empty avatar value is loaded with a circle crop, replacing any label.
            Glide.with(this).load(account.avatar)
                    .apply(RequestOptions.circleCropTransform()).into(ivIcon!!)
        }
    }

    override fun showJoinView() {
        ActivityNavigator
                .forActivity(this, JoinActivity::class.java)
                .show(21)
    }

    override fun showProfileView() {
        ActivityNavigator
                .forActivity(this, ProfileActivity::class.java)
                .show(21)
    }

    /**
     * Removes the dynamic drawer items by id before the presenter adds a new set.
     */
    override fun clearMenu(drawerItemIdHolders: List<DrawerItemIdHolder>) {
        for (menuItemIdHolder in drawerItemIdHolders) {
            menu.removeItem(menuItemIdHolder.menuItemId)
        }
    }

    override fun addBoxMenuItem(menuItemId: Int, name: String) {
        val sb = SpannableString(name)
        sb.setSpan(TypefaceSpan("sans-serif-medium"), 0, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // Box items go into nav_lists_group with order 1 and context items into nav_contexts_group
        // with order 2. The title carries a sans-serif-medium span, and the items are checkable so
        // selectMenuItem can highlight them.
        menu.add(R.id.nav_lists_group, menuItemId, 1, Utils.wrapText(sb, 24)).setIcon(R.drawable.list_item)
                .isCheckable = true
    }

    override fun addContextMenuItem(menuItemId: Int, name: String) {
        val sb = SpannableString(name)
        sb.setSpan(TypefaceSpan("sans-serif-medium"), 0, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        menu.add(R.id.nav_contexts_group, menuItemId, 2, Utils.wrapText(sb, 24)).setIcon(R.drawable.ic_nav_context)
                .isCheckable = true
    }

    override fun selectMenuItem(menuItemId: Int) {
        selectedMenuId = menuItemId
        setNavItemChecked(menuItemId, true)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        selectItem(item.itemId)
        // Returning true lets NavigationView show the item as selected.
        return true
    }

    @Subscribe
    fun onQuotaExceeded(event: TaskUtils.QuotaExceeded) {
        ToastUtils.showToast(R.string.warning_text_monthly_quota)
    }

    /**
     * Trace: reselecting nav_by_day while a DayTasksFragment shows jumps to today, then the next
     * check closes the drawer and returns. Reselecting any other item also just closes the drawer,
     * except nav_pick_date, which always runs again so the picker can reopen.
     */
    fun selectItem(itemId: Int) {
        if (selectedMenuId == itemId && itemId == R.id.nav_by_day) {
            if (fragment is DayTasksFragment) {
                (fragment as DayTasksFragment).jumpToday()
                setNavItemChecked(R.id.nav_by_day, true)
                setNavItemChecked(R.id.nav_pick_date, false)
            }
        }
        if (selectedMenuId == itemId && itemId != R.id.nav_pick_date) {
            drawer_layout.closeDrawer(Gravity.START)
            return
        }
        val drawerNavigationIds = arrayListOf(R.id.nav_by_day, R.id.nav_settings, R.id.nav_export_import)
        if (itemId != R.id.nav_settings && itemId != R.id.nav_export_import) {
            selectedMenuId = itemId
        }
        // If none of these items is currently checked, the stored day state is discarded before
        // any fragment opens.
        val noneChecked = drawerNavigationIds.any {
            isNavItemChecked(it)
        }.not()
        if (noneChecked) {
            saveInstanceState(null)
        }
        // Every id is offered to the presenter. Box and context ids, added through addBoxMenuItem
        // and addContextMenuItem, match no branch below and fall to else.
        presenter.tryToOpenBox(itemId)
        presenter.tryToOpenContext(itemId)
        when (itemId) {
            R.id.nav_by_day -> openFragment(DayTasksFragment::class.java, mainFragmentState)
            R.id.nav_pick_date -> {
                val fragment = fragment
                // When the date picker is dismissed, the check moves back from pick date to the
                // day item.
                val cancel = DialogInterface.OnCancelListener {
                    setNavItemChecked(R.id.nav_by_day, true)
                    setNavItemChecked(R.id.nav_pick_date, false)
                }
                if (fragment is DayTasksFragment) {
                    fragment.showDatePicker()
                    fragment.setOnCancelPicker(cancel)
                } else {
                    // A copy is flagged with "picker", so the stored state itself never gets the
                    // flag; with no stored state, a new Bundle is used.
                    val savedState = (mainFragmentState?.clone() as? Bundle) ?: Bundle()
                    savedState.putBoolean("picker", true)
                    openFragment(DayTasksFragment::class.java, savedState)
                            .setOnCancelPicker(cancel)
                }
            }
            R.id.nav_upcoming -> openFragment(SchedulesFragment::class.java, null)
            R.id.nav_recently -> openFragment(RecentlyModifiedFragment::class.java, null)
            R.id.nav_groups -> openFragment(BoxesFragment::class.java, null)
            R.id.nav_contexts -> openFragment(ContextsFragment::class.java, null)
            R.id.nav_all -> openFragment(AllTasksFragment::class.java, null)
            R.id.nav_completed -> openFragment(CompletedTasksFragment::class.java, null)
            R.id.nav_export_import -> showExportImportActivity()
            R.id.nav_settings -> showSettingsActivity()
            else -> Unit
        }
        drawer_layout.closeDrawer(Gravity.START)
    }

    /**
     * Builds the fragment through its no-argument constructor, pops the back stack, replaces the
     * container under the "Fragment" tag and records it in fragment. Because commit runs later,
     * the fragment field changes before the fragment is attached. The instance is returned so
     * callers such as nav_pick_date can configure it at once. Reflection failures are rethrown as
     * IllegalStateException or IllegalArgumentException after logging.
     */
    fun <T : Fragment> openFragment(fragmentClass: Class<T>, argument: Bundle?): T {
        try {
            val newFragment = fragmentClass.newInstance()
            newFragment.arguments = argument
            newFragment.setHasOptionsMenu(true)
            val fm = supportFragmentManager
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack()
            }
            val transaction = fm.beginTransaction()
            transaction.replace(R.id.fragment_container, newFragment, "Fragment")
            transaction.commit()
            fragment = newFragment
            return newFragment
        } catch (e: IllegalAccessException) {
            Timber.e(e)
            throw IllegalStateException(e)
        } catch (e: InstantiationException) {
            Timber.e(e)
            throw IllegalArgumentException("fragmentClass can't be an [abstract class, interface, primitive type, void]")
        } catch (e: NullPointerException) {
            Timber.e(e)
            throw IllegalArgumentException("fragmentClass[" + fragmentClass + "] instantiation error")
        }
    }

    /**
     * itemId must exist in the drawer menu; findItem returns null otherwise and the assignment
     * throws.
     */
    fun setNavItemChecked(itemId: Int, checked: Boolean) {
        val menuItem = menu.findItem(itemId)
        menuItem.isChecked = checked
    }

    private fun isNavItemChecked(itemId: Int): Boolean {
        val menuItem = menu.findItem(itemId)
        return menuItem.isChecked
    }

    private val menu: Menu
        get() = nav_view.menu

    /**
     * Applies the span only to items reachable through getItem on the top-level menu; items inside
     * submenus are not visited.
     */
    private fun applyDefaultFontFamilyToMenuItems() {
        val menu = this.menu
        val mi = menu.size()
        for (i in 0 until mi) {
            val menuItem = menu.getItem(i)
            val sb = SpannableString(menuItem.title)
            sb.setSpan(TypefaceSpan("sans-serif-medium"), 0, sb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            menuItem.title = sb
        }
    }

    override fun openBoxView(arguments: Bundle) {
        openFragment(TasksInBoxFragment::class.java, arguments)
    }

    override fun openContextView(arguments: Bundle) {
        openFragment(ByContextFragment::class.java, arguments)
    }

    /**
     * On each change, logs every entity's import flag, then lets ImportInProgressActivity decide
     * whether to switch to the import progress screen.
     */
    private inner class AppEntityListener : RealmChangeListener<RealmResults<AppEntity>> {
        override fun onChange(appEntities: RealmResults<AppEntity>) {
            Timber.i("IMPORT onChange")
            for (initialEntity in appEntities) {
                Timber.i("IMPORT app initialEntity %b", initialEntity.isImportInProgress)
            }

            ImportInProgressActivity.checkAndSwitchToImportInProgress(this@MainActivity, appEntities)
        }
    }
}
