/*
 * Represents a task instance generated from a schedule that has no stored task behind it. id() is
 * the schedule's id, so every instance of one schedule shares it, and mVirtualInstanceId tells
 * them apart. Due and hide-until values live on the element and are set through the setInitial
 * methods. Completion, star, rolling, depth, parent and snooze return fixed values. The contoured
 * and rolled setters throw AssertionError. Equality and hashing combine the schedule id with the
 * due date and the hide-until date.
 */
package com.evsafen.android.models.list;

import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.reminders.ReminderType;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;

public class VirtualTaskElement extends TaskElement {

    public ScheduleEntity mSchedule;
    public MlDate mDueDate;
    public MlTime mDueTime;
    public MlDate mHideUntilDate;
    public MlTime mHideUntilTime;
    /**
     * Defaults to true and is carried over by copy().
     */
    public boolean mHideUntilPresent = true;
    /**
     * A new id from Utils.nextId() for each constructed element, but copy() overwrites it so a
     * copy keeps the source's instance id.
     */
    public String mVirtualInstanceId;

    public VirtualTaskElement(ScheduleEntity scheduleEntity) {
        mVirtualInstanceId = Utils.nextId();
        mSchedule = scheduleEntity;
    }

    /**
     * Shared by all instances of the same schedule; use getVirtualInstanceId() to tell instances
     * apart.
     */
    @Override
    public String id() {
        return mSchedule.id();
    }

    public String getVirtualInstanceId() {
        return mVirtualInstanceId;
    }

    @Override
    public String getTitle() {
        return mSchedule.getTitle();
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isStarred() {
        return false;
    }

    @Override
    public boolean isInheritsStar() {
        return false;
    }

    @Override
    public boolean isContoured() {
        return false;
    }

    /**
     * Throws AssertionError rather than ignoring the call, so callers must not toggle contour on a
     * virtual element.
     */
    @Override
    public void setContoured(boolean contoured) {
        throw new AssertionError("Virtual task can't change value of the field");
    }

    @Override
    public int getDepthLevel() {
        return 0;
    }

    @Override
    public int getPriority() {
        return mSchedule.getPriority();
    }

    @Override
    public boolean isRolled() {
        return false;
    }

    /**
     * Same rule as setContoured: calling this always throws.
     */
    @Override
    public void setRolled(boolean rolled) {
        throw new AssertionError("Virtual tasks could not be rolled/unrolled");
    }

    public BoxElement getBox() {
        return BoxElement.fromBoxEntity(mSchedule.getBox());
    }

    @Override
    public MlDate getDueDate() {
        return mDueDate;
    }

    @Override
    public MlTime getDueTime() {
        return mDueTime;
    }

    /**
     * The due date and time stay null until this or copy() sets them.
     */
    public void setInitialDueDateTime(MlDate mDueDate, MlTime mDueTime) {
        this.mDueDate = mDueDate;
        this.mDueTime = mDueTime;
    }

    @Override
    public MlDate getHideUntilDate() {
        return mHideUntilDate;
    }

    /**
     * No parent chain is consulted. The result is built from the element's own date, plus the time
     * if present, and is null when there is no date even if a time is set.
     */
    @Override
    public MlDateTime getInheritedHideUntilDateTime() {
        if (mHideUntilDate == null) {
            return null;
        }
        if (mHideUntilTime != null) {
            return new MlDateTime(mHideUntilDate, mHideUntilTime);
        } else {
            return new MlDateTime(mHideUntilDate);
        }
    }

    public void setInitialHideUntilDateTime(MlDate hideUntilDate, MlTime mHideUntilTime) {
        this.mHideUntilDate = hideUntilDate;
        this.mHideUntilTime = mHideUntilTime;
    }

    @Override
    public MlTime getHideUntilTime() {
        return mHideUntilTime;
    }

    @Override
    public long getLastModification() {
        return 0;
    }

    @Override
    public long getLastCompletion() {
        return 0L;
    }

    @Override
    public RealTaskElement getParentTask() {
        return null;
    }

    /**
     * Active unless some schedule context is inactive; no contexts means active.
     */
    @Override
    public boolean isActive() {
        for (ContextEntity contextEntity : mSchedule.getContexts()) {
            if (!contextEntity.isActive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ReminderType getHuReminder() {
        return mSchedule.getHUReminder();
    }

    @Override
    public ReminderType getContextReminder() {
        return mSchedule.getContextReminder();
    }

    /**
     * Never snoozed, so this always returns the time built from 0L.
     */
    @Override
    public MlDateTime getSnoozedUntilDateTime() {
        return new MlDateTime(0L);
    }

    @Override
    public boolean isNotePresent() {
        return mSchedule.isNotePresent();
    }

    @Override
    public boolean isValid() {
        return mSchedule.isValid();
    }

    /**
     * Both elements must be valid and have the same schedule id. Due dates and hide-until dates
     * must each be equal or both null. Times and instance ids are ignored. Example: two instances
     * of one schedule due on different days are not equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof VirtualTaskElement)) {
            return false;
        }
        VirtualTaskElement other = ((VirtualTaskElement) obj);
        if (!(other.isValid() && mSchedule.isValid())) {
            return false;
        }
        MlDate dueDate = getDueDate();
        MlDate hideUntilDate = getHideUntilDate();
        return (other.id().equals(id())
                && (dueDate == null && other.getDueDate() == null
                || (dueDate != null && dueDate.equals(other.getDueDate())))
                && (hideUntilDate == null && other.getHideUntilDate() == null
                || (hideUntilDate != null && hideUntilDate.equals(other.getHideUntilDate()))));
    }

    /**
     * Adds a schedule-id match to the base class's item check.
     */
    @Override
    public boolean areItemsTheSame(AbstractListElement element) {
        return element instanceof VirtualTaskElement
                && mSchedule.id().equals(((VirtualTaskElement) element).mSchedule.id())
                && super.areItemsTheSame(element);
    }

    /**
     * Requires equal titles on top of the base class's content checks.
     */
    @Override
    public boolean areContentsTheSame(AbstractListElement element) {
        return element instanceof VirtualTaskElement
                && this.getTitle().equals(((VirtualTaskElement) element).getTitle())
                && super.areContentsTheSame(element);
    }

    /**
     * Detached copy that keeps every date field, the hide-until flag and the instance id.
     */
    @Override
    public AbstractListElement copy() {
        VirtualTaskElement newElement = new VirtualTaskElement(mSchedule.createNonRealmCopy());
        newElement.mDueDate = mDueDate;
        newElement.mDueTime = mDueTime;
        newElement.mHideUntilDate = mHideUntilDate;
        newElement.mHideUntilTime = mHideUntilTime;
        newElement.mHideUntilPresent = mHideUntilPresent;
        newElement.mVirtualInstanceId = mVirtualInstanceId;
        return newElement;
    }

    @Override
    public void updateEntity(Realm newRealm) {
        // Re-reads the schedule by id from the given Realm and replaces the held entity.
        mSchedule = DataStorage.getScheduleById(newRealm, mSchedule.id());
    }

    /**
     * Built from the same three values equals() compares.
     */
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(id());
        builder.append(getDueDate());
        builder.append(getHideUntilDate());

        return builder.getHashCode();
    }

    @Override
    public RealmList<ContextEntity> getContexts() {
        return mSchedule.getContexts();
    }
}
