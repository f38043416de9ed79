package com.evsafen.android.models.entities;

import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.models.MlLocation;
import com.evsafen.android.models.logics.ConditionActivityCheckerKt;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;
import io.realm.RealmObject;

/**
 * Realm model for a context. manual is the "overridden" flag (switched by hand, then forced tells
 * on or off); manualMode marks a context that has no conditions and is only switched by hand.
 * jsonContextLogic is the legacy form of the condition, read only by the migration.
 */
public class ContextEntity extends RealmObject implements IEntity<ContextEntity> {

    private String id;
    private String name;
    private String jsonContextLogic;
    private boolean manual;
    private boolean forced;
    private boolean manualMode;
    private ConditionEntity rootCondition;

    private transient IOnChangeListener mOnChangeListener;

    public ContextEntity() {
    }

    @Override
    public String id() {
        return id;
    }

    public void setId(String value) {
        id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
        onChange();
    }

    public String getJsonContextLogic() {
        return jsonContextLogic;
    }

    public boolean getManual() {
        return manual;
    }

    public void setManual(boolean value) {
        manual = value;
        onChange();
    }

    public boolean getForced() {
        return forced;
    }

    public void setForced(boolean value) {
        forced = value;
        onChange();
    }

    public boolean getManualMode() {
        return manualMode;
    }

    public void setManualMode(boolean value) {
        manualMode = value;
        onChange();
    }

    public ConditionEntity getRootCondition() {
        return rootCondition;
    }

    public void setRootCondition(ConditionEntity value) {
        rootCondition = value;
        onChange();
    }

    /**
     * Overridden and forced: active. Not overridden: as its root condition says now (no condition:
     * inactive). Overridden and not forced: inactive.
     */
    public boolean isActive() {
        // forced only counts while manual is set; a forced context that is not overridden follows
        // its condition.
        if (manual && forced)
            return true;
        // This is evaluated at the current time and place on every call, so two calls can
        // disagree.
        if (!manual)
            return ConditionActivityCheckerKt.isActive(
                    rootCondition == null ? null : rootCondition.getData(),
                    MlDateTime.Companion.now(), MlLocation.Companion.currentSafe(), false);
        return false;
    }

    /**
     * Unmanaged copy; the root condition is shared by reference.
     */
    @Override
    public ContextEntity createNonRealmCopy() {
        ContextEntity clone = new ContextEntity();
        clone.id = id;
        clone.name = name;
        clone.jsonContextLogic = jsonContextLogic;
        clone.manual = manual;
        clone.forced = forced;
        clone.manualMode = manualMode;
        // Editing the copy's root condition also edits the original's.
        clone.rootCondition = rootCondition;
        return clone;
    }

    /**
     * Copies each differing field from value through its setter.
     */
    public void updateFieldsWith(ContextEntity value) {
        // Only fields that really differ go through a setter, so the listener fires only for real
        // changes. The id and jsonContextLogic are never copied.
        if (!Utils.compareObjects(name, value.name))
            setName(value.name);
        if (manual != value.manual)
            setManual(value.manual);
        if (forced != value.forced)
            setForced(value.forced);
        if (manualMode != value.manualMode)
            setManualMode(value.manualMode);
        // This uses ConditionEntity.equals, so a condition that differs only in its last-check
        // values is not replaced.
        if (!Utils.compareObjects(rootCondition, value.rootCondition))
            setRootCondition(value.rootCondition);
    }

    /**
     * Inserts this object when no stored context has its id; otherwise updates the stored one
     * field by field.
     */
    public void copyToRealmOrUpdateChangedFields(Realm realm) {
        // Both branches write to the Realm, so call this inside a write transaction. When a stored
        // context is found, this object stays unmanaged.
        ContextEntity context = DataStorage.getContextById(realm, id);
        if (context == null)
            realm.copyToRealm(this);
        else
            context.updateFieldsWith(this);
    }

    /**
     * New context with a fresh id and an empty name, neither overridden nor forced.
     */
    public static ContextEntity createInitial() {
        ContextEntity context = new ContextEntity();
        context.setId(Utils.nextId());
        // No listener is set yet, so these setters notify nobody. rootCondition stays null, and
        // isActive reports inactive until a condition is set.
        context.setName("");
        context.setManual(false);
        context.setForced(false);
        context.setManualMode(false);
        return context;
    }

    @Override
    public void setOnChangeListener(IOnChangeListener listener) {
        mOnChangeListener = listener;
    }

    private void onChange() {
        if (mOnChangeListener != null)
            mOnChangeListener.onChange();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ContextEntity))
            return false;
        ContextEntity obj = (ContextEntity) object;
        // jsonContextLogic is left out, here and in hashCode.
        return Utils.compareObjects(id, obj.id)
                && Utils.compareObjects(name, obj.name)
                && manual == obj.manual
                && forced == obj.forced
                && manualMode == obj.manualMode
                && Utils.compareObjects(rootCondition, obj.rootCondition);
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hash = new HashCodeBuilder();
        hash.append(id);
        hash.append(name);
        hash.append(manual);
        hash.append(forced);
        hash.append(manualMode);
        hash.append(rootCondition);
        return hash.getHashCode();
    }

    @Override
    public String toString() {
        return String.format("%s/%s", id, name);
    }
}
