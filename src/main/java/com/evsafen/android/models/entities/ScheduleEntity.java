/*
 * Holds one repeating schedule as a Realm-persisted record, plus the rules that keep its derived
 * "maxclusion" date in line with its exclusions. Every public setter writes through the
 * realmGet$/realmSet$ accessors and then notifies an optional in-memory change listener. Repeat
 * text, due info and the next usable date come from RepeatTemplate and DueTemplate objects built
 * fresh from the current fields. checkMaxclusion runs whenever an exclusion is added or the start
 * date moves past maxclusion, and it may open and commit its own Realm write transaction. Copying,
 * field-by-field updating and equality let an edited unmanaged copy be merged back into the stored
 * object.
 */
package com.evsafen.android.models.entities;

import com.annimon.stream.Stream;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.db.DataStorage;
import com.evsafen.android.db.RealmManager;
import com.evsafen.android.extensions.RealmExtensionsKt;
import com.evsafen.android.models.list.IListElement;
import com.evsafen.android.models.logics.DueTemplate;
import com.evsafen.android.models.logics.repeat.RepeatTemplate;
import com.evsafen.android.reminders.ReminderType;
import com.evsafen.android.sections.ISection;
import com.evsafen.android.utils.DateUtils;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.com_evsafen_android_models_entities_ScheduleEntityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.List;

/**
 * A Realm entity whose fields are read and written only through the realmGet$/realmSet$ methods.
 * This lets a Realm proxy subclass redirect storage while unmanaged instances keep plain fields.
 */
public class ScheduleEntity extends RealmObject implements IListElement, IEntity<ScheduleEntity>, com_evsafen_android_models_entities_ScheduleEntityRealmProxyInterface {

    /**
     * Lookup key used by DataStorage.getScheduleById. createNonRealmCopy and the update path both
     * keep it unchanged.
     */
    private String id;

    private String title;
    /**
     * Pattern text handed to RepeatTemplate together with the start date. createInitial seeds it
     * with "* * * *".
     */
    private String repeatRegular;
    private Integer dueDateOffset;
    /**
     * Stored as the Integer from MlTime.getMinutesFromDayStart, so null means no due time.
     */
    private Integer dueTime;

    /**
     * The three dates are kept in Realm form and converted with DateUtils on every get and set.
     */
    private Date lastCompletion;
    private Date starting;
    /**
     * Earliest day checkMaxclusion found that matches the template and has no exclusion. When it
     * is null, getMaxclusion falls back to starting.
     */
    private Date maxclusion;

    /**
     * Each *Present flag is stored apart from its value, and no setter keeps the two in step.
     */
    private int priority;
    private boolean priorityPresent;
    /**
     * Both reminders hold a ReminderType code, turned back into the enum by
     * ReminderType.Companion.from.
     */
    private int contextReminder;
    private int huReminder;

    private String note;
    private boolean notePresent;

    private boolean contextsPresent;
    private boolean dueDatePresent;

    private RealmList<ContextEntity> contexts;
    private RealmList<ExclusionEntity> exclusions;

    /**
     * Holds the parent box query result; getBox reads its first element.
     */
    private RealmResults<BoxEntity> parentBox;

    /**
     * Transient, so it is kept only in memory and left out of the stored fields. Every public
     * setter calls it after writing.
     */
    private transient IOnChangeListener mListener;

    public ScheduleEntity() {
        // A Realm proxy instance must have its object context injected before any accessor runs. A
        // plain instance skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }

        // Starts with no parent box, so getBox returns null on a freshly built unmanaged instance.
        this.realmSet$parentBox(null);
    }

    public void updateFieldsWith(Object newObject) {
        // Untyped entry point. Any argument that is not a ScheduleEntity fails the cast with
        // ClassCastException.
        updateFieldsWith((ScheduleEntity) newObject);
    }

    @Override
    public String id() {
        return this.realmGet$id();
    }

    //region Getters and setters

    public void setId(String id) {
        this.realmSet$id(id);
    }


    public String getTitle() {
        return this.realmGet$title();
    }

    public void setTitle(String title) {
        this.realmSet$title(title);

        // Every public setter follows this pattern: write through the accessor, then fire the
        // listener only if one is attached.
        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public String getRepeatRegular() {
        return this.realmGet$repeatRegular();
    }

    public void setRepeatRegular(String repeatRegular) {
        this.realmSet$repeatRegular(repeatRegular);

        if (this.mListener != null) {
            this.mListener.onChange();
        }

    }


    public Integer getDueDateOffset() {
        return this.realmGet$dueDateOffset();
    }

    public void setDueDateOffset(Integer dueDateOffset) {
        this.realmSet$dueDateOffset(dueDateOffset);

        if (this.mListener != null) {
            this.mListener.onChange();
        }

    }


    public MlTime getDueTime() {
        // The stored minutes are turned back into an MlTime, and null stays null both ways.
        return this.realmGet$dueTime() != null ? new MlTime(this.realmGet$dueTime()) : null;
    }

    public void setDueTime(MlTime dueTime) {
        this.realmSet$dueTime(dueTime != null ? dueTime.getMinutesFromDayStart() : null);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public boolean isPriorityPresent() {
        return this.realmGet$priorityPresent();
    }

    public void setPriorityPresent(boolean priorityPresent) {
        this.realmSet$priorityPresent(priorityPresent);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public int getPriority() {
        return this.realmGet$priority();
    }

    public void setPriority(int priority) {
        this.realmSet$priority(priority);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public RealmList<ContextEntity> getContexts() {
        return this.realmGet$contexts();
    }

    public void setContexts(RealmList<ContextEntity> contexts) {
        this.realmSet$contexts(contexts);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public boolean isNotePresent() {
        return this.realmGet$notePresent();
    }

    public void setNotePresent(boolean notePresent) {
        this.realmSet$notePresent(notePresent);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public String getNote() {
        return this.realmGet$note();
    }

    public void setNote(String note) {
        this.realmSet$note(note);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public RealmList<ExclusionEntity> getExclusions() {
        return this.realmGet$exclusions();
    }

    public void setExclusions(RealmList<ExclusionEntity> exclusions) {
        this.realmSet$exclusions(exclusions);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    /**
     * The add is not wrapped in the transaction that checkMaxclusion may open. For a managed
     * object the caller must therefore already be inside a write.
     */
    public void addExclusion(Realm realm, ExclusionEntity exclusionEntity) {
        this.getExclusions().add(exclusionEntity);

        // A new exclusion may fall on the current maxclusion, so the scan runs again and may move
        // it later.
        checkMaxclusion(realm);
    }

    // Moves maxclusion to the first template date without an exclusion and drops older exclusions
    public void checkMaxclusion(Realm realm) {
        // The scan starts at the stored maxclusion, or at starting when none is stored yet.
        MlDate maxclusion = getMaxclusion();

        if (this.realmGet$maxclusion() == null) {
            maxclusion = this.getStarting();
        }

        // The template is built from the current pattern and start date, so change those before
        // rescanning.
        RepeatTemplate rt = new RepeatTemplate(this.getRepeatRegular(),
                this.getStarting());

        boolean flag = true;

        // Walks forward one day at a time until a day matches the template and carries no
        // exclusion. Example: for a daily pattern starting on a Monday, with exclusions on Monday
        // and Tuesday, Monday and Tuesday are skipped. Wednesday becomes maxclusion, and both
        // older exclusions are deleted.
        while (flag) {
            if (rt.checkDate(maxclusion)) {
                long timeStamp = maxclusion.getTimeStamp();

                int i = 0;
                int len = this.realmGet$exclusions().size();

                // Exclusions are matched by exact timestamp. Leaving the loop with i == len means
                // no exclusion falls on this day.
                for (i = 0; i < len; i++) {
                    if (timeStamp == this.realmGet$exclusions().get(i).getDate().getTimeStamp()) {
                        break;
                    }
                }

                if (i == len) {
                    // The ids are captured first, so the deletions below work from a fixed list
                    // rather than the exclusion list they remove from.
                    List<String> exclusions = Stream.of(this.realmGet$exclusions())
                            .map(ExclusionEntity::getId)
                            .toList();

                    boolean startedHere = false;

                    // Opens a write transaction only if none is active, so a caller's own
                    // transaction is neither nested nor committed early.
                    if (!realm.isInTransaction()) {
                        realm.beginTransaction();

                        startedHere = true;
                    }

                    this.realmSet$maxclusion(DateUtils.convertCurrentDateToRealm(maxclusion));

                    // Exclusions strictly before the new maxclusion are deleted. One on the same
                    // day cannot exist, since this day was chosen for having none.
                    Stream.of(exclusions)
                            .filter(id -> DataStorage.getExclusionById(realm, id).getDate().getTimeStamp() < timeStamp)
                            .forEach(id -> DataStorage.getExclusionById(realm, id).deleteFromRealm());

                    // Commits only a transaction this method opened itself.
                    if (startedHere) {
                        realm.commitTransaction();
                    }

                    flag = false;
                }
            }

            // Shifts the local date even on the last pass; once flag is false, that shift has no
            // effect.
            maxclusion = maxclusion.shiftDay(1);
        }
    }

    public boolean isDueDatePresent() {
        return this.realmGet$dueDatePresent();
    }

    public void setDueDatePresent(boolean dueDatePresent) {
        this.realmSet$dueDatePresent(dueDatePresent);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public boolean isContextsPresent() {
        return this.realmGet$contextsPresent();
    }

    public void setContextsPresent(boolean contextsPresent) {
        this.realmSet$contextsPresent(contextsPresent);

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }


    public MlDate getStarting() {
        // Returns null when no start date is stored, which is the case before setStarting is first
        // called.
        return this.realmGet$starting() == null ?
                null :
                DateUtils.convertRealmDateToCurrent(this.realmGet$starting());
    }

    /**
     * Takes a Realm because moving the start date may trigger checkMaxclusion, which needs one for
     * transactions and exclusion lookups.
     */
    public void setStarting(Realm realm, MlDate date) {
        if (date == null) {
            this.realmSet$starting(null);
        } else {
            this.realmSet$starting(DateUtils.convertCurrentDateToRealm(date));
        }

        // Only a start date later than the stored maxclusion forces a rescan. Moving the start
        // earlier leaves maxclusion where it was.
        if (DateUtils.compareDates(this.realmGet$starting(), this.realmGet$maxclusion()) > 0) {
            this.realmSet$maxclusion(this.realmGet$starting());

            checkMaxclusion(realm);
        }

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }

    /**
     * Falls back to the start date, so callers get a usable date before any scan has stored one.
     */
    public MlDate getMaxclusion() {
        return this.realmGet$maxclusion() == null ?
                this.getStarting() :
                DateUtils.convertRealmDateToCurrent(this.realmGet$maxclusion());
    }

    public void setMaxclusion(MlDate date) {
        if (date == null) {
            this.realmSet$maxclusion(null);
        } else {
            this.realmSet$maxclusion(DateUtils.convertCurrentDateToRealm(date));
        }

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }

    public String recurringInfo() {
        // Each of these three builds a new RepeatTemplate, so the text always reflects the current
        // pattern and start date; nothing is cached.
        return new RepeatTemplate(this.getRepeatRegular(),
                this.getStarting()).getRecurringInfo();
    }

    public String defaultInfo() {
        return new RepeatTemplate(this.getRepeatRegular(),
                this.getStarting()).getDefaultTemplate();
    }

    public String getRecurringTime() {
        return new RepeatTemplate(this.getRepeatRegular(),
                this.getStarting()).getRecurringTime();
    }

    public String dueInfo() {
        // DueTemplate reads this entity directly, so the due text follows the current due offset
        // and time fields.
        return new DueTemplate(this).dueInfo();
    }

    public boolean dueTimeIsPresent() {
        return !new DueTemplate(this).timeIsEmpty();
    }

    public long getLastCompletion() {
        // Returns 0 when no completion is stored; otherwise returns the stored moment as a
        // millisecond timestamp.
        return this.realmGet$lastCompletion() == null ?
                0 :
                DateUtils.convertRealmDateTimeToCurrent(this.realmGet$lastCompletion()).getTimeStamp();
    }

    public void setLastCompletion(long millis) {
        // The millis are wrapped in MlDateTime and converted to Realm form, mirroring the
        // conversion in the getter.
        this.realmSet$lastCompletion(DateUtils
                .convertCurrentDateTimeToRealm(new MlDateTime(millis)));

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }

    public ReminderType getHUReminder() {
        // Only the ReminderType code is stored; the enum is rebuilt from it on each read.
        return ReminderType.Companion.from(this.realmGet$huReminder());
    }

    public void setHUReminder(ReminderType reminder) {
        this.realmSet$huReminder(reminder.getCode());

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }

    public ReminderType getContextReminder() {
        return ReminderType.Companion.from(this.realmGet$contextReminder());
    }

    public void setContextReminder(ReminderType reminder) {
        this.realmSet$contextReminder(reminder.getCode());

        if (this.mListener != null) {
            this.mListener.onChange();
        }
    }

    public boolean hasActiveReminder() {
        ReminderType huReminder = getHUReminder();
        ReminderType contextReminder = getContextReminder();

        // True when either reminder holds a value other than NOT_SET and NO_REMINDER. With both at
        // NOT_SET, as createInitial leaves them, it is false.
        return (huReminder != ReminderType.NOT_SET && huReminder != ReminderType.NO_REMINDER) ||
               (contextReminder != ReminderType.NOT_SET && contextReminder != ReminderType.NO_REMINDER);
    }

    //endregion

    @Override
    public void setOnChangeListener(IOnChangeListener listener) {
        this.mListener = listener;
    }

    public IOnChangeListener getOnChangeListener() {
        return this.mListener;
    }

    public BoxEntity getBox() {
        // Uses first(null), so an empty result gives null instead of throwing.
        return this.realmGet$parentBox() != null ? this.realmGet$parentBox().first(null) : null;
    }

    @Override
    public ScheduleEntity createNonRealmCopy() {
        // Builds an unmanaged instance whose field values match this one's. No listener is carried
        // over.
        ScheduleEntity nonRealm = new ScheduleEntity();

        nonRealm.realmSet$title(this.realmGet$title());

        nonRealm.realmSet$contextsPresent(this.realmGet$contextsPresent());
        // The copy gets its own RealmList instances filled by addAll, so adding to or removing
        // from the copy's lists leaves this object's lists untouched.
        nonRealm.realmSet$contexts(new RealmList<>());
        nonRealm.realmGet$contexts().addAll(this.realmGet$contexts());

        nonRealm.realmSet$exclusions(new RealmList<>());
        nonRealm.realmGet$exclusions().addAll(this.realmGet$exclusions());

        nonRealm.realmSet$dueDatePresent(this.realmGet$dueDatePresent());
        nonRealm.realmSet$dueDateOffset(this.realmGet$dueDateOffset());
        nonRealm.realmSet$dueTime(this.realmGet$dueTime());
        nonRealm.realmSet$id(this.realmGet$id());
        nonRealm.realmSet$notePresent(this.realmGet$notePresent());
        nonRealm.realmSet$note(this.realmGet$note());
        nonRealm.realmSet$priorityPresent(this.realmGet$priorityPresent());
        nonRealm.realmSet$priority(this.realmGet$priority());
        nonRealm.realmSet$repeatRegular(this.realmGet$repeatRegular());
        nonRealm.realmSet$starting(this.realmGet$starting());
        nonRealm.realmSet$maxclusion(this.realmGet$maxclusion());
        nonRealm.realmSet$lastCompletion(this.realmGet$lastCompletion());
        nonRealm.realmSet$huReminder(this.realmGet$huReminder());
        nonRealm.realmSet$contextReminder(this.realmGet$contextReminder());

        return nonRealm;
    }

    public void updateFieldsWith(ScheduleEntity newSchedule) {
        // RealmExtensionsKt.withRealm supplies the Realm that the private overload needs for
        // setStarting's rescan.
        RealmExtensionsKt.withRealm(this.getClass().getSimpleName(), (r, realm) -> this.updateFieldsWith(realm, newSchedule));
    }

    /**
     * Copies only the fields that differ, so the listener fires once per real change. The method
     * always returns true.
     */
    private boolean updateFieldsWith(Realm realm, ScheduleEntity newSchedule) {
        if (!Utils.compareObjects(this.realmGet$title(), newSchedule.realmGet$title())) {
            this.setTitle(newSchedule.realmGet$title());
        }

        if (!Utils.compareObjects(this.realmGet$repeatRegular(), newSchedule.realmGet$repeatRegular())) {
            this.setRepeatRegular(newSchedule.realmGet$repeatRegular());
        }

        if (!Utils.compareObjects(this.realmGet$dueDateOffset(), newSchedule.realmGet$dueDateOffset())) {
            this.setDueDateOffset(newSchedule.realmGet$dueDateOffset());
        }

        if (!Utils.compareObjects(this.realmGet$dueTime(), newSchedule.realmGet$dueTime())) {
            // Compares the raw minute values but assigns through getDueTime, so the MlTime round
            // trip stores the same minutes.
            this.setDueTime(newSchedule.getDueTime());
        }

        if (this.realmGet$dueDatePresent() != newSchedule.realmGet$dueDatePresent()) {
            this.setDueDatePresent(newSchedule.realmGet$dueDatePresent());
        }

        if (this.realmGet$priorityPresent() != newSchedule.realmGet$priorityPresent()) {
            this.setPriorityPresent(newSchedule.realmGet$priorityPresent());
        }

        if (this.realmGet$priority() != newSchedule.realmGet$priority()) {
            this.setPriority(newSchedule.realmGet$priority());
        }

        if (this.realmGet$contextsPresent() != newSchedule.realmGet$contextsPresent()) {
            this.setContextsPresent(newSchedule.realmGet$contextsPresent());
        }

        if (!Utils.compareObjects(this.realmGet$contexts(), newSchedule.realmGet$contexts())) {
            this.setContexts(newSchedule.realmGet$contexts());
        }

        if (this.realmGet$notePresent() != newSchedule.realmGet$notePresent()) {
            this.setNotePresent(newSchedule.realmGet$notePresent());
        }

        if (!Utils.compareObjects(this.realmGet$note(), newSchedule.realmGet$note())) {
            this.setNote(newSchedule.realmGet$note());
        }

        if (!Utils.compareObjects(this.realmGet$exclusions(), newSchedule.realmGet$exclusions())) {
            this.setExclusions(newSchedule.realmGet$exclusions());
        }

        // Starting is applied before maxclusion on purpose. Any maxclusion that setStarting's
        // rescan produces is then replaced by newSchedule's value whenever the two differ.
        if (!Utils.compareObjects(this.getStarting(), newSchedule.getStarting())) {
            this.setStarting(realm, newSchedule.getStarting());
        }

        // Both sides go through getMaxclusion, so a missing maxclusion is compared as its start
        // date.
        if (!Utils.compareObjects(this.getMaxclusion(), newSchedule.getMaxclusion())) {
            this.setMaxclusion(newSchedule.getMaxclusion());
        }

        if (!Utils.compareObjects(this.realmGet$lastCompletion(), newSchedule.realmGet$lastCompletion())) {
            // Assigns through getLastCompletion. A missing value on newSchedule therefore arrives
            // as the millis value 0, not as null.
            this.setLastCompletion(newSchedule.getLastCompletion());
        }

        if (this.realmGet$huReminder() != newSchedule.realmGet$huReminder()) {
            this.setHUReminder(newSchedule.getHUReminder());
        }

        if (this.realmGet$contextReminder() != newSchedule.realmGet$contextReminder()) {
            this.setContextReminder(newSchedule.getContextReminder());
        }

        return true;
    }

    public boolean equalsWithoutHideUntilReminder(ScheduleEntity other) {
        // Compares every stored field and the parent box except huReminder. equals adds that one
        // field on top of this.
        return Utils.compareObjects(this.realmGet$id(), other.realmGet$id())
                && Utils.compareObjects(this.realmGet$title(), other.realmGet$title())
                && this.realmGet$dueDatePresent() == other.realmGet$dueDatePresent()
                && Utils.compareObjects(this.realmGet$repeatRegular(), other.realmGet$repeatRegular())
                && Utils.compareObjects(this.realmGet$dueDateOffset(), other.realmGet$dueDateOffset())
                && Utils.compareObjects(this.realmGet$dueTime(), other.realmGet$dueTime())
                && Utils.compareObjects(this.getBox(), other.getBox())
                && this.realmGet$priorityPresent() == other.realmGet$priorityPresent()
                && this.realmGet$priority() == other.realmGet$priority()
                && this.realmGet$contextsPresent() == other.realmGet$contextsPresent()
                && Utils.compareObjects(this.realmGet$contexts(), other.realmGet$contexts())
                && this.realmGet$notePresent() == other.realmGet$notePresent()
                && Utils.compareObjects(this.realmGet$note(), other.realmGet$note())
                && Utils.compareObjects(this.realmGet$exclusions(), other.realmGet$exclusions())
                && Utils.compareObjects(this.realmGet$starting(), other.realmGet$starting())
                && Utils.compareObjects(this.realmGet$maxclusion(), other.realmGet$maxclusion())
                && Utils.compareObjects(this.realmGet$lastCompletion(), other.realmGet$lastCompletion())
                && this.realmGet$contextReminder() == other.realmGet$contextReminder();
    }

    @Override
    public boolean equals(Object object) {
        // Any non-ScheduleEntity, including null, is unequal.
        if (!(object instanceof ScheduleEntity)) {
            return false;
        }

        ScheduleEntity other = (ScheduleEntity) object;

        return
            this.equalsWithoutHideUntilReminder(other)
            && this.realmGet$huReminder() == other.realmGet$huReminder();
    }

    @Override
    public int hashCode() {
        // Hashes the same field set that equals compares, including huReminder and the parent box,
        // so equal instances hash alike as long as Utils.compareObjects agrees with each value's
        // equals.
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(realmGet$id());
        builder.append(realmGet$title());
        builder.append(realmGet$dueDatePresent());
        builder.append(realmGet$repeatRegular());
        builder.append(realmGet$dueDateOffset());
        builder.append(realmGet$dueTime());
        builder.append(realmGet$priorityPresent());
        builder.append(realmGet$priority());
        builder.append(realmGet$contextsPresent());
        builder.append(realmGet$contexts());
        builder.append(realmGet$notePresent());
        builder.append(realmGet$note());
        builder.append(realmGet$exclusions());
        builder.append(realmGet$starting());
        builder.append(realmGet$maxclusion());
        builder.append(realmGet$lastCompletion());
        builder.append(realmGet$huReminder());
        builder.append(realmGet$contextReminder());
        builder.append(getBox());

        return builder.getHashCode();
    }

    // Active only when every attached context is active
    public boolean isActive() {
        // With no contexts attached the loop never runs, so the schedule counts as active.
        boolean active = true;

        for (ContextEntity context : this.realmGet$contexts()) {
            // Uses &= rather than breaking early, so every context's isActive is still called
            // after one returns false.
            active &= context.isActive();
        }

        return active;
    }

    public void copyToRealmOrUpdateChangedFields(Realm realm) {
        // The match is by id alone. A null result means the schedule was never stored and is
        // copied in whole.
        ScheduleEntity schedule = DataStorage.getScheduleById(realm, this.realmGet$id());

        if (schedule == null) {
            // copyToRealm writes to the Realm, so this must run inside a write transaction on
            // realm.
            realm.copyToRealm(this);
        } else {
            // Updates the stored object in place through the same Realm, so any checkMaxclusion
            // run uses this Realm's transaction state.
            schedule.updateFieldsWith(realm, this);
        }
    }

    /**
     * Starts with default values: priority PRIORITY_NOT_SET, repeat pattern "* * * *", empty
     * lists, reminders NOT_SET, and a start date of today. Setting the start date needs a Realm for
     * the maxclusion scan, so one is opened and then closed here.
     */
    public static ScheduleEntity createInitial() {
        ScheduleEntity se = new ScheduleEntity();

        se.setId(Utils.nextId());
        se.setTitle("");
        se.setPriority(TaskEntity.PRIORITY_NOT_SET);
        se.setRepeatRegular("* * * *");
        se.setDueDateOffset(null);
        se.setDueTime(null);
        se.setExclusions(new RealmList<>());
        se.setContexts(new RealmList<>());
        se.setNote(null);

        se.setDueDatePresent(false);
        se.setPriorityPresent(false);
        se.setContextsPresent(false);
        se.setNotePresent(false);

        se.setHUReminder(ReminderType.NOT_SET);
        se.setContextReminder(ReminderType.NOT_SET);

        Realm realm = RealmManager.getInstance(ScheduleEntity.class.getSimpleName());

        // Runs after the pattern is set, because setStarting may rebuild the template from it when
        // it rescans maxclusion.
        se.setStarting(realm, MlDate.Companion.today());

        // The Realm is closed under the same class-name key it was opened with, keeping
        // RealmManager's open and close calls paired.
        RealmManager.close(ScheduleEntity.class.getSimpleName());

        return se;
    }

    public ISection getSection() {
        return null;
    }

    @Override
    public int getType() {
        return 4;
    }

    //region Realm accessors

    @Override
    public int realmGet$contextReminder() {
        // The accessors below read and write the backing fields directly. Every public getter,
        // setter and comparison above goes through them rather than the fields.
        return this.contextReminder;
    }

    @Override
    public RealmList<ContextEntity> realmGet$contexts() {
        return this.contexts;
    }

    @Override
    public boolean realmGet$contextsPresent() {
        return this.contextsPresent;
    }

    @Override
    public Integer realmGet$dueDateOffset() {
        return this.dueDateOffset;
    }

    @Override
    public boolean realmGet$dueDatePresent() {
        return this.dueDatePresent;
    }

    @Override
    public Integer realmGet$dueTime() {
        return this.dueTime;
    }

    @Override
    public RealmList<ExclusionEntity> realmGet$exclusions() {
        return this.exclusions;
    }

    @Override
    public int realmGet$huReminder() {
        return this.huReminder;
    }

    @Override
    public String realmGet$id() {
        return this.id;
    }

    @Override
    public Date realmGet$lastCompletion() {
        return this.lastCompletion;
    }

    @Override
    public Date realmGet$maxclusion() {
        return this.maxclusion;
    }

    @Override
    public String realmGet$note() {
        return this.note;
    }

    @Override
    public boolean realmGet$notePresent() {
        return this.notePresent;
    }

    public RealmResults<BoxEntity> realmGet$parentBox() {
        return this.parentBox;
    }

    @Override
    public int realmGet$priority() {
        return this.priority;
    }

    @Override
    public boolean realmGet$priorityPresent() {
        return this.priorityPresent;
    }

    @Override
    public String realmGet$repeatRegular() {
        return this.repeatRegular;
    }

    @Override
    public Date realmGet$starting() {
        return this.starting;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public void realmSet$contextReminder(int contextReminder) {
        this.contextReminder = contextReminder;
    }

    @Override
    public void realmSet$contexts(RealmList contexts) {
        this.contexts = contexts;
    }

    @Override
    public void realmSet$contextsPresent(boolean contextsPresent) {
        this.contextsPresent = contextsPresent;
    }

    @Override
    public void realmSet$dueDateOffset(Integer dueDateOffset) {
        this.dueDateOffset = dueDateOffset;
    }

    @Override
    public void realmSet$dueDatePresent(boolean dueDatePresent) {
        this.dueDatePresent = dueDatePresent;
    }

    @Override
    public void realmSet$dueTime(Integer dueTime) {
        this.dueTime = dueTime;
    }

    @Override
    public void realmSet$exclusions(RealmList exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public void realmSet$huReminder(int huReminder) {
        this.huReminder = huReminder;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$lastCompletion(Date lastCompletion) {
        this.lastCompletion = lastCompletion;
    }

    @Override
    public void realmSet$maxclusion(Date maxclusion) {
        this.maxclusion = maxclusion;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public void realmSet$notePresent(boolean notePresent) {
        this.notePresent = notePresent;
    }

    public void realmSet$parentBox(RealmResults parentBox) {
        this.parentBox = parentBox;
    }

    @Override
    public void realmSet$priority(int priority) {
        this.priority = priority;
    }

    @Override
    public void realmSet$priorityPresent(boolean priorityPresent) {
        this.priorityPresent = priorityPresent;
    }

    @Override
    public void realmSet$repeatRegular(String repeatRegular) {
        this.repeatRegular = repeatRegular;
    }

    @Override
    public void realmSet$starting(Date starting) {
        this.starting = starting;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    //endregion
}
