/*
 * Lets a fragment empty an adapter or refresh one item by id and type.
 */
package com.evsafen.android;

public interface ITuskarrFragmentAdapter {

    void clear();

    void updateItem(String id, int type);
}
