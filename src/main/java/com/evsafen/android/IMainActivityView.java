package com.evsafen.android;

import android.os.Bundle;

import com.evsafen.android.models.DrawerItemIdHolder;
import com.evsafen.network.domain.Account;

import java.util.List;

/**
 * Screen contract for the main activity's drawer menu, header and navigation to box or context
 * views.
 */
public interface IMainActivityView extends IView {

    void clearMenu(List<DrawerItemIdHolder> idHolders);
    void addBoxMenuItem(int position, String box);
    void addContextMenuItem(int position, String context);
    void showProfileView();
    void showJoinView();
    void openBoxView(Bundle box);
    void openContextView(Bundle context);
    void selectMenuItem(int position);
    void showHeader();
    void showHeader(Account account);
}
