package com.evsafen.android.models.entities;

/**
 * Anything identified by a string id.
 */
public interface IHasId {
    /**
     * ContextEntity rows are looked up by this value.
     */
    String id();
}
