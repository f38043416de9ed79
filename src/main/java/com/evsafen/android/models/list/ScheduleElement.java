/*
 * Presents a stored schedule entity as a draggable list element. Every getter passes through to
 * the wrapped ScheduleEntity, and getBox() wraps the entity's box on each call. Identity in
 * equals, hashCode and areItemsTheSame is the schedule id. Content comparison for list diffing
 * uses entity equality. copy() and updateEntity() move the element off Realm or onto a new Realm
 * instance.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.dnd.DraggableListElement;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.utils.HashCodeBuilder;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ScheduleElement extends DraggableListElement {

    public ScheduleEntity mScheduleEntity;

    public ScheduleElement(ScheduleEntity scheduleEntity) {
        mScheduleEntity = scheduleEntity;
    }

    /**
     * A null entity yields null rather than an element wrapping null.
     */
    public static ScheduleElement fromScheduleEntity(ScheduleEntity scheduleEntity) {
        if (scheduleEntity == null) {
            return null;
        }
        return new ScheduleElement(scheduleEntity);
    }

    /**
     * Keeps input order, and null entities become null entries.
     */
    public static List<ScheduleElement> fromScheduleEntityList(List<ScheduleEntity> scheduleEntities) {
        List<ScheduleElement> list = new ArrayList<>();

        for (ScheduleEntity scheduleEntity: scheduleEntities) {
            list.add(fromScheduleEntity(scheduleEntity));
        }

        return list;
    }

    @Override
    public String id() {
        return mScheduleEntity.id();
    }

    public BoxElement getBox() {
        return BoxElement.fromBoxEntity(mScheduleEntity.getBox());
    }

    public String getTitle() {
        return mScheduleEntity.getTitle();
    }

    public String getNote() {
        return mScheduleEntity.getNote();
    }

    public String getDefaultTemplate() {
        return mScheduleEntity.defaultInfo();
    }

    public String getRecurringTime() {
        return mScheduleEntity.getRecurringTime();
    }

    public Integer getDueDateOffset() {
        return mScheduleEntity.getDueDateOffset();
    }

    public MlTime getDueTime() {
        return mScheduleEntity.getDueTime();
    }

    public boolean dueTimeIsPresent() {
        return mScheduleEntity.dueTimeIsPresent();
    }

    public List<ContextEntity> getContexts() {
        return mScheduleEntity.getContexts();
    }

    public int getPriority() {
        return mScheduleEntity.getPriority();
    }

    public MlDate getStarting() {
        return mScheduleEntity.getStarting();
    }

    /**
     * Matches on id alone and does not check validity, unlike areItemsTheSame.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScheduleElement && mScheduleEntity.id().equals(((ScheduleElement) obj).id());
    }

    @Override
    public int getType() {
        return 4;
    }

    /**
     * Same item only if both elements report valid and their ids match, so two invalid elements
     * never count as the same.
     */
    @Override
    public boolean areItemsTheSame(AbstractListElement element) {
        return (element instanceof ScheduleElement
                && isValid() == element.isValid()
                && isValid()
                && id().equals(element.id()));
    }

    /**
     * Contents match only when the wrapped entities are equal.
     */
    @Override
    public boolean areContentsTheSame(AbstractListElement element) {
        return element instanceof ScheduleElement
                && mScheduleEntity.equals(((ScheduleElement) element).mScheduleEntity);
    }

    /**
     * Hashes the id alone, consistent with equals().
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(mScheduleEntity.id());

        return builder.getHashCode();
    }

    /**
     * Wraps a non-Realm copy of the schedule.
     */
    @Override
    public AbstractListElement copy() {
        return new ScheduleElement(mScheduleEntity.createNonRealmCopy());
    }

    /**
     * Re-reads the schedule by id from the given Realm and replaces the held entity.
     */
    @Override
    public void updateEntity(Realm newRealm) {
        mScheduleEntity = DataStorage.getScheduleById(newRealm, mScheduleEntity.id());
    }

    public boolean isDueDatePresent() {
        return mScheduleEntity.isDueDatePresent();
    }
}
