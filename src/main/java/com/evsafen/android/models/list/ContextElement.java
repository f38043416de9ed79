/*
 * Wraps a Realm-backed ContextEntity as a draggable list element of type 5, exposing its name,
 * mode flags and root condition. Most flags are read live from the entity, but the isActive field
 * is a snapshot taken when the element is built or copied, and content comparison uses that
 * snapshot. Validity delegates to the entity, so the filtered getAllChildren in the base class
 * skips contexts whose entity reports invalid. updateEntity re-fetches the entity by id.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.db.DataStorage;
import com.evsafen.android.dnd.DraggableListElement;
import com.evsafen.android.models.entities.ConditionEntity;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.logics.Condition;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ContextElement extends DraggableListElement {

    public ContextEntity mContextEntity;
    /**
     * Snapshot copied from the entity in fromContextEntity and carried over by copy; it can differ
     * from the live isActive() method.
     */
    public boolean isActive = false;

    public ContextElement(ContextEntity contextEntity) {
        mContextEntity = contextEntity;
    }

    /**
     * A null entity gives a null element, so fromContextEntityList turns null entries into nulls.
     */
    public static ContextElement fromContextEntity(ContextEntity contextEntity) {
        if (contextEntity == null) {
            return null;
        }

        ContextElement context = new ContextElement(contextEntity);
        context.isActive = contextEntity.isActive();
        return context;
    }

    public static List<ContextElement> fromContextEntityList(List<ContextEntity> contexts) {
        List<ContextElement> result = new ArrayList<>();
        for (ContextEntity context : contexts) {
            result.add(ContextElement.fromContextEntity(context));
        }
        return result;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public String id() {
        return mContextEntity.id();
    }

    public String getName() {
        return mContextEntity.getName();
    }

    /**
     * Reads the entity's manual flag, while isManual reads its separate manual-mode flag.
     */
    public boolean isOverridden() {
        return mContextEntity.getManual();
    }

    public boolean isManual() {
        return mContextEntity.getManualMode();
    }

    public void setOverridden(boolean value) {
        mContextEntity.setManual(value);
    }

    public boolean isForced() {
        return mContextEntity.getForced();
    }

    public void setForced(boolean value) {
        mContextEntity.setForced(value);
    }

    /**
     * Reads the entity directly, unlike the isActive field that areContentsTheSame compares.
     */
    public boolean isActive() {
        return mContextEntity.isActive();
    }

    /**
     * Null when the entity has no root condition; otherwise the condition data the root entity
     * holds.
     */
    public Condition getCondition() {
        ConditionEntity rootCondition = mContextEntity.getRootCondition();
        if (rootCondition == null) {
            return null;
        }
        return rootCondition.getData();
    }

    @Override
    public String toString() {
        return mContextEntity.toString();
    }

    @Override
    public boolean isValid() {
        return mContextEntity.isValid();
    }

    @Override
    public boolean areItemsTheSame(AbstractListElement item) {
        // Requires both elements to share validity and this one to be valid before comparing ids,
        // so two invalid contexts never match.
        return item instanceof ContextElement
                && isValid() == item.isValid()
                && isValid() && id().equals(item.id());
    }

    @Override
    public boolean areContentsTheSame(AbstractListElement item) {
        // Beyond entity equality, the manual, forced, overridden and snapshot active flags must
        // all agree.
        return item instanceof ContextElement
                && mContextEntity.equals(((ContextElement) item).mContextEntity)
                && isManual() == ((ContextElement) item).isManual()
                && isForced() == ((ContextElement) item).isForced()
                && isActive == ((ContextElement) item).isActive
                && isOverridden() == ((ContextElement) item).isOverridden();
    }

    @Override
    public AbstractListElement copy() {
        // The root condition is replaced with its own non-Realm copy as well, so the copy's
        // condition does not point to the same ConditionEntity instance.
        ContextEntity contextEntity = mContextEntity.createNonRealmCopy();
        ConditionEntity rootCondition = contextEntity.getRootCondition();
        if (rootCondition != null) {
            contextEntity.setRootCondition(rootCondition.createNonRealmCopy());
        }

        ContextElement context = new ContextElement(contextEntity);
        context.isActive = this.isActive;
        return context;
    }

    @Override
    public void updateEntity(Realm realm) {
        mContextEntity = DataStorage.getContextById(realm, mContextEntity.id());
    }
}
