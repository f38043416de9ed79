/*
 * Fills the navigation drawer with boxes and contexts read from DataStorage, adding one menu item
 * per element through the view and recording which menu item id belongs to which entity id. Clicks
 * and selection requests look up those holder lists, so fillLists and fillContexts must run before
 * the open and select methods can match anything. The header follows sign-in state from the
 * injected ISignInStorage. Between onResume and onPause the presenter is on the EventBus, and
 * list-change or account events rebuild the menus or the header.
 */
package com.evsafen.android

import android.content.Intent
import android.os.Bundle

import com.evsafen.android.db.DataStorage
import com.evsafen.android.extensions.withRealm
import com.evsafen.android.models.DrawerItemIdHolder
import com.evsafen.android.models.list.AbstractListElement
import com.evsafen.android.models.list.BoxElement
import com.evsafen.android.models.list.ContextElement
import com.evsafen.android.utils.Utils
import com.evsafen.network.ISignInStorage

import io.realm.Realm

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

class NavigationDrawerPresenter(private val view: IMainActivityView) : KoinComponent{

    private val signInStorage: ISignInStorage by inject()

    fun onCreate(){
        Timber.v("Opening of MainActivity")
        fillLists()
        fillContexts()
    }
    fun onResume(){
        setHeader()
        Utils.registerEventBus(this)
    }
    fun onPause(){
        Utils.unregisterEventBus(this)
    }
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?){
        fillLists()
        fillContexts()
    }

    /**
     * One entry per box menu item now shown; it is rebuilt on each fillLists and searched both by
     * menu item id and by entity id.
     */
    private val boxIdHolders = mutableListOf<DrawerItemIdHolder>()
    fun fillLists(){
        fillDrawerElements(boxIdHolders,
                BoxElement::getName, view::addBoxMenuItem) { realm ->
            BoxElement.fromBoxEntityList(DataStorage.getAllBoxes(realm))
        }
    }

    private val contextIdHolders = mutableListOf<DrawerItemIdHolder>()
    fun fillContexts(){
        fillDrawerElements(contextIdHolders,
                ContextElement::getName, view::addContextMenuItem) { realm ->
            ContextElement.fromContextEntityList(DataStorage.getAllContexts(realm))
        }
    }
    fun <E: AbstractListElement> fillDrawerElements(list: MutableList<DrawerItemIdHolder>,
                                                    getName: (E) -> String,
                                                    addItem: (Int, String) -> Unit,
                                                    retrieveElements: (Realm) -> List<E>) {
        // The view's old items are cleared using the old holders before the holders are dropped,
        // so no stale menu item id stays mapped; on the first call the list is empty and clearMenu
        // is skipped.
        if (list.isNotEmpty()) view.clearMenu(list)
        list.clear()
        // Only id and name strings are taken out inside withRealm, so nothing read through the
        // Realm instance is used after the block returns.
        withRealm { retrieveElements(this).map { it.id() to getName(it) } }
                .forEach { (entityId, name) ->
                    DrawerItemIdHolder(entityId).also { holder ->
                        list.add(holder)
                        addItem(holder.menuItemId, name)
                    }
                }
    }



    fun openProfileView() {
        if (signInStorage.isSignedOut()){
            view.showHeader()
            view.showJoinView()
        } else {
            view.showProfileView()
        }
    }
    fun tryToOpenBox(menuItemId: Int){
        // An id that matches no box holder, such as a context item, does nothing, so a caller can
        // try both open methods in turn.
        boxIdHolders.firstOrNull { it.menuItemId == menuItemId }?.also {
            val bundle = Bundle()
            bundle.putString("boxId", it.entityId)
            view.openBoxView(bundle)}
    }
    fun tryToOpenContext(menuItemId: Int){
        contextIdHolders.firstOrNull { it.menuItemId == menuItemId }?.also{
            val bundle = Bundle()
            bundle.putString("contextId", it.entityId)
            view.openContextView(bundle)}
    }


    fun selectBox(id: String) {
        boxIdHolders.firstOrNull { id == it.entityId }?.menuItemId?.also { view.selectMenuItem(it) }
    }
    fun selectContext(id: String) {
        contextIdHolders.firstOrNull { id == it.entityId }?.menuItemId?.also { view.selectMenuItem(it) }
    }

    fun setHeader(){
        if (signInStorage.isSignedOut()){
            view.showHeader()
        } else {
            // If readAccount returns null while signed in, the header is left as it was.
            signInStorage.readAccount()?.also { view.showHeader(it) }
        }
    }

    /**
     * Delivered on the main thread because it rebuilds view menus, and received only while
     * registered between onResume and onPause.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun handleChangeBoxesOrder(event: UpdateBoxesList){
        fillLists()
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun handleChangeContextsOrder(event: UpdateContextsList){
        fillContexts()
    }
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun handleAccountUpdate(accountUpdate: ISignInStorage.AccountUpdate){
        setHeader()
    }

    class UpdateBoxesList
    class UpdateContextsList

}
