package com.evsafen.android.models.entities;

/**
 * An entity that can be edited as an unmanaged copy and report its changes.
 */
public interface IEntity<T> extends IHasId {
    /**
     * The copy is attached to no Realm, and the change listener is not carried over.
     */
    T createNonRealmCopy();

    void setOnChangeListener(IOnChangeListener listener);
}
