/*
 * Calls the main activity exposes to its presenter: rebuilding the drawer menu, adding box and
 * context items, opening screens, and showing the header.
 */
package com.evsafen.android;

import android.os.Bundle;

import com.evsafen.android.models.DrawerItemIdHolder;
import com.evsafen.network.domain.Account;

import java.util.List;

public interface IMainActivityView extends IView {

    void clearMenu(List<DrawerItemIdHolder> idHolders);
    void addBoxMenuItem(int menuItemId, String name);
    void addContextMenuItem(int menuItemId, String name);
    void showProfileView();
    void showJoinView();
    void openBoxView(Bundle arguments);
    void openContextView(Bundle arguments);
    void selectMenuItem(int menuItemId);
    void showHeader();
    void showHeader(Account account);
}
