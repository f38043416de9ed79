package com.evsafen.android.models.entities;

import com.evsafen.android.db.DataStorage;
import com.evsafen.android.utils.HashCodeBuilder;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;

/**
 * Realm model for a list ("box"). tasks holds its top-level tasks only (subtasks live in
 * TaskEntity.children), schedules its recurring tasks; both keep their display order.
 */
public class BoxEntity extends RealmObject implements IEntity<BoxEntity> {

    private String id;
    private String name;
    private boolean isDefault;
    private RealmList<TaskEntity> tasks;
    private RealmList<ScheduleEntity> schedules;

    /**
     * transient keeps the listener out of the stored schema; it lives only on this Java object.
     */
    private transient IOnChangeListener mOnChangeListener;

    public BoxEntity() {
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
        // Fires on every set, even when the value is unchanged; updateFieldsWith avoids such no-op
        // sets.
        onChange();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean value) {
        isDefault = value;
        onChange();
    }

    public RealmList<TaskEntity> getTasks() {
        return tasks;
    }

    public RealmList<ScheduleEntity> getSchedules() {
        return schedules;
    }

    /**
     * Appends the task when the box has no entry with its id; otherwise the stored task is written
     * through DataStorage and the order stays unchanged.
     */
    public void addTask(Realm realm, TaskEntity task) {
        // Matched by id, so an unmanaged copy of a listed task is recognised.
        RealmQuery<TaskEntity> query = tasks.where();
        query.equalTo("id", task.id());
        // Only top-level tasks belong in this list; subtasks hang off their parent task.
        if (query.count() == 0)
            tasks.add(task);
        else
            DataStorage.insertOrUpdate(realm, task);
    }

    /**
     * Moves or inserts the task at position; the index counts against the list without the task.
     */
    public void addTask(Realm realm, int position, TaskEntity task) {
        RealmQuery<TaskEntity> query = tasks.where();
        query.equalTo("id", task.id());
        if (query.count() != 0) {
            // DataStorage.insertOrUpdate joins the caller's open transaction, so no nested
            // transaction starts here.
            DataStorage.insertOrUpdate(realm, task);
            tasks.remove(task);
        }
        // position counts against the list after the removal, as in AppEntity.addBox.
        tasks.add(position, task);
    }

    public void removeTask(TaskEntity task) {
        // Removes the link only; the task row stays stored, and DataStorage.deleteBox expects the
        // caller to delete tasks.
        tasks.remove(task);
    }

    public void addSchedule(Realm realm, ScheduleEntity schedule) {
        RealmQuery<ScheduleEntity> query = schedules.where();
        query.equalTo("id", schedule.id());
        // Matched by id; an existing schedule is updated in place and keeps its position.
        if (query.count() == 0)
            schedules.add(schedule);
        else
            realm.copyToRealmOrUpdate(schedule);
    }

    public void addSchedule(Realm realm, int position, ScheduleEntity schedule) {
        RealmQuery<ScheduleEntity> query = schedules.where();
        query.equalTo("id", schedule.id());
        if (query.count() != 0) {
            realm.copyToRealmOrUpdate(schedule);
            schedules.remove(schedule);
        }
        schedules.add(position, schedule);
    }

    public void removeSchedule(ScheduleEntity schedule) {
        schedules.remove(schedule);
    }

    /**
     * Unmanaged copy: the task and schedule lists are new lists holding the same elements.
     */
    @Override
    public BoxEntity createNonRealmCopy() {
        BoxEntity clone = new BoxEntity();
        clone.id = id;
        clone.name = name;
        clone.isDefault = isDefault;
        // Fresh lists, so adding to or removing from the copy leaves this box's lists untouched;
        // the elements themselves are shared.
        clone.tasks = new RealmList<>();
        // A null list becomes an empty list in the copy.
        if (tasks != null)
            clone.tasks.addAll(tasks);
        clone.schedules = new RealmList<>();
        if (schedules != null)
            clone.schedules.addAll(schedules);
        return clone;
    }

    /**
     * Copies name and default flag from value through the setters, only where they differ.
     */
    public void updateFieldsWith(BoxEntity value) {
        // Goes through the setters so the listener fires once for each field that actually
        // changed.
        if (!Utils.compareObjects(name, value.name))
            setName(value.name);
        if (isDefault != value.isDefault)
            setDefault(value.isDefault);
    }

    /**
     * New empty, non-default box with a fresh id.
     */
    public static BoxEntity createInitial() {
        BoxEntity box = new BoxEntity();
        // The setters fire onChange here, but no listener is set yet, so nothing is notified.
        box.setId(Utils.nextId());
        // Starts with an empty name rather than null.
        box.setName("");
        box.setDefault(false);
        box.tasks = new RealmList<>();
        box.schedules = new RealmList<>();
        return box;
    }

    @Override
    public void setOnChangeListener(IOnChangeListener listener) {
        mOnChangeListener = listener;
    }

    private void onChange() {
        if (mOnChangeListener != null)
            mOnChangeListener.onChange();
    }

    /**
     * Field-wise equality over id, name and the default flag; the lists are left out.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof BoxEntity))
            return false;
        BoxEntity obj = (BoxEntity) object;
        // Two boxes with the same id, name and flag are equal even when their task and schedule
        // lists differ.
        return Utils.compareObjects(id, obj.id)
                && Utils.compareObjects(name, obj.name)
                && isDefault == obj.isDefault;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal boxes get equal hashes.
        HashCodeBuilder hash = new HashCodeBuilder();
        hash.append(id);
        hash.append(name);
        hash.append(isDefault);
        return hash.getHashCode();
    }

    @Override
    public String toString() {
        // Debug form "id/name", for example the box id followed by "/Work".
        return String.format("%s/%s", id, name);
    }
}
