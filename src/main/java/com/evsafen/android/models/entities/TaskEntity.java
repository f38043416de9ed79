/*
 * Defines the stored task record used with the Realm database: plain fields hold the persisted
 * values, and getters and setters convert between stored `Date`s or minute counts and the app's
 * `MlDate`, `MlTime` and `MlDateTime` types through `DateUtils`. Most setters call an optional
 * change listener so a holder of an unmanaged copy can react to edits. `createInitial` and
 * `createFromSchedule` build new tasks; `createNonRealmCopy`, `updateFieldsWith` and
 * `copyToRealmOrUpdateChangedFields` move a task between a detached copy and its managed
 * counterpart. Tasks form a tree through the `children` list, and box lookup walks up that tree.
 */
package com.evsafen.android.models.entities;

import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.models.logics.DueTemplate;
import com.evsafen.android.models.logics.repeat.RepeatTemplate;
import com.evsafen.android.reminders.ReminderType;
import com.evsafen.android.utils.DateUtils;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;

public class TaskEntity extends RealmObject implements IEntity<TaskEntity> {

    /**
     * Identity used by `equals`, by the child lookups in `addChildOrUpdate` and by
     * `copyToRealmOrUpdateChangedFields` to find the stored record.
     */
    private String id;

    private String title;
    private boolean hideUntilPresent;
    private Date hideUntilDate;
    /**
     * Minutes from the start of the day; the getters read -1 as "no time".
     */
    private int hideUntilTime;
    private boolean dueDatePresent;
    private Date dueDate;
    private int dueTime;
    private Date lastModification;
    private Date lastCompletion;
    /**
     * Read only through `first(null)`, which yields the first entry or null when the results are
     * empty.
     */
    private RealmResults<TaskEntity> parentTaskList;
    private ScheduleEntity parentSchedule;
    private RealmResults<BoxEntity> parentBox;
    private boolean completed;
    private boolean starred;
    private boolean priorityPresent;
    private int priority;
    private boolean contextsPresent;
    private RealmList<ContextEntity> contexts;
    private RealmList<TaskEntity> children;
    private boolean notePresent;
    private String note;
    private int depthLevel;
    private boolean rolled;
    private int huReminder;
    private int contextReminder;
    private Date lastDismissDateTime;
    private Date snoozedUntilDateTime;

    /**
     * Marked transient, so Realm leaves it out of the stored record; it only exists on the
     * instance that set it.
     */
    private transient IOnChangeListener mOnChangeListener;

    /**
     * Priority codes start at 1; `createInitial` stores `PRIORITY_NOT_SET` while leaving
     * `priorityPresent` false.
     */
    public static final int PRIORITY_NOT_SET = 1;
    public static final int PRIORITY_LOW = 2;
    public static final int PRIORITY_NORMAL = 3;
    public static final int PRIORITY_HIGH = 4;

    /**
     * An instance built here has no parent results, so `getParentTask` and `getBox` return null
     * for it.
     */
    public TaskEntity() {
        parentTaskList = null;
        parentBox = null;
    }

    @Override
    public String id()
    {
        return id;
    }

    public void setId(String value)
    {
        id = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
        onChange();
    }

    public boolean isHideUntilPresent() {
        return hideUntilPresent;
    }

    /**
     * Presence flags notify the listener only when the value actually flips, unlike most other
     * setters, which notify on every call.
     */
    public void setHideUntilPresent(boolean value) {
        boolean oldValue = hideUntilPresent;
        hideUntilPresent = value;

        if (oldValue != value)
            onChange();
    }

    public MlDate getHideUntilDate() {
        if (hideUntilDate == null)
            return null;
        // The stored `Date` is turned back into an `MlDate` by `DateUtils`, the inverse of the
        // conversion in `setHideUntilDate`.
        return DateUtils.convertRealmDateToCurrent(hideUntilDate);
    }

    public void setHideUntilDate(MlDate value) {
        hideUntilDate = (value == null) ? null : DateUtils.convertCurrentDateToRealm(value);
        onChange();
    }

    public MlTime getHideUntilTime() {
        // -1 gives null; any other value becomes an `MlTime` holding that many minutes since the
        // start of the day.
        return (hideUntilTime == -1) ? null : new MlTime(hideUntilTime);
    }

    public void setHideUntilTime(MlTime hideUntilTime) {
        // A null argument stores 0, not -1, so the getter then returns a midnight time rather than
        // null.
        this.hideUntilTime = (hideUntilTime != null) ? hideUntilTime.getMinutesFromDayStart() : 0;
        onChange();
    }

    /**
     * Null when the flag is off or no date is stored; with a stored time, for example 570 minutes,
     * the result is that date at 09:30; with the -1 sentinel the date alone is converted.
     */
    public MlDateTime getHideUntilDateTime() {
        if (!isHideUntilPresent())
            return null;
        MlDate hideUntilDate = getHideUntilDate();
        if (hideUntilDate == null)
            return null;
        if (this.hideUntilTime != -1) {
            MlTime time = new MlTime(this.hideUntilTime);
            return new MlDateTime(hideUntilDate, time);
        }
        return DateTimeConvertersKt.toMlDateTime(hideUntilDate);
    }

    public void snoozeToMinutesFromNow(int minutesFromCurrentTime) {
        // For example, an argument of 15 sets the snooze end to the current moment plus 15
        // minutes; the setter converts it for storage and notifies the listener.
        MlDateTime time = MlDateTime.Companion.now().shiftMinute(minutesFromCurrentTime);

        setSnoozedUntilDateTime(time);
    }

    public boolean isDueDatePresent() {
        return dueDatePresent;
    }

    public void setDueDatePresent(boolean value) {
        boolean oldValue = dueDatePresent;
        dueDatePresent = value;

        if (oldValue != value)
            onChange();
    }

    public MlDate getDueDate() {
        if (dueDate == null)
            return null;
        return DateUtils.convertRealmDateToCurrent(dueDate);
    }

    public void setDueDate(MlDate value) {
        dueDate = (value == null) ? null : DateUtils.convertCurrentDateToRealm(value);
        onChange();
    }

    public MlTime getDueTime() {
        // Same -1 sentinel rule as `getHideUntilTime`.
        return (dueTime == -1) ? null : new MlTime(dueTime);
    }

    public void setDueTime(MlTime dueTime) {
        // As with the hide-until time, null is stored as 0.
        this.dueTime = (dueTime != null) ? dueTime.getMinutesFromDayStart() : 0;
        onChange();
    }

    /**
     * Converts the stored `Date` through `DateUtils` into an `MlDateTime` and returns its
     * timestamp, so callers deal only in `Long` values.
     */
    public Long getLastModification() {
        if (lastModification == null)
            return null;
        else
            return DateUtils.convertRealmDateTimeToCurrent(lastModification).getTimeStamp();
    }

    /**
     * The reverse of `getLastModification`: the timestamp is wrapped in an `MlDateTime` and
     * converted to the stored form.
     */
    public void setLastModification(Long value) {
        if (value == null)
            lastModification = null;
        else
            lastModification = DateUtils.convertCurrentDateTimeToRealm(new MlDateTime(value));
        onChange();
    }

    public Long getLastCompletion() {
        if (lastCompletion == null)
            return null;
        else
            return DateUtils.convertRealmDateTimeToCurrent(lastCompletion).getTimeStamp();
    }

    public void setLastCompletion(Long value) {
        if (value == null)
            lastCompletion = null;
        else
            lastCompletion = DateUtils.convertCurrentDateTimeToRealm(new MlDateTime(value));
        onChange();
    }

    public TaskEntity getParentTask() {
        if (parentTaskList != null)
            return parentTaskList.first(null);
        else
            return null;
    }

    public ScheduleEntity getParentSchedule() {
        return parentSchedule;
    }

    public void setParentSchedule(ScheduleEntity parentSchedule) {
        this.parentSchedule = parentSchedule;
    }

    /**
     * A missing list yields a fresh empty list, so edits to the returned list are not kept on this
     * task in that case.
     */
    public RealmList<TaskEntity> getChildren() {
        if (children == null)
            return new RealmList<>();
        return children;
    }

    public void setChildren(RealmList<TaskEntity> value) {
        children = value;
    }

    /**
     * Rejects an empty id because children are matched by id; a new id is appended to the end,
     * while an existing id leaves the list order alone and only writes the value's fields through
     * `DataStorage`.
     */
    public void addChildOrUpdate(Realm realm, TaskEntity value) {
        if (value.id().isEmpty())
            throw new RuntimeException("Adding child could not have empty id");

        RealmQuery<TaskEntity> query = children.where();
        query.equalTo("id", value.id());
        if (query.count() == 0)
        {
            children.add(value);
        } else
        {
            DataStorage.insertOrUpdate(realm, value);
        }
    }

    /**
     * An existing child is first written through `DataStorage`, then taken out of the list, and
     * finally inserted at `position`, so this also moves a child; a new id is simply inserted at
     * `position`.
     */
    public void addChildOrUpdate(Realm realm, int position, TaskEntity value) {
        if (value.id().isEmpty())
            throw new RuntimeException("Adding child could not have empty id");

        RealmQuery<TaskEntity> query = children.where();
        query.equalTo("id", value.id());
        if (query.count() != 0)
        {
            DataStorage.insertOrUpdate(realm, value);
            children.remove(value);
        }
        children.add(position, value);
    }

    public void removeChild(TaskEntity value) {
        children.remove(value);
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean value) {
        completed = value;
        onChange();
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean value) {
        starred = value;
        onChange();
    }

    public BoxEntity getBox() {
        return (parentBox != null) ? parentBox.first(null) : null;
    }

    /**
     * Climbs the parent chain until a task with a box is found; for example, a subtask of a
     * subtask whose top task sits in a box returns that top task's box, and null if no ancestor
     * has one.
     */
    public BoxEntity getEffectiveBox() {
        BoxEntity box = (parentBox == null) ? null : parentBox.first(null);
        if (box == null) {
            TaskEntity parentTask = getParentTask();
            box = (parentTask == null) ? null : parentTask.getEffectiveBox();
        }
        return box;
    }

    public boolean isPriorityPresent() {
        return priorityPresent;
    }

    public void setPriorityPresent(boolean value) {
        boolean oldValue = priorityPresent;
        priorityPresent = value;

        if (oldValue != value)
            onChange();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        priority = value;
        onChange();
    }

    public boolean isContextsPresent() {
        return contextsPresent;
    }

    public void setContextsPresent(boolean value) {
        boolean oldValue = contextsPresent;
        contextsPresent = value;

        if (oldValue != value)
            onChange();
    }

    public RealmList<ContextEntity> getContexts() {
        return contexts;
    }

    public void setContexts(RealmList<ContextEntity> value) {
        contexts = value;
        onChange();
    }

    public boolean isNotePresent() {
        return notePresent;
    }

    public void setNotePresent(boolean value) {
        boolean oldValue = notePresent;
        notePresent = value;

        if (oldValue != value)
            onChange();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        onChange();
    }

    public int getDepthLevel() {
        return depthLevel;
    }

    public void setDepthLevel(int value) {
        depthLevel = value;
        onChange();
    }

    public boolean isRolled() {
        return rolled;
    }

    public void setRolled(boolean value) {
        rolled = value;
        onChange();
    }

    public ReminderType getHUReminder() {
        // The stored integer code is mapped back to a `ReminderType` by `from`; the setter stores
        // `getCode()`.
        return ReminderType.Companion.from(huReminder);
    }

    public void setHUReminder(ReminderType value) {
        huReminder = value.getCode();
        onChange();
    }

    public ReminderType getContextReminder() {
        return ReminderType.Companion.from(contextReminder);
    }

    public void setContextReminder(ReminderType value) {
        contextReminder = value.getCode();
        onChange();
    }

    public MlDateTime getLastDismissDateTime() {
        return (lastDismissDateTime == null) ? null : DateUtils.convertRealmDateTimeToCurrent(lastDismissDateTime);
    }

    public void setLastDismissDateTime(MlDateTime value) {
        lastDismissDateTime = (value == null) ? null : DateUtils.convertCurrentDateTimeToRealm(value);
        onChange();
    }

    public MlDateTime getSnoozedUntilDateTime() {
        return (snoozedUntilDateTime == null) ? null : DateUtils.convertRealmDateTimeToCurrent(snoozedUntilDateTime);
    }

    public void setSnoozedUntilDateTime(MlDateTime value) {
        snoozedUntilDateTime = (value == null) ? null : DateUtils.convertCurrentDateTimeToRealm(value);
        onChange();
    }

    /**
     * True when either reminder is something other than `NOT_SET` or `NO_REMINDER`; for example, a
     * `NOT_SET` hide-until reminder with an active context reminder still counts.
     */
    public boolean hasActiveReminder() {
        ReminderType huReminder = getHUReminder();
        ReminderType contextReminder = getContextReminder();
        return (huReminder != ReminderType.NOT_SET &&
                    huReminder != ReminderType.NO_REMINDER) ||
                (contextReminder != ReminderType.NOT_SET &&
                     contextReminder != ReminderType.NO_REMINDER);
    }

    /**
     * Active only when every context is active; a task with an empty context list counts as
     * active.
     */
    public boolean isActive()
    {
        boolean activeByContexts = true;
        for(ContextEntity context : contexts)
            activeByContexts &= context.isActive();

        return activeByContexts;
    }

    /**
     * Builds a detached instance by copying raw stored fields directly and calling setters for the
     * rest; the fresh clone has no listener, so those setter calls notify nobody.
     */
    @Override
    public TaskEntity createNonRealmCopy() {
        TaskEntity clone = new TaskEntity();

        clone.setId(id);
        clone.setTitle(title);

        clone.huReminder = huReminder;
        clone.setHideUntilPresent(hideUntilPresent);
        clone.hideUntilDate = hideUntilDate;
        clone.hideUntilTime = hideUntilTime;

        clone.setDueDatePresent(dueDatePresent);
        clone.dueDate = dueDate;
        clone.dueTime = dueTime;

        clone.lastModification = lastModification;
        clone.lastCompletion = lastCompletion;

        clone.setParentSchedule(parentSchedule);

        clone.setCompleted(completed);
        clone.setStarred(starred);

        clone.setPriorityPresent(priorityPresent);
        clone.setPriority(priority);

        clone.setContextsPresent(contextsPresent);
        clone.contextReminder = contextReminder;
        clone.lastDismissDateTime = lastDismissDateTime;
        clone.snoozedUntilDateTime = snoozedUntilDateTime;
        // Contexts go into a new list so the clone's list can change without touching this task's
        // list, though it holds the same context objects.
        RealmList<ContextEntity>newContextsArray = new RealmList<>();
        newContextsArray.addAll(contexts);
        clone.setContexts(newContextsArray);

        // Children are not copied: the clone holds the very same list object.
        clone.setChildren(children);

        clone.setNotePresent(notePresent);
        clone.setNote(note);

        clone.setDepthLevel(depthLevel);
        clone.setRolled(rolled);

        return clone;
    }

    /**
     * Compares raw fields and calls a setter only for those that differ, so the listener hears
     * about real changes only; dates and times pass through the getters so each setter receives
     * the converted type it expects.
     */
    public void updateFieldsWith(TaskEntity value) {

        if (!Utils.compareObjects(title,value.title))
            setTitle(value.title);

        if (hideUntilPresent != value.hideUntilPresent)
            setHideUntilPresent(value.hideUntilPresent);

        if (!Utils.compareObjects(getHideUntilDate(), value.getHideUntilDate()))
            setHideUntilDate(value.getHideUntilDate());

        // Raw minute counts are compared, but the value is passed through `getHideUntilTime`, so a
        // -1 on `value` arrives as null and is stored as 0.
        if (hideUntilTime != value.hideUntilTime)
            setHideUntilTime(value.getHideUntilTime());

        if (dueDatePresent != value.dueDatePresent)
            setDueDatePresent(value.dueDatePresent);

        if (!Utils.compareObjects(getDueDate(), value.getDueDate()))
            setDueDate(value.getDueDate());

        if (dueTime != value.dueTime)
            setDueTime(value.getDueTime());

        if (!Utils.compareObjects(lastModification, value.lastModification))
            setLastModification(value.getLastModification());

        if (!Utils.compareObjects(lastCompletion, value.lastCompletion))
            setLastCompletion(value.getLastCompletion());

        if (!Utils.compareObjects(children, value.children))
            setChildren(value.children);

        if (!Utils.compareObjects(parentSchedule, value.parentSchedule))
            setParentSchedule(value.parentSchedule);

        if (completed != value.completed)
            setCompleted(value.completed);

        if (starred != value.starred)
            setStarred(value.starred);

        if (priorityPresent != value.priorityPresent)
            setPriorityPresent(value.priorityPresent);

        if (priority != value.priority)
            setPriority(value.priority);

        if (contextsPresent != value.contextsPresent)
            setContextsPresent(value.contextsPresent);

        if (!Utils.compareObjects(contexts, value.contexts))
            setContexts(value.contexts);

        if (notePresent != value.notePresent)
            setNotePresent(value.notePresent);

        if (!Utils.compareObjects(note, value.note))
            setNote(value.note);

        if (depthLevel != value.depthLevel)
            setDepthLevel(value.depthLevel);

        if (rolled != value.rolled)
            setRolled(value.rolled);

        // Reminder codes are compared as integers and copied through the `ReminderType` mapping.
        if (huReminder != value.huReminder)
            setHUReminder(value.getHUReminder());

        if (contextReminder != value.contextReminder)
            setContextReminder(value.getContextReminder());


        if (!Utils.compareObjects(lastDismissDateTime, value.lastDismissDateTime))
            setLastDismissDateTime(value.getLastDismissDateTime());

        if (!Utils.compareObjects(snoozedUntilDateTime, value.snoozedUntilDateTime))
            setSnoozedUntilDateTime(value.getSnoozedUntilDateTime());
    }

    @Override
    public void setOnChangeListener(IOnChangeListener onChangeListener)
    {
        mOnChangeListener = onChangeListener;
    }

    /**
     * Every notifying setter funnels through here; with no listener set, changes are silent.
     */
    private void onChange()
    {
        if (mOnChangeListener != null)
        {
            mOnChangeListener.onChange();
        }
    }

    /**
     * Field-by-field comparison that leaves out both reminder codes, the children, the parent
     * links and the box, so two tasks can match here while their trees differ.
     */
    public boolean equalsWithoutReminders(TaskEntity obj)
    {
        return
                Utils.compareObjects(id, obj.id)
                        && Utils.compareObjects(title, obj.title)
                        && hideUntilPresent == obj.hideUntilPresent
                        && Utils.compareObjects(hideUntilDate, obj.hideUntilDate)
                        && hideUntilTime == obj.hideUntilTime
                        && dueDatePresent == obj.dueDatePresent
                        && Utils.compareObjects(dueDate, obj.dueDate)
                        && dueTime == obj.dueTime
                        && Utils.compareObjects(lastModification, obj.lastModification)
                        && Utils.compareObjects(lastCompletion, obj.lastCompletion)
                        && Utils.compareObjects(parentSchedule, obj.parentSchedule)
                        && completed == obj.completed
                        && starred == obj.starred
                        && priorityPresent == obj.priorityPresent
                        && priority == obj.priority
                        && contextsPresent == obj.contextsPresent
                        && Utils.compareObjects(contexts, obj.contexts)
                        && notePresent == obj.notePresent
                        && Utils.compareObjects(note, obj.note)
                        && depthLevel == obj.depthLevel
                        && rolled == obj.rolled
                        && Utils.compareObjects(lastDismissDateTime, obj.lastDismissDateTime)
                        && Utils.compareObjects(snoozedUntilDateTime, obj.snoozedUntilDateTime);
    }

    /**
     * Adds the two reminder codes to `equalsWithoutReminders`; any non-`TaskEntity`, including
     * null, is unequal.
     */
    @Override
    public boolean equals (Object object) {
        if (!(object instanceof  TaskEntity))
            return false;

        TaskEntity obj = (TaskEntity)object;
        return equalsWithoutReminders(obj) &&
                   huReminder == obj.huReminder &&
                   contextReminder == obj.contextReminder;
    }

    /**
     * Hashes exactly the fields that `equals` compares, so equal tasks get equal hash codes.
     */
    @Override
    public int hashCode () {
        HashCodeBuilder hash = new HashCodeBuilder();

        hash.append(id);
        hash.append(title);
        hash.append(hideUntilPresent);
        hash.append(hideUntilDate);
        hash.append(hideUntilTime);
        hash.append(dueDatePresent);
        hash.append(dueDate);
        hash.append(dueTime);
        hash.append(lastModification);
        hash.append(lastCompletion);
        hash.append(parentSchedule);
        hash.append(completed);
        hash.append(starred);
        hash.append(priorityPresent);
        hash.append(priority);
        hash.append(contextsPresent);
        hash.append(contexts);
        hash.append(notePresent);
        hash.append(note);
        hash.append(depthLevel);
        hash.append(rolled);
        hash.append(huReminder);
        hash.append(contextReminder);
        hash.append(lastDismissDateTime);
        hash.append(snoozedUntilDateTime);

        return hash.getHashCode();
    }

    @Override
    public String toString() {
        // For example, id "a1" and title "Buy milk" give "a1/Buy milk".
        return String.format("%s/%s", id, title);
    }

    /**
     * Realm only allows `copyToRealm` and edits to managed objects inside a write transaction, so
     * callers must open one first.
     */
    public void copyToRealmOrUpdateChangedFields(Realm realm) {
        // A task with no stored record is copied in whole; otherwise the stored record is updated
        // in place, so only differing fields change and fire its listener.
        TaskEntity task = DataStorage.getTaskById(realm, id);
        if (task == null) {
            realm.copyToRealm(this);
        }else {
            task.updateFieldsWith(this);
        }
    }

    /**
     * Starts from a fresh id, an empty title and the current time as last modification, with both
     * presence flags on and both reminders `NOT_SET`.
     */
    public static TaskEntity createInitial()
    {
        TaskEntity task = new TaskEntity();
        task.setId(Utils.nextId());
        task.setStarred(false);
        task.setTitle("");
        task.setLastModification(MlDateTime.Companion.nowTimestamp());
        task.setPriority(TaskEntity.PRIORITY_NOT_SET);
        task.setContexts(new RealmList<>());
        task.setHideUntilPresent(true);
        task.setDueDatePresent(true);
        task.setHUReminder(ReminderType.NOT_SET);
        task.setContextReminder(ReminderType.NOT_SET);
        // Dismiss and snooze times start at timestamp 0 instead of null.
        task.setLastDismissDateTime(new MlDateTime(0L));
        task.setSnoozedUntilDateTime(new MlDateTime(0L));
        return task;
    }

    /**
     * Carries the schedule's title, priority, contexts, note and reminders over to a new task,
     * links it back to the schedule, and hides it until `startDate`.
     */
    public static TaskEntity createFromSchedule(ScheduleEntity schedule, MlDate startDate)
    {
        TaskEntity task = new TaskEntity();
        task.setId(Utils.nextId());
        task.setTitle(schedule.getTitle());
        task.setLastModification(MlDateTime.Companion.nowTimestamp());
        task.setPriorityPresent(schedule.isPriorityPresent());
        task.setPriority(schedule.getPriority());
        task.setContextsPresent(schedule.isContextsPresent());
        task.setContexts(schedule.getContexts());
        task.setParentSchedule(schedule);
        task.setNotePresent(schedule.isNotePresent());
        task.setNote(schedule.getNote());
        task.setHideUntilPresent(true);
        task.setDueDatePresent(true);
        task.setHUReminder(schedule.getHUReminder());
        task.setContextReminder(schedule.getContextReminder());
        task.setLastDismissDateTime(new MlDateTime(0L));
        task.setSnoozedUntilDateTime(new MlDateTime(0L));
        // Gives the due time a default of 0 minutes that stays when the due template is empty, in
        // which case no due date is set although `dueDatePresent` is true.
        task.setDueTime(new MlTime(0));

        DueTemplate dueTemplate = new DueTemplate(schedule);

        RepeatTemplate template = new RepeatTemplate(schedule.getRepeatRegular(), schedule.getStarting());
        // Falls back to 0:00 when the repeat template has no time, so a schedule without one hides
        // its tasks until the start of `startDate`.
        MlTime hideUntilTime = template.getTime() == null ? new MlTime(0, 0) : template.getTime();

        task.setHideUntilDate(startDate);
        task.setHideUntilTime(hideUntilTime);

        // Only a non-empty due template sets the due date, derived from `startDate`, and replaces
        // the default due time with its own.
        if (!dueTemplate.isEmpty()) {
            task.setDueDate(dueTemplate.getDueDate(startDate));
            task.setDueTime(dueTemplate.getTime());
        }
        return task;
    }
}
