/*
 * Holds the app-wide row: the ordered box and context lists, plus import state, permission flags
 * and setting values. The add methods first search their list for the id. A listed id has the
 * passed object's data written over the stored one, and the positioned form also moves it. List
 * changes and setters on a stored object need an open Realm write transaction, such as
 * DataStorage's write gives.
 */
package com.evsafen.android.models.entities;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;

/**
 * The single row holding the app-wide data: the lists (boxes) and contexts in their display order,
 * the import state, the permission flags and the settings.
 */
public class AppEntity extends RealmObject {

    /**
     * Display order of the boxes; DataStorage.getAllBoxes returns this list itself, so callers get
     * the live list.
     */
    private RealmList<BoxEntity> boxes;
    /**
     * Display order of the contexts, which DataStorage.getAllContexts returns in the same way.
     */
    private RealmList<ContextEntity> contexts;

    private boolean importInProgress;
    private boolean showImportResultMessage;
    private int lastImportResult;

    private boolean isLocationPermissionNeeded;
    private boolean isNotificationsPermissionNeeded;

    private int settingStartDayOfTheWeek;
    private int settingWeekendHighlight;
    private int settingTimeFormat;
    private int settingDistanceUnits;
    private boolean settingQuietHoursEnabled;
    private int settingQuietHoursStartMinutes;
    private int settingQuietHoursEndMinutes;
    private int settingDefaultReminder;

    public AppEntity() {
    }

    public RealmList<BoxEntity> getBoxes() {
        return boxes;
    }

    public RealmList<ContextEntity> getContexts() {
        return contexts;
    }

    /**
     * Appends the box when the list has no entry with its id; otherwise the stored box is written
     * through DataStorage and the order stays unchanged.
     */
    public void addBox(Realm realm, BoxEntity box) {
        // The query searches this list only, not the whole database, so a box that is stored but
        // not listed gets appended.
        RealmQuery<BoxEntity> query = boxes.where();
        query.equalTo("id", box.id());
        // For a listed id, copyToRealmOrUpdate writes the passed box's fields over the stored
        // object, and the list is left untouched.
        if (query.count() == 0)
            boxes.add(box);
        else
            realm.copyToRealmOrUpdate(box);
    }

    /**
     * Moves or inserts the box at position; the index counts against the list without the box.
     */
    public void addBox(Realm realm, int position, BoxEntity box) {
        RealmQuery<BoxEntity> query = boxes.where();
        query.equalTo("id", box.id());
        // A listed box is first updated, then taken out, so the insert below moves it. Moving A in
        // [A, B, C] to position 2 gives [B, C] after the removal and [B, C, A] after the insert.
        if (query.count() != 0) {
            realm.copyToRealmOrUpdate(box);
            boxes.remove(box);
        }
        // The position must lie between 0 and the list size after any removal; beyond that the add
        // throws.
        boxes.add(position, box);
    }

    public void removeBox(BoxEntity box) {
        // Removes the link only; the box row itself stays stored.
        boxes.remove(box);
    }

    public void addContext(Realm realm, ContextEntity context) {
        // Same check as addBox: only this list is searched, and a listed context has its fields
        // written over the stored one instead of getting a second entry.
        RealmQuery<ContextEntity> query = contexts.where();
        query.equalTo("id", context.id());
        if (query.count() == 0)
            contexts.add(context);
        else
            realm.copyToRealmOrUpdate(context);
    }

    public void addContext(Realm realm, int position, ContextEntity context) {
        RealmQuery<ContextEntity> query = contexts.where();
        query.equalTo("id", context.id());
        // Update, remove and reinsert, as in the positioned addBox, so the index counts against
        // the list without the context.
        if (query.count() != 0) {
            realm.copyToRealmOrUpdate(context);
            contexts.remove(context);
        }
        contexts.add(position, context);
    }

    public void removeContext(ContextEntity context) {
        // Removes the link only; the context row stays stored.
        contexts.remove(context);
    }

    public boolean isImportInProgress() {
        return importInProgress;
    }

    public void setImportInProgress(boolean value) {
        importInProgress = value;
    }

    public boolean isShowImportResultMessage() {
        return showImportResultMessage;
    }

    /**
     * Only clears the flag; nothing in this class sets it back to true.
     */
    public void hideImportResultMessage() {
        showImportResultMessage = false;
    }

    public int getLastImportResult() {
        return lastImportResult;
    }

    public boolean isLocationPermissionNeeded() {
        return isLocationPermissionNeeded;
    }

    public void setLocationPermissionNeeded(boolean value) {
        isLocationPermissionNeeded = value;
    }

    public boolean isNotificationsPermissionNeeded() {
        return isNotificationsPermissionNeeded;
    }

    public void setNotificationsPermissionNeeded(boolean value) {
        isNotificationsPermissionNeeded = value;
    }

    public int getSettingStartDayOfTheWeek() {
        return settingStartDayOfTheWeek;
    }

    public void setSettingStartDayOfTheWeek(int value) {
        settingStartDayOfTheWeek = value;
    }

    public int getSettingWeekendHighlight() {
        return settingWeekendHighlight;
    }

    public void setSettingWeekendHighlight(int value) {
        settingWeekendHighlight = value;
    }

    public int getSettingTimeFormat() {
        return settingTimeFormat;
    }

    public void setSettingTimeFormat(int value) {
        settingTimeFormat = value;
    }

    public int getSettingDistanceUnits() {
        return settingDistanceUnits;
    }

    public void setSettingDistanceUnits(int value) {
        settingDistanceUnits = value;
    }

    public boolean isSettingQuietHoursEnabled() {
        return settingQuietHoursEnabled;
    }

    public void setSettingQuietHoursEnabled(boolean value) {
        settingQuietHoursEnabled = value;
    }

    public int getSettingQuietHoursStartMinutes() {
        return settingQuietHoursStartMinutes;
    }

    public void setSettingQuietHoursStartMinutes(int value) {
        settingQuietHoursStartMinutes = value;
    }

    public int getSettingQuietHoursEndMinutes() {
        return settingQuietHoursEndMinutes;
    }

    public void setSettingQuietHoursEndMinutes(int value) {
        settingQuietHoursEndMinutes = value;
    }

    public int getSettingDefaultReminder() {
        return settingDefaultReminder;
    }

    public void setSettingDefaultReminder(int value) {
        settingDefaultReminder = value;
    }
}
