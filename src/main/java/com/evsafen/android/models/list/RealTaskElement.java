/*
 * Presents a stored task entity as an element of the task list. Most getters and setters pass
 * straight through to the wrapped TaskEntity. The contoured flag is the one piece of state kept on
 * the element itself. Star and hide-until values are inherited by walking up the mParent chain
 * while each parent is also a RealTaskElement. Equality and hashing rest on the entity's validity
 * and id. copy() detaches the element from Realm, and updateEntity() rebinds it to a fresh managed
 * entity in another Realm.
 */
package com.evsafen.android.models.list;

import com.annimon.stream.Stream;
import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.TaskEntity;
import com.evsafen.android.reminders.ReminderType;
import com.evsafen.android.utils.HashCodeBuilder;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class RealTaskElement extends TaskElement {

    /**
     * Held only on this element, never written to the entity, so an element made by copy() starts
     * with false.
     */
    public boolean contoured;
    public TaskEntity mTaskEntity;

    public RealTaskElement(TaskEntity taskEntity) {
        mTaskEntity = taskEntity;
    }

    /**
     * A null entity yields null rather than an element wrapping null.
     */
    public static RealTaskElement fromTaskEntity(TaskEntity taskEntity) {
        if (taskEntity == null) {
            return null;
        }
        return new RealTaskElement(taskEntity);
    }

    /**
     * Keeps input order, and a null entity in the input becomes a null entry in the result.
     */
    public static List<TaskElement> fromTaskEntityList(List<TaskEntity> taskEntities) {
        List<TaskElement> list = new ArrayList<>();

        for (TaskEntity taskEntity: taskEntities) {
            list.add(fromTaskEntity(taskEntity));
        }

        return list;
    }

    @Override
    public String id() {
        return mTaskEntity.id();
    }

    @Override
    public String getTitle() {
        return mTaskEntity.getTitle();
    }

    @Override
    public boolean isCompleted() {
        return mTaskEntity.isCompleted();
    }

    @Override
    public boolean isStarred() {
        return mTaskEntity.isStarred();
    }

    public void setStarred(boolean isStarred) {
        mTaskEntity.setStarred(isStarred);
    }

    @Override
    public boolean isContoured() {
        return contoured;
    }

    @Override
    public void setContoured(boolean contoured) {
        this.contoured = contoured;
    }

    /**
     * Recurses up the mParent chain and is true if this task or any RealTaskElement ancestor is
     * starred. The walk stops at the first parent that is not a RealTaskElement. Example:
     * grandparent starred, parent and this task not, gives true.
     */
    @Override
    public boolean isInheritsStar() {
        AbstractListElement parentTask = mParent;
        if (parentTask instanceof RealTaskElement) {
            return ((RealTaskElement) parentTask).isInheritsStar() || mTaskEntity.isStarred();
        } else {
            return mTaskEntity.isStarred();
        }
    }

    @Override
    public int getDepthLevel() {
        return mTaskEntity.getDepthLevel();
    }

    @Override
    public int getPriority() {
        return mTaskEntity.getPriority();
    }

    @Override
    public boolean isRolled() {
        return mTaskEntity.isRolled();
    }

    @Override
    public void setRolled(boolean rolled) {
        mTaskEntity.setRolled(rolled);
    }

    @Override
    public MlDate getDueDate() {
        return mTaskEntity.getDueDate();
    }

    @Override
    public MlTime getDueTime() {
        return mTaskEntity.getDueTime();
    }

    public void setHideUntilPresent(boolean isHideUntilPresent) {
        mTaskEntity.setHideUntilPresent(isHideUntilPresent);
    }

    @Override
    public MlDate getHideUntilDate() {
        return mTaskEntity.getHideUntilDate();
    }

    public void setHideUntilDate(MlDate hideUntilDate) {
        mTaskEntity.setHideUntilDate(hideUntilDate);
    }

    /**
     * Returns the latest hide-until moment among this task and its chain of RealTaskElement
     * ancestors, or null if none of them has one set. Example: ancestors resolve to 10:00 on a day
     * and this task is set to 12:00 that day, giving 12:00.
     */
    @Override
    public MlDateTime getInheritedHideUntilDateTime() {
        MlDateTime inherited = null;
        AbstractListElement parent = mParent;
        if (parent instanceof RealTaskElement) {
            RealTaskElement realTaskParent = (RealTaskElement) parent;
            MlDateTime parentDateTime = realTaskParent.getInheritedHideUntilDateTime();
            MlDateTime thisDateTime = mTaskEntity.getHideUntilDateTime();
            if (parentDateTime == null && thisDateTime != null) {
                inherited = thisDateTime;
            } else if (parentDateTime != null && thisDateTime == null) {
                inherited = parentDateTime;
            } else if (parentDateTime == null) {
                inherited = null;
            } else {
                // Both are set here, so the later of the two wins.
                inherited = DateTimeConvertersKt.max(realTaskParent.getInheritedHideUntilDateTime(),
                        mTaskEntity.getHideUntilDateTime());
            }
        } else {
            inherited = mTaskEntity.getHideUntilDateTime();
        }
        return inherited;
    }

    @Override
    public MlTime getHideUntilTime() {
        return mTaskEntity.getHideUntilTime();
    }

    public void setHideUntilTime(MlTime hideUntilTime) {
        mTaskEntity.setHideUntilTime(hideUntilTime);
    }

    /**
     * A missing stored value is reported as 0 instead of null.
     */
    @Override
    public long getLastModification() {
        Long lastModification = mTaskEntity.getLastModification();
        return lastModification == null ? 0L : lastModification;
    }

    public void setLastModification(long lastModification) {
        mTaskEntity.setLastModification(lastModification);
    }

    /**
     * As with modification, a null completion time becomes 0.
     */
    @Override
    public long getLastCompletion() {
        Long lastCompletion = mTaskEntity.getLastCompletion();
        return lastCompletion == null ? 0 : lastCompletion;
    }

    /**
     * Prefers the in-list parent when it is a RealTaskElement. For any other parent type it wraps
     * the entity's own stored parent, which gives null if there is none. With no list parent at
     * all it returns null even if the entity has a parent.
     */
    @Override
    public RealTaskElement getParentTask() {
        if (mParent == null) {
            return null;
        } else if (mParent instanceof RealTaskElement) {
            return (RealTaskElement) mParent;
        } else {
            return RealTaskElement.fromTaskEntity(mTaskEntity.getParentTask());
        }
    }

    public TaskEntity getTaskEntity() {
        return mTaskEntity;
    }

    /**
     * Active when none of the attached contexts is inactive, so a task with no contexts counts as
     * active.
     */
    @Override
    public boolean isActive() {
        return !Stream.of(mTaskEntity.getContexts())
                .anyMatch(contextEntity -> !contextEntity.isActive());
    }

    public void setHUReminder(ReminderType reminderType) {
        mTaskEntity.setHUReminder(reminderType);
    }

    @Override
    public ReminderType getHuReminder() {
        return mTaskEntity.getHUReminder();
    }

    @Override
    public ReminderType getContextReminder() {
        return mTaskEntity.getContextReminder();
    }

    /**
     * A missing snooze time comes back as an MlDateTime built from 0L instead of null.
     */
    @Override
    public MlDateTime getSnoozedUntilDateTime() {
        final MlDateTime dateTime = mTaskEntity.getSnoozedUntilDateTime();
        return dateTime != null ? dateTime : new MlDateTime(0L);
    }

    @Override
    public boolean isNotePresent() {
        return mTaskEntity.isNotePresent();
    }

    @Override
    public boolean isValid() {
        return mTaskEntity.isValid();
    }

    @Override
    public RealmList<ContextEntity> getContexts() {
        return mTaskEntity.getContexts();
    }

    @Override
    public boolean equals(Object obj) {
        // If this element's entity is no longer valid, it equals nothing, not even itself.
        // Otherwise the other element must be a valid RealTaskElement with the same id.
        if (!(obj instanceof RealTaskElement && mTaskEntity.isValid()))
            return false;
        RealTaskElement otherTask = (RealTaskElement) obj;
        return otherTask.isValid() && mTaskEntity.id().equals(otherTask.id());
    }

    /**
     * Needs an equal entity, the same visibility, and the base class's content checks to pass.
     */
    @Override
    public boolean areContentsTheSame(AbstractListElement element) {
        return (element instanceof RealTaskElement
                && mTaskEntity.equals(((RealTaskElement) element).mTaskEntity)
                && isVisible() == ((RealTaskElement) element).isVisible()
                && super.areContentsTheSame(element));
    }

    /**
     * Wraps a non-Realm copy of the entity; contoured is not carried over.
     */
    @Override
    public AbstractListElement copy() {
        return new RealTaskElement(mTaskEntity.createNonRealmCopy());
    }

    /**
     * Re-reads the task by id from the given Realm and replaces the held entity with the result.
     */
    @Override
    public void updateEntity(Realm newRealm) {
        mTaskEntity = DataStorage.getTaskById(newRealm, mTaskEntity.id());
    }

    /**
     * Mixes validity with id, the same two things equals() checks.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(mTaskEntity.isValid());
        builder.append(mTaskEntity.id());

        return builder.getHashCode();
    }

    @Override
    public String toString() {
        String title = getTitle();
        if (title != null) {
            // Caps the title at its first 15 characters; a null title is formatted as "null".
            title = title.length() > 15 ? title.substring(0, 15) : title;
        }
        return String.format("%s/%s", id(), title);
    }
}
