/*
 * Fills a Realm database with an app record, contexts, boxes, tasks, schedules and exclusions,
 * either from a bundled JSON asset or from random data. For assets, createDatabaseFromAssets first
 * makes sure exactly one AppEntity exists, then reads the asset text and hands it to parseAsset.
 * parseAsset builds contexts, then boxes with their nested tasks and schedules, then top-level
 * tasks, so that later steps can find contexts and boxes by name. The random path creates
 * contexts, boxes, schedules and then tasks, because schedules and tasks pick from the boxes and
 * contexts that already exist. Realm's createObject needs an open write transaction, and the fill*
 * methods open one with executeTransaction.
 */
package com.evsafen.android.db;

import com.annimon.stream.Stream;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evsafen.android.date.DateTimeConvertersKt;
import com.evsafen.android.date.DateUtilsKt;
import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.date.MlTime;
import com.evsafen.android.extensions.ResourcesExtensionsKt;
import com.evsafen.android.models.entities.AppEntity;
import com.evsafen.android.models.entities.BoxEntity;
import com.evsafen.android.models.entities.ConditionEntity;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ExclusionEntity;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.models.entities.TaskEntity;
import com.evsafen.android.models.logics.Condition;
import com.evsafen.android.models.logics.ConditionDescriptionGenerator;
import com.evsafen.android.models.logics.ConditionParser;
import com.evsafen.android.reminders.ReminderType;
import com.evsafen.android.utils.Post;
import com.evsafen.android.utils.Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Assets {
    /**
     * Each value is passed to getRandomBoolean(p) as the chance of that outcome for one generated
     * item. NO_CONTEXTS_PROBABILITY is used for both schedules and tasks, and the parent/child
     * values control how tasks nest in generateNTasks.
     */
    public static final double COMPLETED_PROBABILITY = 0.9;
    public static final double STARRED_PROBABILITY = 0.2;
    public static final double HIDDEN_PROBABILITY = 0.9;
    public static final double NO_CONTEXTS_PROBABILITY = 0.7;
    public static final double PARENT_PROBABILITY = 0.4;
    public static final double CHILD_PROBABILITY = 0.4;
    public static final double LAST_CHILD_PROBABILITY = 0.5;

    /**
     * Item counts that createLargeDatabaseAssets passes to the generateN* methods.
     */
    public static final int LARGE_CONTEXTS_COUNT = 4;
    public static final int LARGE_BOXES_COUNT = 6;
    public static final int LARGE_SCHEDULES_COUNT = 5;
    public static final int LARGE_TASKS_COUNT = 300;

    /**
     * generateNSchedules picks one of these repeat strings at random for each schedule and stores
     * it unchanged with setRepeatRegular.
     */
    public static final String[] REPEAT_TEMPLATES = {
            "* * * *", "* * F *", "* * L *", "21:0 * N:2 *", "* * F 3", "* * 15 N:3", "10:0 * * *", "* E:6,7 * *",
            "10:0 1,2,3 * *"
    };

    public static void createEmptyDatabaseAssets(Realm realm){
        createDatabaseFromAssets(realm,"empty_init.json");
    }

    public static void createDatabaseAssets(Realm realm) {
        createDatabaseFromAssets(realm,"on_board.json");
    }
    
    /**
     * The asset is read as text, and parseAsset turns it into entities. IO and JSON failures are
     * logged, sent to Crashlytics and rethrown unchecked. Inside executeTransaction, that
     * exception also cancels the transaction.
     */
    public static void createDatabaseFromAssets(Realm realm, String assetName) {
        try {
            RealmResults<AppEntity> appEntities = realm.where(AppEntity.class).findAll();
            int appEntitiesAmount = appEntities.size();
            // With no AppEntity, one is created; later steps look up the first one and attach
            // contexts and boxes to it.
            if(appEntitiesAmount == 0)
                realm.createObject(AppEntity.class);
            if(appEntitiesAmount > 1){
                // When there are duplicates, only the first result is kept. The objects are copied
                // into a plain list before deleting, so the loop walks a fixed snapshot.
                List<AppEntity> appEntitiesList = new ArrayList<>(appEntities);
                for(int i = 1; i < appEntitiesAmount;++i){
                    appEntitiesList.get(i).deleteFromRealm();
                }
            }
            InputStream is = ResourcesExtensionsKt.getAppContext().getAssets().open(assetName);
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine drops line terminators, so the lines are joined with no newlines. For JSON
            // this is harmless, because newlines there are only whitespace between tokens.
            while ((line = reader.readLine()) != null)  {
                sb.append(line);
            }
            reader.close();
            parseAsset(sb.toString(), realm);
        } catch (IOException | JSONException ex) {
            Timber.e(ex,  "Creating database error");
            FirebaseCrashlytics.getInstance().recordException(ex);
            // Only the message is kept in the new exception; the original is recorded to
            // Crashlytics above.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * "contexts" is optional: optJSONArray returns null and generateContexts then returns at once.
     * "boxes" is required, since getJSONArray throws JSONException when it is absent. "tasks" is
     * optional. Contexts come first because tasks resolve context names by query, and boxes come
     * before top-level tasks because a task's "box" key is also resolved by name.
     */
    public static void parseAsset(final String s, Realm realm) throws JSONException {
        JSONObject parentObject = new JSONObject(s);

        final JSONArray contextsArray = parentObject.optJSONArray("contexts");

        generateContexts(contextsArray, realm);

        final JSONArray boxesArray = parentObject.getJSONArray("boxes");
        generateBoxes(boxesArray, realm);

        final boolean tasksExist = parentObject.has("tasks");
        if (tasksExist) {
            final JSONArray tasksArray = parentObject.getJSONArray("tasks");
            // Top-level tasks get no parent and no box, so they land in a box only when their JSON
            // carries a "box" name.
            generateTasks(tasksArray, null, null, realm);
        }
    }

    /**
     * Each box is created with a fresh id and attached to the first AppEntity. Its own tasks and
     * schedules are built right after it, before the next box.
     */
    public static void generateBoxes(JSONArray boxesArray, Realm realm) throws JSONException {
        for (int i = 0; i < boxesArray.length(); i++) {
            final JSONObject boxJson = boxesArray.getJSONObject(i);
            final BoxEntity box = realm.createObject(BoxEntity.class, Utils.nextId());
            box.setName(boxJson.getString("name"));

            // Only the first box that the JSON flags as default becomes default; once one default
            // exists, every later box is forced to false. Example: A(default true) then B(default
            // true) gives A default and B not default.
            if(realm.where(BoxEntity.class).equalTo("isDefault",true).count() == 0)
                box.setDefault(boxJson.getBoolean("default"));
            else box.setDefault(false);

            if (realm.where(BoxEntity.class).equalTo("isDefault",true).count() == 1) {
                if(!box.isDefault() && realm.where(BoxEntity.class).equalTo("isDefault",true).findFirst().getName().equals(box.getName()))
                    box.deleteFromRealm();
            }

            AppEntity appEntity = null;

            // Uses the first AppEntity and creates one only if none exists.
            if (realm.where(AppEntity.class) != null && realm.where(AppEntity.class).findFirst() != null) {
                appEntity = realm.where(AppEntity.class).findFirst();
            } else {
                appEntity = realm.createObject(AppEntity.class);
            }
            // A box deleted just above is not added to the app.
            if(box.isValid())
                appEntity.addBox(realm, box);

            // The box is passed even when it was deleted; generateTasks swaps an invalid box for
            // the default box.
            if (boxJson.has("tasks"))
                generateTasks(boxJson.getJSONArray("tasks"), null, box, realm);
            // Schedules of a deleted duplicate box go to the default box instead.
            if(boxJson.has("schedules"))
                generateSchedules(boxJson.getJSONArray("schedules"),
                        box.isValid() ? box : DataStorage.getDefaultBox(realm), realm);
        }
    }

    /**
     * Does nothing for a null array. Each context gets two persisted conditions: the parsed one,
     * and an AND compound wrapping it that becomes the context's root.
     */
    public static void generateContexts(JSONArray contextsArray, Realm realm) throws JSONException {
        if (contextsArray == null) return;

        for (int i = 0; i < contextsArray.length(); i++) {
            final JSONObject contextJson = contextsArray.getJSONObject(i);
            final ContextEntity context = realm.createObject(ContextEntity.class, Utils.nextId());

            context.setName(contextJson.getString("name"));

            JSONObject rootConditionJson = contextJson.getJSONObject("rootCondition");
            String rootId = Utils.nextId();
            // The condition is parsed from the JSON object under a fresh id, and that same id is
            // then used for its ConditionEntity.
            Condition rootCondition = ConditionParser.INSTANCE.fromJson(rootConditionJson.toString(),  false, "", rootId);
            // The generated description is written back onto the condition through the callback,
            // before the entity stores the condition with setData.
            ConditionDescriptionGenerator.INSTANCE.doWithGeneratedDescription(rootCondition, true,
                    description -> {
                        rootCondition.setDescription(description);
                        return Unit.INSTANCE;
                    });
            ConditionEntity rootConditionEntity = realm.createObject(ConditionEntity.class, rootId);
            rootConditionEntity.setData(rootCondition);
            realm.insertOrUpdate(rootConditionEntity);

            // The parsed condition is wrapped into an AND compound that becomes the context root
            String compositeId = Utils.nextId();
            List<Condition> nested = new ArrayList<>();
            nested.add(rootCondition);
            Condition composite = new Condition.Compound(Condition.Compound.Operation.AND, nested, false, "", compositeId);
            ConditionDescriptionGenerator.INSTANCE.doWithGeneratedDescription(composite, true,
                    description -> {
                        composite.setDescription(description);
                        return Unit.INSTANCE;
                    });
            ConditionEntity compositeEntity = realm.createObject(ConditionEntity.class, compositeId);
            compositeEntity.setData(composite);
            realm.insertOrUpdate(compositeEntity);

            context.setRootCondition(compositeEntity);
            // The JSON key "overridden" feeds the manual flag, and "forced" feeds the forced flag;
            // both keys are required.
            context.setManual(contextJson.getBoolean("overridden"));
            context.setForced(contextJson.getBoolean("forced"));

            AppEntity appEntity = null;

            if (realm.where(AppEntity.class) != null && realm.where(AppEntity.class).findFirst() != null) {
                appEntity = realm.where(AppEntity.class).findFirst();
            } else {
                appEntity = realm.createObject(AppEntity.class);
            }
            appEntity.addContext(realm, context);
        }
    }

    /**
     * Creates tasks recursively. A task with a parent goes under that parent with depth parent+1,
     * and otherwise goes into its box, if it resolves to one. Nested "tasks" arrays recurse with
     * the new task as parent.
     */
    public static void generateTasks(JSONArray tasksArray,
                                      TaskEntity parent,
                                      BoxEntity boxEntity,
                                      Realm realm) throws JSONException {
        for (int j = 0; j < tasksArray.length(); j++) {
            final JSONObject taskJson = tasksArray.getJSONObject(j);

            final TaskEntity task = realm.createObject(TaskEntity.class, Utils.nextId());
            task.setTitle(taskJson.getString("name"));
            // Every asset task gets dueDatePresent and hideUntilPresent set to true, even when the
            // JSON has no due or hide-until date.
            task.setDueDatePresent(true);

            task.setLastModification(MlDateTime.Companion.now().getTimeStamp());
            task.setHideUntilPresent(true);
            // A box that has been deleted is replaced by the default box; a null box stays null.
            BoxEntity taskBox = ((boxEntity != null && !boxEntity.isValid())) ?
                    DataStorage.getDefaultBox(realm) : boxEntity;

            // A "box" name overrides the inherited box. If no box has that name, findFirst yields
            // null and a top-level task is left out of every box.
            if (taskJson.has("box")) {
                RealmQuery<BoxEntity> query = realm.where(BoxEntity.class);
                query.equalTo("name", taskJson.getString("box"));
                taskBox = query.findFirst();
            }

            if (taskJson.has("contexts")) {
                task.setContextsPresent(true);
                final RealmList<ContextEntity> contexts = new RealmList<>();
                // Each name is matched with findFirst, so when names repeat the first context with
                // that name is used.
                for (int i = 0; i < taskJson.getJSONArray("contexts").length(); i++) {
                    final String contextName = taskJson.getJSONArray("contexts").getString(i);
                    RealmQuery<ContextEntity> query = realm.where(ContextEntity.class);
                    query.equalTo("name", contextName);
                    final ContextEntity currentContext = query.findFirst();
                    contexts.add(currentContext);
                }
                task.setContexts(contexts);
            }

            if (taskJson.has("starred")) {
                task.setStarred(taskJson.getBoolean("starred"));
            }

            // A priority above 1 also sets priorityPresent; a missing priority is stored as 1 with
            // the flag left unset.
            if (taskJson.has("priority")) {
                final int priority = taskJson.getInt("priority");
                task.setPriority(priority);
                if(priority > 1){
                    task.setPriorityPresent(true);
                }
            } else {
                task.setPriority(1);
            }

            if (taskJson.has("note")) {
                task.setNote(taskJson.getString("note"));
                task.setNotePresent(true);
            }

            if (taskJson.has("hideUntilDate")) {
                // The value is a day offset from today: 3 means three days ahead and -1 means
                // yesterday. dueDate below works the same way.
                final MlDate hideUntilDate = MlDate.Companion.today().shiftDay(taskJson.getInt("hideUntilDate"));
                task.setHideUntilDate(hideUntilDate);
            }

            if (taskJson.has("hideUntilTime")) {
                final MlTime hideUntilTime = new MlTime(taskJson.getInt("hideUntilTime"));
                task.setHideUntilTime(hideUntilTime);
            }

            if (taskJson.has("dueDate")) {
                final MlDate dueDate = MlDate.Companion.today().shiftDay(taskJson.getInt("dueDate"));
                task.setDueDate(dueDate);
            }

            if (taskJson.has("rolled")) {
                task.setRolled(taskJson.getBoolean("rolled"));
            }

            // Reminder fields start as NOT_SET, and the snooze and dismiss times start as
            // MlDateTime(0), the same as in generateNTasks.
            task.setHUReminder(ReminderType.NOT_SET);
            task.setContextReminder(ReminderType.NOT_SET);
            task.setSnoozedUntilDateTime(new MlDateTime(0));
            task.setLastDismissDateTime(new MlDateTime(0));

            // For a child, the resolved taskBox is ignored: the task goes only under its parent.
            if (parent != null) {
                parent.addChildOrUpdate(realm,task);
                task.setDepthLevel(parent.getDepthLevel()+1);
            } else if (taskBox != null) {
                taskBox.addTask(realm,task);
            }

            if (taskJson.has("tasks"))
                generateTasks(taskJson.getJSONArray("tasks"), task, boxEntity, realm);
        }
    }

    /**
     * Each schedule needs "title", "repeatRegular" and "startingDate". A JSONException on any
     * entry is wrapped as IllegalStateException, which stops the whole loop. boxEntity must not be
     * null.
     */
    public static void generateSchedules(JSONArray schedulesArray, BoxEntity boxEntity, Realm realm){
        for (int i = 0; i < schedulesArray.length();++i){
            final ScheduleEntity schedule;
            try {
                JSONObject scheduleJson = schedulesArray.getJSONObject(i);
                schedule = realm.createObject(ScheduleEntity.class, Utils.nextId());


                schedule.setTitle(scheduleJson.getString("title"));
                schedule.setRepeatRegular(scheduleJson.getString("repeatRegular"));
                final String startingDateString = scheduleJson.getString("startingDate");
                int position = -1;
                // Keywords map to a position that picks a date relative to today. For example,
                // "tomorrow" gives position 1, which is today shifted one day, and "previous year"
                // gives position 2, which is today shifted back one year. Any other string stays
                // at -1 and is parsed as a date by toMlDate.
                switch(startingDateString){
                    case "today":
                        position = 0;
                        break;
                    case "tomorrow":
                        position = 1;
                        break;
                    case "previous year":
                        position = 2;
                        break;
                    case "next year":
                        position = 3;
                        break;
                }
                MlDate startingDate;
                switch(position){
                    case 0: {
                        startingDate = MlDate.Companion.today();
                        break;
                    }
                    case 1: {
                        startingDate = MlDate.Companion.today().shiftDay(1);
                        break;
                    }
                    case 2: {
                        startingDate = MlDate.Companion.today().shiftYear(-1);
                        break;
                    }
                    case 3: {
                        startingDate = MlDate.Companion.today().shiftYear(1);
                        break;
                    }
                    default: {
                        startingDate = DateTimeConvertersKt.toMlDate(startingDateString);
                        break;
                    }
                }
                schedule.setStarting(realm,startingDate);
                // optInt returns 0 for missing keys, so an absent dueDateOffset is stored as 0 and
                // an absent dueTime as MlTime(0).
                schedule.setDueDateOffset(scheduleJson.optInt("dueDateOffset"));
                schedule.setDueTime(new MlTime(scheduleJson.optInt("dueTime")));
                // An absent "exclusions" array yields an empty list rather than null.
                RealmList<ExclusionEntity> exclusions = generateExclusions(scheduleJson.optJSONArray("exclusions"), realm);
                schedule.setExclusions(exclusions);
                schedule.setHUReminder(ReminderType.NOT_SET);
                schedule.setContextReminder(ReminderType.NOT_SET);
                boxEntity.addSchedule(realm, schedule);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }

        }
    }

    /**
     * Returns an empty list for a null array. Each entry must have a "date" string, which toMlDate
     * parses; a JSONException aborts the whole list as IllegalStateException.
     */
    public static RealmList<ExclusionEntity> generateExclusions(JSONArray excArray, Realm realm){
        RealmList<ExclusionEntity> exclusions = new RealmList<>();
        if(excArray == null){
            return exclusions;
        }
        for (int i = 0; i < excArray.length();++i){
            final ExclusionEntity exclusion;
            try {
                JSONObject excJson = excArray.getJSONObject(i);
                exclusion = realm.createObject(ExclusionEntity.class, Utils.nextId());

                MlDate exclusionDate = DateTimeConvertersKt.toMlDate(excJson.getString("date"));
                exclusion.setDate(exclusionDate);
                exclusions.add(exclusion);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return exclusions;
    }

    /**
     * Deletes tasks, schedules, boxes and conditions first, then contexts one by one, and finally
     * the app records.
     */
    public static void clearDataBase(Realm realm, boolean fillEmpty){
        DataStorage.deleteAllTasks(realm);
        DataStorage.deleteAllSchedules(realm);
        DataStorage.deleteAllBoxes(realm);
        DataStorage.deleteAllConditions(realm);
        // Context ids are collected as strings up front, so the loop re-fetches each context by id
        // instead of walking a collection it is shrinking.
        List<String> contextIds = Stream.of(DataStorage.getAllContexts(realm)).map(ContextEntity::id)
                .toList();
        for (String contextId : contextIds) {
            ContextEntity cxForDelete = DataStorage.getContextById(realm, contextId);
            // Post.deleteContext is given each id before the local record is removed, while
            // cxForDelete.id() can still be read.
            Post.deleteContext(cxForDelete.id());
            DataStorage.deleteContext(realm, cxForDelete.id());
        }
        DataStorage.deleteAllApps(realm);
        // fillEmptyDataBase opens its own transaction with executeTransaction, which Realm rejects
        // when one is already open on the same instance.
        if(fillEmpty)
            fillEmptyDataBase(realm);
    }

    public static void fillEmptyDataBase(Realm realm) {
        realm.executeTransaction(Assets::createEmptyDatabaseAssets);
    }

    public static void fillDataBase(Realm realm) {
        realm.executeTransaction(Assets::createDatabaseAssets);
    }

    public static void fillLargeDataBase(Realm realm) {
        realm.executeTransaction(Assets::createLargeDatabaseAssets);
    }

    /**
     * The order matters: schedules and tasks draw random boxes and contexts from the database, so
     * those must exist first.
     */
    public static void createLargeDatabaseAssets(Realm realm) {
        generateNContexts(realm, LARGE_CONTEXTS_COUNT);
        Timber.i("%d contexts generated", LARGE_CONTEXTS_COUNT);
        generateNBoxes(realm, LARGE_BOXES_COUNT);
        Timber.i("%d boxes generated", LARGE_BOXES_COUNT);
        generateNSchedules(realm, LARGE_SCHEDULES_COUNT);
        Timber.i("%d schedules generated", LARGE_SCHEDULES_COUNT);
        generateNTasks(realm, LARGE_TASKS_COUNT);
        Timber.i("%d tasks generated", LARGE_TASKS_COUNT);
    }

    /**
     * Each context is named "c/" plus the first six characters of its id, and gets a single random
     * leaf condition wrapped in a compound root. A draw in [0.3, 0.7) gives a time range (about
     * 40%), a draw in [0.7, 0.8) gives EveryN(5) (about 10%), and the rest gives random weekdays
     * (about 50%).
     */
    public static void generateNContexts(Realm realm, int n){
        for(int i = 0; i < n; ++i){
            ContextEntity context = realm.createObject(ContextEntity.class, Utils.nextId());
            context.setName("c/" + context.id().substring(0,6));
            context.setManual(getRandomBoolean());
            context.setForced(getRandomBoolean());
            String leafId = Utils.nextId();
            double contextTypeProb = Math.random();
            Condition leaf = null;
            if (contextTypeProb >= 0.3 && contextTypeProb < 0.7){
                // Truncation gives a start hour of 0–10 and an end hour of 12–22, with minutes
                // 0–58, so the start is always before the end.
                MlTime from = new MlTime((int)(Math.random() * 11.0d), (int)(Math.random() * 59.0d));
                MlTime to = null;
                to = new MlTime((int)(12.0d + Math.random() * 11.0d), (int)(Math.random() * 59.0d));
                leaf = new Condition.TimeRange(from,to,false, "", leafId);
            } else if (contextTypeProb >= 0.7 && contextTypeProb < 0.8){
                leaf = new Condition.EveryN(5, false, "", leafId);
            } else {
                leaf = new Condition.DayOfTheWeek(getRandomBoolean(), getRandomBoolean(),getRandomBoolean(),getRandomBoolean(),getRandomBoolean(), getRandomBoolean(),getRandomBoolean(),false, "", leafId);
            }
            ConditionEntity leafEntity = realm.createObject(ConditionEntity.class, leafId);
            leafEntity.setData(leaf);
            // The compound is built by parsing JSON that names the leaf's id, not by calling the
            // Compound constructor as generateContexts does. Unlike there, no descriptions are
            // generated here.
            String compositeJson = "{\"compound\":{\"operation\":0,\"nestedIds\":[\"" + leafEntity.getId() + "\"]}}";
            String compositeId = Utils.nextId();
            Condition composite = ConditionParser.INSTANCE.fromJson(compositeJson, false, "", compositeId);
            ConditionEntity compositeEntity = realm.createObject(ConditionEntity.class, compositeId);
            compositeEntity.setData(composite);
            context.setRootCondition(compositeEntity);
            DataStorage.getAppEntity(realm).addContext(realm, context);
        }
    }

    /**
     * Boxes are named "b/" plus six id characters; none is marked default.
     */
    public static void generateNBoxes(Realm realm, int n){
        for(int i = 0; i < n; ++i){
            BoxEntity box = realm.createObject(BoxEntity.class, Utils.nextId());
            box.setName("b/" + box.id().substring(0, 6));
            DataStorage.getAppEntity(realm).addBox(realm, box);
        }
    }

    /**
     * The counts are doubles so that (int)(Math.random() * count) gives an index from 0 to
     * count-1. At least one box must exist for get() to succeed.
     */
    public static void generateNSchedules(Realm realm, int n){
        double BOXES_COUNT = DataStorage.getBoxesCount(realm);
        double CONTEXTS_COUNT = DataStorage.getContextsCount(realm);
        ScheduleEntity schedule = null;
        for(int i = 0; i < n; ++i){
            Timber.i("Generate schedule %d", i);
            schedule = realm.createObject(ScheduleEntity.class, Utils.nextId());
            schedule.setTitle("s/" + schedule.id().substring(0, 6));
            DataStorage.getAllBoxes(realm).get((int)(Math.random() * BOXES_COUNT)).addSchedule(realm, schedule);
            // With probability 0.7 the schedule gets no contexts; otherwise it draws 0–2. A
            // repeated draw is skipped, so it can end up with fewer.
            int potentialContextCount = getRandomBoolean(NO_CONTEXTS_PROBABILITY) ? 0 : 3;
            int contextsForScheduleCount = (int)(Math.random() * (double)potentialContextCount);
            schedule.setContexts(new RealmList<ContextEntity>());
            for(int j = 0; j < contextsForScheduleCount; ++j){
                ContextEntity context = DataStorage.getAllContexts(realm).get((int)(Math.random() * CONTEXTS_COUNT));
                if (!schedule.getContexts().contains(context))
                    schedule.getContexts().add(context);
            }
            // Truncating random*4+1 gives a priority from 1 to 4.
            schedule.setPriority((int)(Math.random() * 4.0d + 1.0d));
            String repeatTemplate = REPEAT_TEMPLATES[(int)(Math.random() * (double)REPEAT_TEMPLATES.length)];
            schedule.setRepeatRegular(repeatTemplate);
            schedule.setHUReminder(ReminderType.NOT_SET);
            schedule.setContextReminder(ReminderType.NOT_SET);
            // The offset is 0–5, and half the time null is stored instead. dueDatePresent follows
            // the drawn value, whichever of the two was stored.
            int dueDateOffset = (int)(Math.random() * 6.0d);
            schedule.setDueDateOffset(getRandomBoolean() ? null : dueDateOffset);
            if (dueDateOffset != 0)
                schedule.setDueDatePresent(true);
            // The start date lies 2920–2979 days before today; see getRandomFarPastDate.
            MlDate startingDate = getRandomFarPastDate().getMlDate();
            schedule.setStarting(realm, startingDate);
            double exceptionsPeriodicity = 10.0d;
            long startingSchedDiff = DateUtilsKt.daysDifference(MlDate.Companion.today(), startingDate);
            // The loop runs once for every 10 units of daysDifference, while startingDate moves
            // forward one day per pass. If the difference is, for example, 2950, there are 295
            // passes. The date is still thousands of days away, so the 1.0 branch below applies
            // each time, and each pass adds an exclusion on the next consecutive day from the
            // start.
            for(int j = 0; j < startingSchedDiff; j+=exceptionsPeriodicity){
                boolean exclude = getRandomBoolean(Math.abs(DateUtilsKt.daysDifference(MlDate.Companion.today(), startingDate)) > 20 ? 1.0d : 0.8d);
                if (exclude){
                    ExclusionEntity exclusion = DataStorage.createExclusion(realm,startingDate);
                    exclusion.setDate(startingDate);
                    schedule.addExclusion(realm, exclusion);
                }
                startingDate = startingDate.shiftDay(1);
            }
        }
    }

    /**
     * Tasks can nest through a FIFO queue of tasks chosen as parents. A child attaches to the
     * oldest queued parent; otherwise the task goes into a random box.
     */
    public static void generateNTasks(Realm realm, int n){
        TaskEntity task = null;
        Queue<TaskEntity> parentsQueue = new LinkedList<>();

        double BOXES_COUNT = DataStorage.getBoxesCount(realm);
        double CONTEXTS_COUNT = DataStorage.getContextsCount(realm);
        for(int i = 0; i < n; ++i){
            task = realm.createObject(TaskEntity.class, Utils.nextId());
            task.setTitle("t/" + task.id().substring(0, 6));
            final BoxEntity box =  DataStorage.getAllBoxes(realm).get((int)(Math.random() * BOXES_COUNT));
            // Context picking works as in generateNSchedules, and contextsPresent is set once the
            // first context is added.
            int potentialContextCount = getRandomBoolean(NO_CONTEXTS_PROBABILITY) ? 0 : 3;
            int contextsForTaskCount = (int)(Math.random() * (double)potentialContextCount);
            task.setContexts(new RealmList<ContextEntity>());
            for(int j = 0; j < contextsForTaskCount; ++j){
                ContextEntity context = DataStorage.getAllContexts(realm).get((int)(Math.random() * CONTEXTS_COUNT));
                if (!task.getContexts().contains(context)) {
                    task.getContexts().add(context);
                    if (!task.isContextsPresent())
                        task.setContextsPresent(true);
                }
            }
            MlDateTime lastModification = getRandomDate();
            task.setLastModification(lastModification.getTimeStamp());
            int priority = (int)(Math.random() * 4.0d + 1.0d);
            if(priority > 1)
                task.setPriorityPresent(true);
            task.setPriority(priority);
            // A task becomes a child with probability 0.4, but only when some parent is waiting in
            // the queue.
            boolean taskIsChild = getRandomBoolean(CHILD_PROBABILITY) && !parentsQueue.isEmpty();
            if (taskIsChild){
                // With probability 0.5 this is the parent's last child and the parent leaves the
                // queue; otherwise it stays at the head for more children.
                TaskEntity parent = getRandomBoolean(LAST_CHILD_PROBABILITY) ?
                        parentsQueue.remove() :
                        parentsQueue.element();
                parent.addChildOrUpdate(realm,task);
            } else {
                box.addTask(realm, task);
            }

            boolean taskIsParent = getRandomBoolean(PARENT_PROBABILITY);
            // The task joins the queue only after it has been placed, so it can never become its
            // own parent.
            if (taskIsParent)
                parentsQueue.add(task);

            boolean isCompleted = getRandomBoolean(COMPLETED_PROBABILITY);
            if (isCompleted){
                // Tasks chosen as parents are never marked completed. The isCompleted draw still
                // stops them from getting a hide-until date below.
                if(!taskIsParent){
                    task.setCompleted(true);
                    task.setLastCompletion((getRandomPastDate().getTimeStamp()));
                }
            }

            boolean isStarred = getRandomBoolean(STARRED_PROBABILITY);
            if (isStarred)
                task.setStarred(true);

            boolean isHiddenBefore = getRandomBoolean(HIDDEN_PROBABILITY);
            if (!isCompleted) {
                if (isHiddenBefore) {
                    task.setHideUntilPresent(true);
                    MlDateTime hideUntilDateTime = getRandomFutureDate();
                    // A hide-until moment that falls today stores both time and today's date; a
                    // later day stores only the date.
                    if (hideUntilDateTime.isToday()) {
                        task.setHideUntilTime(hideUntilDateTime.getMlTime());
                        task.setHideUntilDate(MlDate.Companion.today());
                    } else {
                        task.setHideUntilDate(hideUntilDateTime.getMlDate());
                    }
                }
            }
            task.setHUReminder(ReminderType.NOT_SET);
            task.setContextReminder(ReminderType.NOT_SET);
            task.setSnoozedUntilDateTime(new MlDateTime(0));
            task.setLastDismissDateTime(new MlDateTime(0));
            // Depth is read after the task has been attached, so a child gets its parent's depth
            // plus one as computed by DataStorage.
            task.setDepthLevel(DataStorage.getNestedLevel(realm, task.id()));
        }
    }

    public static boolean getRandomBoolean(){
        return Math.random() < 0.5d;
    }

    /**
     * True with the given probability for values in [0, 1]; a value of 1.0 or more is always true.
     */
    public static boolean getRandomBoolean(double probability){
        return Math.random() < probability;
    }

    /**
     * 30% of results are now. Otherwise the shift is truncated from [-60, 60), giving -60 to 59
     * days, and zero is twice as likely because both (-1, 0) and [0, 1) truncate to 0.
     */
    public static MlDateTime getRandomDate(){
        boolean today = Math.random() < 0.3d;
        int shift = 0;
        if (today)
            shift = 0;
        else
            shift = (int)(Math.random() * 120.0d - 60.0d);
        return MlDateTime.Companion.now().shiftDay(shift);
    }

    public static MlDateTime getRandomPastDate(){
        // The result is 0–59 days back, built from the shifted date's timestamp rather than the
        // current time of day.
        return new MlDateTime(MlDate.Companion.today().shiftDay(-(int)(Math.random() * 60.0d)).getTimeStamp());
    }

    public static MlDateTime getRandomFarPastDate(){
        // The range is 60 days ending appUsage days back: random*60 + 2920 truncates to 2920–2979
        // days before today.
        int appUsage = 2980;
        return new MlDateTime(MlDate.Companion.today().shiftDay(-(int)(Math.random() * 60.0d + (appUsage - 60.0d))).getTimeStamp());
    }

    public static MlDateTime getRandomFutureDate(){
        // The shift is 0–59 days. A shift of 0 (1 chance in 60) gives now plus 1–3 hours; any
        // other shift gives that future day converted from the date.
        int shift = (int)(Math.random() * 60.0d);
        if(shift == 0) {
            return MlDateTime.Companion.now().shiftHour((int) (Math.random() * 3.0d + 1.0d));
        } else
            return DateTimeConvertersKt.toMlDateTime(MlDate.Companion.today().shiftDay(shift));
    }
}
