/*
 * Upgrades the app's Realm database step by step from an older schema version, and offers two
 * static helpers that turn a context's legacy JSON activation logic into condition entities and
 * move settings from SharedPreferences onto the app entity. migrate runs a chain of if blocks.
 * Each block matches one version, changes the schema or rewrites rows through the dynamic API, and
 * then increments oldVersion so the next block runs in the same call. A database at version 3
 * therefore passes through every block from 3 to 17 in order. getInstance hands out one lazily
 * created instance, and equals and hashCode make all instances of the class equal.
 */
package com.evsafen.android.db;

import android.content.SharedPreferences;

import com.annimon.stream.Stream;
import com.evsafen.android.extensions.SharedPreferencesExtensionsKt;
import com.evsafen.android.models.entities.AppEntity;
import com.evsafen.android.models.entities.ConditionEntity;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.logics.Condition;
import com.evsafen.android.reminders.ReminderType;
import com.evsafen.android.utils.Utils;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Realm migration routine
 *
 */
@SuppressWarnings("unused")
public class Migration implements RealmMigration {
    /** Self instance of {@link Migration} */
    public static Migration sInstance = null;

    /**
     * Public access to realm migration without instantiating for every usage
     *
     * @return Migration
     */
    public static Migration getInstance() {
        // The instance is created on the first call, and later calls return that same object.
        if (sInstance == null) sInstance = new Migration();
        return sInstance;
    }

    /**
     * Actual migration method through realm
     *
     * @param realm DynamicRealm instance
     * @param oldVersion Old scheme version
     * @param newVersion New scheme version
     */
    @SuppressWarnings({"PointlessArithmeticExpression", "ConstantConditions", "PointlessBooleanExpression"})
    @Override
    public void migrate(@NotNull DynamicRealm realm, long oldVersion, long newVersion) {
        // Every block below edits this one schema object by class and field name, so none of these
        // steps touch generated model classes.
        RealmSchema schema = realm.getSchema();

        // Each block both tests and advances oldVersion, which is why the blocks must stay in
        // ascending order. Starting at 1 runs all seventeen blocks, starting at 17 runs only the
        // last, and a value matched by no block, such as 0, changes nothing.
        if (oldVersion == 1) {
            // schema.get looks up ScheduleEntity by name, so that class must already exist when
            // this link field is added to tasks.
            schema.get("TaskEntity").addRealmObjectField("parentSchedule", schema.get("ScheduleEntity"));
            ++oldVersion;
        }

        if (oldVersion == 2) {
            // The TaskEvent class created here is removed again by the version 10 block.
            schema.create("TaskEvent")
                .addField("month", int.class)
                .addField("year", int.class)
                .addField("type", String.class);
            ++oldVersion;
        }

        if (oldVersion == 3) {
            schema.get("ScheduleEntity").addField("maxclusion", Date.class);
            ++oldVersion;
        }

        if (oldVersion == 4) {
            // Boxes gain list links to tasks and schedules, and tasks gain a self-referencing list
            // of child tasks.
            schema.get("BoxEntity")
                .addRealmListField("tasks", schema.get("TaskEntity"))
                .addRealmListField("schedules", schema.get("ScheduleEntity"));
            schema.get("TaskEntity").addRealmListField("children", schema.get("TaskEntity"));
            ++oldVersion;
        }

        if (oldVersion == 5) {
            // AppEntity is created here with list links to boxes and contexts, and the blocks for
            // versions 11 to 16 add fields to it.
            schema
                .create("AppEntity")
                .addRealmListField("boxes", schema.get("BoxEntity"))
                .addRealmListField("contexts", schema.get("ContextEntity"));
            ++oldVersion;
        }

        if (oldVersion == 6) {
            // Removing a field drops its stored values for every row of the class.
            schema.get("TaskEntity")
                .removeField("parentTask")
                .removeField("initialBox")
                .removeField("hidden");
            schema.get("ScheduleEntity").removeField("initialBox");
            ++oldVersion;
        }

        if (oldVersion == 7) {
            // The primary key on id is dropped, the field is made required (non-null), and the key
            // is added back. ContextEntity goes through the same sequence.
            schema.get("BoxEntity")
                    .removePrimaryKey()
                    .setRequired("id", true)
                    .addPrimaryKey("id");
            schema.get("ContextEntity")
                    .removePrimaryKey()
                    .setRequired("id", true)
                    .addPrimaryKey("id");
            schema.get("TaskEvent")
                    .setRequired("type", true);
            ++oldVersion;
        }

        if (oldVersion == 8) {
            // The new nullable Integer fields are filled from the legacy dueRegular string, split
            // on one space into a day part and a time part. For example, "3 540" gives
            // dueDateOffset 3 and dueTime 540, and "* 540" leaves dueDateOffset null.
            schema.get("ScheduleEntity")
                    .addField("dueDateOffset", Integer.class)
                    .addField("dueTime", Integer.class);
            for (DynamicRealmObject schedule : realm.where("ScheduleEntity").findAll()) {
                String[] dueDaysAndTime = schedule.getString("dueRegular")
                        .split(" ");
                // A value that does not split into exactly two parts is skipped, leaving both new
                // fields untouched for that schedule.
                if (dueDaysAndTime.length != 2) {
                    continue; // dueRegular should always have 2 elements
                }
                if (dueDaysAndTime[0].equals("*")) {
                    schedule.set("dueDateOffset", null);
                } else {
                    try {
                        // A non-numeric part such as "x" makes parseInt throw. The exception is
                        // caught, so the field keeps the value it already had.
                        int dueDateOffset = Integer.parseInt(dueDaysAndTime[0]);
                        schedule.set("dueDateOffset", dueDateOffset);
                    } catch (NumberFormatException e) {
                        // ignore, leaving null value
                    }
                }
                if (dueDaysAndTime[1].equals("*")) {
                    schedule.set("dueTime", null);
                } else {
                    try {
                        int dueTime = Integer.parseInt(dueDaysAndTime[1]);
                        schedule.set("dueTime", dueTime);
                    } catch (NumberFormatException e) {
                        // ignore, leaving null value
                    }
                }
            }
            ++oldVersion;
        }

        if (oldVersion == 9) {
            // dueRegular is dropped only here, one step after the version 8 block has copied its
            // content into dueDateOffset and dueTime.
            schema.get("ScheduleEntity").removeField("dueRegular");
            ++oldVersion;
        }

        if (oldVersion == 10) {
            // TaskEvent rows are discarded, not converted, and the new CompletedTasksCounter class
            // starts empty.
            schema.remove("TaskEvent");
            schema.create("CompletedTasksCounter")
                    .addField("month", int.class)
                    .addField("year", int.class)
                    .addField("count", long.class);
            ++oldVersion;
        }

        if (oldVersion == 11) {
            schema.get("AppEntity").addField("importInProgress", boolean.class);
            ++oldVersion;
        }

        if (oldVersion == 12) {
            schema.get("AppEntity")
                    .addField("showImportResultMessage", boolean.class)
                    .addField("lastImportResult", int.class);
            ++oldVersion;
        }

        if (oldVersion == 13) {
            schema.get("AppEntity")
                    .addField("isLocationPermissionNeeded", boolean.class)
                    .addField("isNotificationsPermissionNeeded", boolean.class);
            ++oldVersion;
        }

        if (oldVersion == 14) {
            // Existing tasks get the NOT_SET reminder code in both reminder fields, and both dates
            // are set to the epoch with new Date(0). Existing schedules get the same NOT_SET code.
            schema.get("TaskEntity").addField("huReminder", int.class)
                    .addField("contextReminder", int.class)
                    .addField("lastDismissDateTime", Date.class)
                    .addField("snoozedUntilDateTime", Date.class);
            for (DynamicRealmObject task : realm.where("TaskEntity").findAll()) {
                task.set("huReminder", ReminderType.NOT_SET.getCode());
                task.set("contextReminder", ReminderType.NOT_SET.getCode());
                task.set("lastDismissDateTime", new Date(0));
                task.set("snoozedUntilDateTime", new Date(0));
            }
            schema.get("ScheduleEntity").addField("huReminder", int.class)
                    .addField("contextReminder", int.class);
            for (DynamicRealmObject schedule : realm.where("ScheduleEntity").findAll()) {
                schedule.set("huReminder", ReminderType.NOT_SET.getCode());
                schedule.set("contextReminder", ReminderType.NOT_SET.getCode());
            }
            ++oldVersion;
        }

        if (oldVersion == 15) {
            // ConditionEntity uses id as its primary key. Contexts then gain a manualMode flag and
            // a link to a root condition.
            schema.create("ConditionEntity")
                    .addField("id", String.class)
                    .addPrimaryKey("id")
                    .addField("type", int.class)
                    .addField("dataJson", String.class)
                    .addField("dataVersion", int.class)
                    .addField("inverted", boolean.class)
                    .addField("lastCheckActivity", boolean.class)
                    .addField("lastCheckTimestamp", long.class)
                    .addField("textDescription", String.class);
            schema.get("ContextEntity")
                    .addField("manualMode", boolean.class)
                    .addRealmObjectField("rootCondition", schema.get("ConditionEntity"));
            // Each context's legacy jsonContextLogic becomes a root compound condition of type 5,
            // plus one leaf condition for modes 1 to 3 whose type equals the old mode. For
            // example, {"actMode":1,"actTimeF":480,"actTimeTo":1020} gives a leaf of type 1 with
            // dataJson {"timeRange":{"minutesFrom":480,"minutesTo":1020}}, and the root's compound
            // nestedIds lists that leaf's id.
            for (DynamicRealmObject context : realm.where("ContextEntity").findAll()) {
                String jsonContextLogic = context.getString("jsonContextLogic");
                // The root is created and linked before any parsing, so every context gets a root
                // condition even when its JSON is broken.
                DynamicRealmObject rootCondition = realm.createObject("ConditionEntity", Utils.nextId());
                context.set("rootCondition", rootCondition);
                JSONObject rootJson = new JSONObject();
                rootCondition.set("type", 5); // compound
                String entityId = null;
                DynamicRealmObject leafCondition = null;
                try {
                    JSONObject oldJson = new JSONObject(jsonContextLogic);
                    JSONObject newJson = new JSONObject();
                    int actMode = oldJson.getInt("actMode");
                    context.set("manualMode", actMode == 0);
                    // Mode 0 means manual activation. The root gets an empty OR compound, and
                    // continue skips the shared code after the catch, since there is no leaf to
                    // list.
                    if (actMode == 0) {
                        rootCondition.set("type", 5); // compound
                        JSONObject compoundJson = new JSONObject();
                        compoundJson.put("operation", 0); // OR
                        compoundJson.put("nestedIds", new JSONArray());
                        rootJson.put("compound", compoundJson);
                        rootCondition.set("dataJson", rootJson.toString());
                        continue;
                    } else if (actMode == 1 || actMode == 2 || actMode == 3) {
                        // entityId is set before the leaf exists. If a later getInt throws, the
                        // leaf stays in the database with type 0, and its id still goes into the
                        // root's nestedIds.
                        entityId = Utils.nextId();
                        leafCondition = realm.createObject(
                                "ConditionEntity", entityId);
                        if (actMode == 1) {
                            int actTimeF = oldJson.getInt("actTimeF");
                            int actTimeTo = oldJson.getInt("actTimeTo");
                            JSONObject timeRangeJson = new JSONObject();
                            timeRangeJson.put("minutesFrom", actTimeF);
                            timeRangeJson.put("minutesTo", actTimeTo);
                            newJson.put("timeRange", timeRangeJson);
                        } else if (actMode == 2) {
                            // The old actDays array is copied unchanged under chosenDays.
                            JSONArray actDays = oldJson.getJSONArray("actDays");
                            JSONObject dayOfTheWeekJson = new JSONObject();
                            dayOfTheWeekJson.put("chosenDays", actDays);
                            newJson.put("dayOfTheWeek", dayOfTheWeekJson);
                        } else {
                            int interval = oldJson.getInt("testInterval");
                            JSONObject everyNJson = new JSONObject();
                            everyNJson.put("value", interval);
                            newJson.put("everyN", everyNJson);
                        }
                        leafCondition.set("type", actMode);
                        leafCondition.set("dataJson", newJson.toString());
                    } else {
                        // An unknown mode is routed into the same catch as a parse error. No leaf
                        // exists at that point, so the root ends up with an empty nested list.
                        throw new IllegalStateException("Old JSON should not be used");
                    }
                } catch (JSONException | IllegalStateException e) {
                    if (leafCondition != null) {
                        leafCondition.set("type", 0);
                    }
                }
                rootCondition.set("type", 5); // compound
                try {
                    JSONObject compoundJson = new JSONObject();
                    compoundJson.put("operation", 0); // OR
                    JSONArray nestedIds = new JSONArray();
                    // When the old JSON fails before a leaf exists, entityId is still null here,
                    // so the root's nested list stays empty.
                    if (entityId != null) {
                        nestedIds.put(entityId);
                    }
                    compoundJson.put("nestedIds", nestedIds);
                    rootJson.put("compound", compoundJson);
                } catch (JSONException e) {
                    // ignore
                }
                rootCondition.set("dataJson", rootJson.toString());
            }
            ++oldVersion;
        }

        if (oldVersion == 16) { /// Migrate settings into AppEntity
            // The new settings fields are filled from the "settings" SharedPreferences, and each
            // key is removed after it is copied. Only the first AppEntity found is touched; with
            // none, the preferences are left as they are.
            schema.get("AppEntity")
                    .addField("settingStartDayOfTheWeek", int.class)
                    .addField("settingWeekendHighlight", int.class)
                    .addField("settingTimeFormat", int.class)
                    .addField("settingDistanceUnits", int.class)
                    .addField("settingQuietHoursEnabled", boolean.class)
                    .addField("settingQuietHoursStartMinutes", int.class)
                    .addField("settingQuietHoursEndMinutes", int.class)
                    .addField("settingDefaultReminder", int.class);
            DynamicRealmObject appEntity = realm.where("AppEntity").findFirst();
            if (appEntity != null) {
                SharedPreferences sharedPreferences =
                        SharedPreferencesExtensionsKt.getPrivateSharedPreferences("settings");
                // The stored start day is shifted down by one, so the default 1 becomes 0.
                appEntity.set("settingStartDayOfTheWeek", sharedPreferences.getInt(
                        "start_day", 1) - 1);
                sharedPreferences.edit().remove("start_day").apply();
                // Old weekend codes map to new ordinals as 3→0, 1→1 and 4→2, and any other value
                // also gives 0. The default 3 therefore gives 0.
                appEntity.set("settingWeekendHighlight", sharedPreferences.getInt(
                        "weekend", 3) == 3 ? 0 : sharedPreferences.getInt(
                                "weekend", 3) == 1 ? 1 : sharedPreferences.getInt(
                                        "weekend", 3) == 4 ? 2 : 0);
                sharedPreferences.edit().remove("weekend").apply();
                // Time format 6 maps to 0, and every other value, including the default 5, maps to
                // 1.
                appEntity.set("settingTimeFormat", sharedPreferences.getInt(
                        "time_format", 5) == 6 ? 0 : 1);
                sharedPreferences.edit().remove("time_format").apply();
                // true maps to 1; false or an absent key maps to 0.
                appEntity.set("settingDistanceUnits", sharedPreferences.getBoolean(
                        "distance_units", false) ? 1 : 0);
                sharedPreferences.edit().remove("distance_units").apply();
                appEntity.set("settingQuietHoursEnabled", sharedPreferences.getBoolean(
                        "quiet_hours_active", true));
                sharedPreferences.edit().remove("quiet_hours_active").apply();
                // Defaults are minutes after midnight: 1440 − 120 = 1320 (22:00) for the start and
                // 420 (07:00) for the end.
                appEntity.set("settingQuietHoursStartMinutes", sharedPreferences.getInt(
                        "quiet_hours_from", 1440 - 120));
                sharedPreferences.edit().remove("quiet_hours_from").apply();
                appEntity.set("settingQuietHoursEndMinutes", sharedPreferences.getInt(
                        "quiet_hours_to", 420));
                sharedPreferences.edit().remove("quiet_hours_to").apply();
                // When the key is absent, the default reminder falls back to the NO_REMINDER code.
                appEntity.set("settingDefaultReminder", sharedPreferences.getInt(
                        "default_reminder", ReminderType.NO_REMINDER.getCode()));
                sharedPreferences.edit().remove("default_reminder").apply();
            }
            ++oldVersion;
        }

        if (oldVersion == 17) {
            // The lookup may return null, in which case this block only advances the version.
            RealmObjectSchema schemaConditionEntity = schema.get("ConditionEntity");

            List<String> nonNullableFields = new ArrayList<>();
            nonNullableFields.add("id");
            nonNullableFields.add("dataJson");
            nonNullableFields.add("textDescription");

            if (schemaConditionEntity != null) {
                // Only those of the three fields that are not yet required are changed, so fields
                // already required are left alone.
                Stream.of(nonNullableFields)
                        .filter(field -> !schemaConditionEntity.isRequired(field))
                        .forEach(field -> schemaConditionEntity.setRequired(field, true));
            }

            ++oldVersion;
        }
    }

    @Override
    @SuppressWarnings({"SimplifiableIfStatement", "EqualsWhichDoesntCheckParameterClass", "EqualsDoesntCheckParameterClass"})
    public boolean equals(Object o) {
        // Equality depends only on the class, so any two Migration objects compare equal and share
        // the fixed hash 37.
        return o instanceof Migration;
    }

    @Override
    public int hashCode() {
        return 37;
    }

    /**
     * Migration of V1 schema to V2 schema
     *
     * @param realm Realm Realm instance
     * @param context ContextEntity
     */
    public static void migrateContextToV2(@NotNull Realm realm, @NotNull ContextEntity context) {
        // Performs the same conversion as the version 15 block, but through model classes, and
        // uses createObject, so realm needs an open write transaction. The guard below makes a
        // repeat call a no-op once a root condition exists. Unlike the migration block, a leaf
        // whose data fails to parse is deleted rather than kept with type 0.
        String jsonContextLogic = context.getJsonContextLogic();

        if (context.getRootCondition() != null) return;

        ConditionEntity rootCondition = realm.createObject(ConditionEntity.class, Utils.nextId());
        context.setRootCondition(rootCondition);

        ConditionEntity leafCondition = null;
        try {
            JSONObject oldJson = new JSONObject(jsonContextLogic);
            int actMode = oldJson.getInt("actMode");
            context.setManualMode(actMode == 0);
            if (actMode == 0) {
                // Mode 0 gives an empty OR compound with a freshly generated id, and return skips
                // the final setData at the end of the method.
                rootCondition.setData(new Condition.Compound(
                        Condition.Compound.Operation.OR, new ArrayList<>(), false, "",
                        Utils.nextId()));
                return; // Empty compound condition is created from context in any
                // case, nothing else to do
            } else if (actMode == 1 || actMode == 2 || actMode == 3) {
                String entityId = Utils.nextId();
                leafCondition = realm.createObject(ConditionEntity.class, entityId);
                if (actMode == 1) {
                    int actTimeF = oldJson.getInt("actTimeF");
                    int actTimeTo = oldJson.getInt("actTimeTo");
                    leafCondition.setData(new Condition.TimeRange(
                            actTimeF, actTimeTo, false, "", entityId));
                } else if (actMode == 2) {
                    JSONArray actDays = oldJson.getJSONArray("actDays");
                    // Days are read at indexes 0 to 6. An array with fewer than seven entries, or
                    // a non-boolean entry, throws JSONException and leads to the leaf being
                    // deleted.
                    leafCondition.setData(new Condition.DayOfTheWeek(
                            actDays.getBoolean(0), actDays.getBoolean(1), actDays.getBoolean(2),
                            actDays.getBoolean(3), actDays.getBoolean(4), actDays.getBoolean(5),
                            actDays.getBoolean(6), false, "", entityId));
                } else {
                    int interval = oldJson.getInt("testInterval");
                    leafCondition.setData(new Condition.EveryN(interval, false, "", entityId));
                }
            } else {
                throw new IllegalStateException("Old JSON should not be used");
            }
        } catch (JSONException | IllegalStateException e) {
            if (leafCondition != null) {
                // Deleting the leaf and clearing the variable keeps a half-built condition out of
                // the root's nested list below.
                leafCondition.deleteFromRealm();
                leafCondition = null;
            }
        }

        // The root's final data is an OR compound that holds the leaf's data, or an empty list
        // when no leaf survived, and it reuses the root's own id.
        List<Condition> nestedConditions = new ArrayList<>();
        if (leafCondition != null) {
            nestedConditions.add(leafCondition.getData());
        }
        rootCondition.setData(
                new Condition.Compound(
                        Condition.Compound.Operation.OR, nestedConditions, false, "",
                        rootCondition.id()));
    }

    /**
     * Migration from old SharedPreferenceScheme to AppEntity
     *
     * @param appEntity AppEntity receiving the settings
     */
    public static void migrateSettingsToSync(@NotNull AppEntity appEntity) {
        // Unlike the version 16 block, each setting is copied only when its key is present,
        // detected with a -1 sentinel for ints or with contains for booleans, and only then
        // removed. Absent keys leave the entity's current value in place.
        SharedPreferences sharedPreferences =
                SharedPreferencesExtensionsKt.getPrivateSharedPreferences("settings");
        int startDay = sharedPreferences.getInt("start_day", -1);
        // The start day maps 1→0, 2→1 and anything else to 0, which differs from the minus-one
        // shift used in the version 16 block.
        int startDayOrdinal = startDay == 1 ? 0 :
                startDay == 2 ? 1 : 0;
        if (startDay != -1) {
            appEntity.setSettingStartDayOfTheWeek(startDayOrdinal);
            sharedPreferences.edit().remove("start_day").apply();
        }
        int weekend = sharedPreferences.getInt("weekend", -1);
        int weekendOrdinal = weekend == 3 ?
                0 :
                weekend == 1 ?
                        1 :
                        weekend == 4 ?
                                2 :
                                0;
        if (weekend != -1) {
            appEntity.setSettingWeekendHighlight(weekendOrdinal);
            sharedPreferences.edit().remove("weekend").apply();
        }
        int timeFormat = sharedPreferences.getInt("time_format", -1);
        int timeFormatOrdinal = timeFormat == 6 ?
                0 : 1;
        if (timeFormat != -1) {
            appEntity.setSettingTimeFormat(timeFormatOrdinal);
            sharedPreferences.edit().remove("time_format").apply();
        }
        int distanceUnit = sharedPreferences.getBoolean("distance_units", false) ?
                1 : 0;
        // Boolean keys have no spare sentinel value, so presence is checked with contains instead.
        if (sharedPreferences.contains("distance_units")) {
            appEntity.setSettingDistanceUnits(distanceUnit);
            sharedPreferences.edit().remove("distance_units").apply();
        }
        boolean isQuietHoursEnabled = sharedPreferences.getBoolean("quiet_hours_active", true);
        if (sharedPreferences.contains("quiet_hours_active")) {
            appEntity.setSettingQuietHoursEnabled(isQuietHoursEnabled);
            sharedPreferences.edit().remove("quiet_hours_active").apply();
        }
        // A stored value of exactly -1 looks the same as an absent key, so it is neither copied
        // nor removed.
        int quietHoursStart = sharedPreferences.getInt("quiet_hours_from", -1);
        if (quietHoursStart != -1) {
            appEntity.setSettingQuietHoursStartMinutes(quietHoursStart);
            sharedPreferences.edit().remove("quiet_hours_from").apply();
        }
        int quietHoursEnd = sharedPreferences.getInt("quiet_hours_to", -1);
        if (quietHoursEnd != -1) {
            appEntity.setSettingQuietHoursEndMinutes(quietHoursEnd);
            sharedPreferences.edit().remove("quiet_hours_to").apply();
        }
        int defaultReminder = sharedPreferences.getInt("default_reminder", -1);
        if (defaultReminder != -1) {
            appEntity.setSettingDefaultReminder(defaultReminder);
            sharedPreferences.edit().remove("default_reminder").apply();
        }
    }
}
