package com.evsafen.android.models.entities;

/**
 * Told when a field of an entity is set through its setter.
 */
public interface IOnChangeListener {
    /**
     * Called after the new value is written; ConditionEntity.setData calls it once for all four
     * fields.
     */
    void onChange();
}
