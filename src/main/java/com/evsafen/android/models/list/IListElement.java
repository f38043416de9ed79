/*
 * Declares the list element contract: an id from IHasId plus an int type code.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.models.entities.IHasId;

public interface IListElement extends IHasId {
    int getType();
}
