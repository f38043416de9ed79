/*
 * Reads and writes the app's Realm data: lookups by id, filtered and sorted task lists, the
 * monthly completion quota and deletes that take dependent rows with them. Every write goes
 * through write(), which joins a transaction already open on the realm or opens its own, so these
 * methods can run inside each other and inside a caller's transaction. setCompleted creates or
 * bumps the per-month CompletedTasksCounter that canCompleteTasks reads back. Deletes gather the
 * rows to remove into a list first and then delete them. Methods that take an IOnChangeListener
 * call it once write has returned.
 */
package com.evsafen.android.db;

import com.evsafen.android.date.MlDate;
import com.evsafen.android.date.MlDateTime;
import com.evsafen.android.models.CompletedTasksCounter;
import com.evsafen.android.models.entities.AppEntity;
import com.evsafen.android.models.entities.BoxEntity;
import com.evsafen.android.models.entities.ConditionEntity;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ExclusionEntity;
import com.evsafen.android.models.entities.IOnChangeListener;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.models.entities.TaskEntity;
import com.evsafen.android.sections.TasksSection;
import com.evsafen.android.utils.Utils;
import com.evsafen.network.ISignInStorage;
import com.evsafen.network.domain.Account;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

/**
 * The app's queries and writes over the local Realm. Every write runs in the caller's open
 * transaction when there is one, otherwise in a transaction of its own.
 */
public class DataStorage {

    /** Tasks a free account may complete in one calendar month. */
    public static final long MONTHLY_COMPLETION_QUOTA = 150;

    /**
     * The listener callers pass when they need no notice of a write.
     */
    public static class EmptyChangeListener implements IOnChangeListener {
        /**
         * Does nothing, so passing this makes the notify step of the write methods a no-op.
         */
        @Override
        public void onChange() {
        }
    }

    /**
     * Realm refuses to begin a transaction while one is open on the same instance. A write inside
     * the caller's transaction therefore runs straight in it and commits only with that
     * transaction. Otherwise executeTransaction commits on return, or rolls back if the block
     * throws.
     */
    private static void write(Realm realm, Realm.Transaction transaction) {
        if (realm.isInTransaction())
            transaction.execute(realm);
        else
            realm.executeTransaction(transaction);
    }

    /**
     * Deletes every stored object of the class inside one write.
     */
    private static <E extends RealmModel> void deleteAll(Realm realm, Class<E> cls) {
        write(realm, r -> {
            // Iterates a copy of the results, so the deletions do not change the collection being
            // walked.
            for (E entity : new ArrayList<>(r.where(cls).findAll()))
                ((RealmObject) entity).deleteFromRealm();
        });
    }

    /**
     * The local (not synced) configuration, the one RealmManager opens by default.
     */
    public static RealmConfiguration buildLocalConfig() {
        return RealmManager.getRealmConfiguration();
    }

    //region Lookups

    public static AppEntity getAppEntity(Realm realm) {
        return realm.where(AppEntity.class).findFirst();
    }

    public static TaskEntity getTaskById(Realm realm, String id) {
        // A null id returns null at once instead of reaching the query; the other id lookups below
        // do the same.
        if (id == null) return null;
        return realm.where(TaskEntity.class).equalTo("id", id).findFirst();
    }

    public static BoxEntity getBoxById(Realm realm, String id) {
        if (id == null) return null;
        return realm.where(BoxEntity.class).equalTo("id", id).findFirst();
    }

    public static ScheduleEntity getScheduleById(Realm realm, String id) {
        if (id == null) return null;
        return realm.where(ScheduleEntity.class).equalTo("id", id).findFirst();
    }

    public static ContextEntity getContextById(Realm realm, String id) {
        if (id == null) return null;
        return realm.where(ContextEntity.class).equalTo("id", id).findFirst();
    }

    public static ConditionEntity getConditionById(Realm realm, String id) {
        if (id == null) return null;
        return realm.where(ConditionEntity.class).equalTo("id", id).findFirst();
    }

    public static ExclusionEntity getExclusionById(Realm realm, String id) {
        if (id == null) return null;
        return realm.where(ExclusionEntity.class).equalTo("id", id).findFirst();
    }

    /**
     * The box flagged default, or null when there is none.
     */
    public static BoxEntity getDefaultBox(Realm realm) {
        // With more than one box flagged, this returns whichever one findFirst meets first.
        return realm.where(BoxEntity.class).equalTo("isDefault", true).findFirst();
    }

    /** All boxes in the order the user gave them (AppEntity.boxes). */
    public static List<BoxEntity> getAllBoxes(Realm realm) {
        return getAppEntity(realm).getBoxes();
    }

    /** All contexts in the order the user gave them (AppEntity.contexts). */
    public static List<ContextEntity> getAllContexts(Realm realm) {
        return getAppEntity(realm).getContexts();
    }

    public static RealmResults<TaskEntity> getAllTasks(Realm realm) {
        return realm.where(TaskEntity.class).findAll();
    }

    public static RealmResults<ScheduleEntity> getAllSchedules(Realm realm) {
        return realm.where(ScheduleEntity.class).findAll();
    }

    public static RealmResults<TaskEntity> getAllCompletedTasks(Realm realm) {
        return realm.where(TaskEntity.class).equalTo("completed", true).findAll();
    }

    public static List<TaskEntity> getUncompletedTasks(Realm realm) {
        return realm.where(TaskEntity.class).equalTo("completed", false).findAll();
    }

    /**
     * Completed tasks under the path, the most recently completed first.
     */
    public static List<TaskEntity> getCompletedTasks(Realm realm, TasksSection.Path path) {
        return getCompletedTasks(realm, path, null, Sort.DESCENDING);
    }

    /**
     * Completed tasks under the path (all tasks, a box with its subtasks, a task's subtasks, or a
     * context), completed on the given day unless it is null, ordered by completion time.
     */
    public static List<TaskEntity> getCompletedTasks(Realm realm, TasksSection.Path path, MlDate date, Sort sort) {
        // Filters in memory. Each completed task is checked against the path and then, when date
        // is set, against the calendar day of its lastCompletion. A task with no lastCompletion
        // drops out whenever a date is given.
        List<TaskEntity> result = new ArrayList<>();
        for (TaskEntity task : getAllCompletedTasks(realm)) {
            if (!isUnderPath(realm, task, path))
                continue;
            if (date != null && (task.getLastCompletion() == null
                    || !new MlDateTime(task.getLastCompletion()).getMlDate().equals(date)))
                continue;
            result.add(task);
        }
        // A missing lastCompletion sorts as 0, the oldest. Times 300, null, 500 come out 500, 300,
        // null for DESCENDING and null, 300, 500 otherwise.
        Comparator<TaskEntity> byCompletion = (a, b) -> Long.compare(
                a.getLastCompletion() == null ? 0 : a.getLastCompletion(),
                b.getLastCompletion() == null ? 0 : b.getLastCompletion());
        // Collections.sort is stable, so tasks with equal times keep the order the query returned
        // them in.
        Collections.sort(result, sort == Sort.DESCENDING ? Collections.reverseOrder(byCompletion) : byCompletion);
        return result;
    }

    private static boolean isUnderPath(Realm realm, TaskEntity task, TasksSection.Path path) {
        // LIST compares the id of the task's getEffectiveBox. TASK walks the parent chain and
        // matches any ancestor but not the task itself, so subtasks at every depth count. CONTEXT
        // matches a task carrying the context, and any other type accepts every task.
        switch (path.getType()) {
            case LIST: {
                BoxEntity box = task.getEffectiveBox();
                return box != null && box.id().equals(path.getId());
            }
            case TASK: {
                for (TaskEntity parent = task.getParentTask(); parent != null; parent = parent.getParentTask())
                    if (parent.id().equals(path.getId()))
                        return true;
                return false;
            }
            case CONTEXT:
                return hasContext(task.getContexts(), path.getId());
            default:
                return true;
        }
    }

    private static boolean hasContext(List<ContextEntity> contexts, String contextId) {
        // A null list counts as having no contexts, and null entries are skipped.
        if (contexts == null) return false;
        for (ContextEntity context : contexts)
            if (context != null && contextId.equals(context.id()))
                return true;
        return false;
    }

    /** Tasks that carry the context. */
    public static List<TaskEntity> getTasksWithContext(Realm realm, String contextId) {
        // Scans every task in memory, because the context list is checked task by task.
        List<TaskEntity> result = new ArrayList<>();
        for (TaskEntity task : getAllTasks(realm))
            if (hasContext(task.getContexts(), contextId))
                result.add(task);
        return result;
    }

    /** All tasks, the most recently modified first. */
    public static List<TaskEntity> getRecentlyModifiedTasks(Realm realm) {
        List<TaskEntity> result = new ArrayList<>(getAllTasks(realm));
        // Compares b to a, so larger timestamps come first; a null lastModification counts as 0
        // and sorts last.
        Collections.sort(result, (a, b) -> Long.compare(
                b.getLastModification() == null ? 0 : b.getLastModification(),
                a.getLastModification() == null ? 0 : a.getLastModification()));
        return result;
    }

    public static long getContextsCount(Realm realm) {
        return realm.where(ContextEntity.class).count();
    }

    public static long getBoxesCount(Realm realm) {
        return realm.where(BoxEntity.class).count();
    }

    public static long getSchedulesCount(Realm realm) {
        return realm.where(ScheduleEntity.class).count();
    }

    /**
     * Number of tasks above this one: 0 for a task right in a box, 1 for its subtask, and so on.
     */
    public static int getNestedLevel(Realm realm, String taskId) {
        TaskEntity task = getTaskById(realm, taskId);
        // Counts parent links: a top-level task gives 0 and a subtask of a subtask gives 2. An
        // unknown id also gives 0.
        int level = 0;
        if (task == null) return level;
        for (TaskEntity parent = task.getParentTask(); parent != null; parent = parent.getParentTask())
            level++;
        return level;
    }

    /**
     * The box the task is in, through its parent tasks for a subtask; null when none.
     */
    public static BoxEntity findBox(Realm realm, TaskEntity task) {
        // Prefers the stored object with the same id, so the parent links come from the database;
        // a task not stored yet uses its own links.
        TaskEntity stored = getTaskById(realm, task.id());
        return (stored != null ? stored : task).getEffectiveBox();
    }

    public static boolean hasChild(Realm realm, String taskId) {
        TaskEntity task = getTaskById(realm, taskId);
        // An unknown id gives false, the same as a task with no children.
        return task != null && !task.getChildren().isEmpty();
    }

    public static boolean hasNotCompletedChildren(Realm realm, String taskId) {
        TaskEntity task = getTaskById(realm, taskId);
        if (task == null) return false;
        for (TaskEntity child : task.getChildren())
            if (!child.isCompleted())
                return true;
        return false;
    }

    /** Whether the schedule has an exclusion on that date. */
    public static boolean hasExclusion(MlDate date, ScheduleEntity schedule) {
        // A null exclusion list means no exclusions; matching relies on MlDate.equals.
        if (schedule.getExclusions() == null) return false;
        for (ExclusionEntity exclusion : schedule.getExclusions())
            if (date.equals(exclusion.getDate()))
                return true;
        return false;
    }

    /** A box with neither tasks nor schedules. */
    public static boolean isBoxEmpty(Realm realm, String boxId) {
        BoxEntity box = getBoxById(realm, boxId);
        // An unknown id counts as an empty box.
        return box == null || (box.getTasks().isEmpty() && box.getSchedules().isEmpty());
    }

    /** Whether a context other than the one with this id already has the name. */
    public static boolean isNameExists(Realm realm, String id, String name) {
        // Checks the names of every context except the one with this id, so a new context is
        // checked against all of them by passing an id no context has.
        for (ContextEntity context : realm.where(ContextEntity.class).findAll())
            if (!context.id().equals(id) && Utils.compareObjects(context.getName(), name))
                return true;
        return false;
    }

    public static boolean isContextsExists(Realm realm) {
        return realm.where(ContextEntity.class).count() > 0;
    }

    /** Whether a task or a schedule carries the context. */
    public static boolean isUsed(Realm realm, String contextId) {
        // Checks tasks first, then the contexts of every schedule.
        if (!getTasksWithContext(realm, contextId).isEmpty())
            return true;
        for (ScheduleEntity schedule : getAllSchedules(realm))
            if (hasContext(schedule.getContexts(), contextId))
                return true;
        return false;
    }

    //endregion

    //region Monthly completion quota

    /** Tasks completed in the current calendar month. */
    public static long getCompletedTasksCurrentMonth(Realm realm) {
        CompletedTasksCounter counter = getCurrentMonthCounter(realm);
        // No counter for this month means nothing has been completed yet, so 0.
        return counter == null ? 0 : counter.getCount();
    }

    private static CompletedTasksCounter getCurrentMonthCounter(Realm realm) {
        // Matches on the 1-based month index and the year, so a new month finds no counter and its
        // count starts again from 0. The first matching row wins.
        MlDate today = MlDate.Companion.today();
        for (CompletedTasksCounter counter : realm.where(CompletedTasksCounter.class).findAll())
            if (counter.getMonth() == today.getMonth().getIndex1() && counter.getYear() == today.getYear())
                return counter;
        return null;
    }

    /**
     * A pro account completes without limit; a free one up to MONTHLY_COMPLETION_QUOTA tasks a
     * calendar month.
     */
    public static boolean canCompleteTasks(Realm realm) {
        // The account comes from the ISignInStorage that Koin provides; a null account is treated
        // as a free one.
        Account account = KoinJavaComponent.get(ISignInStorage.class).readAccount();
        if (account != null && account.isPro())
            return true;
        // Strictly below the quota: with 149 completions this month the answer is true, with 150
        // it is false.
        return getCompletedTasksCurrentMonth(realm) < MONTHLY_COMPLETION_QUOTA;
    }

    //endregion

    //region Writes

    public static ExclusionEntity createExclusion(Realm realm, MlDate date) {
        // The one-element array lets the lambda hand back the object it creates.
        ExclusionEntity[] exclusion = new ExclusionEntity[1];
        write(realm, r -> {
            // Created with a fresh Utils.nextId as its primary key. The returned object is
            // managed, so later changes to it need a transaction.
            exclusion[0] = r.createObject(ExclusionEntity.class, Utils.nextId());
            exclusion[0].setDate(date);
        });
        return exclusion[0];
    }

    /**
     * An unmanaged task for the schedule's occurrence on date; the caller stores it.
     */
    public static TaskEntity createTask(Realm realm, ScheduleEntity schedule, MlDate date) {
        return TaskEntity.createFromSchedule(schedule, date);
    }

    public static void insertOrUpdate(Realm realm, TaskEntity task) {
        // Realm's insertOrUpdate stores the task, replacing a stored row with the same primary
        // key.
        write(realm, r -> r.insertOrUpdate(task));
    }

    /**
     * Marks the task completed now and counts the completion for the current month.
     */
    public static void setCompleted(Realm realm, String taskId, IOnChangeListener listener) {
        // An unknown id changes nothing, but the listener below still fires.
        write(realm, r -> {
            TaskEntity task = getTaskById(r, taskId);
            if (task == null) return;
            task.setCompleted(true);
            task.setLastCompletion(MlDateTime.Companion.nowTimestamp());
            CompletedTasksCounter counter = getCurrentMonthCounter(r);
            // The first completion of a month creates that month's counter row.
            if (counter == null) {
                MlDate today = MlDate.Companion.today();
                counter = r.createObject(CompletedTasksCounter.class);
                counter.setMonth(today.getMonth().getIndex1());
                counter.setYear(today.getYear());
            }
            // Adds one on each call that finds the task, whatever its state was before.
            counter.setCount(counter.getCount() + 1);
        });
        // Runs after write returns; inside a caller's transaction that happens before the commit.
        listener.onChange();
    }

    public static void setUncompleted(Realm realm, String taskId, IOnChangeListener listener) {
        // Only the flag is cleared. lastCompletion and the month's count stay as they are, so the
        // quota is not given back.
        write(realm, r -> {
            TaskEntity task = getTaskById(r, taskId);
            if (task != null)
                task.setCompleted(false);
        });
        listener.onChange();
    }

    /** Deletes the task with all its subtasks. */
    public static void deleteTask(Realm realm, String taskId, IOnChangeListener listener) {
        write(realm, r -> {
            TaskEntity task = getTaskById(r, taskId);
            if (task == null) return;
            // Gathers the whole subtree breadth-first before deleting anything, so getChildren is
            // never read from a deleted task.
            List<TaskEntity> subtree = new ArrayList<>();
            Deque<TaskEntity> queue = new ArrayDeque<>();
            queue.add(task);
            while (!queue.isEmpty()) {
                TaskEntity next = queue.poll();
                subtree.add(next);
                queue.addAll(next.getChildren());
            }
            // Deleting back to front removes every subtask before the task above it. A with child
            // B with child C is collected as A, B, C and deleted as C, B, A.
            for (int i = subtree.size() - 1; i >= 0; i--)
                subtree.get(i).deleteFromRealm();
        });
        listener.onChange();
    }

    /** Deletes the schedule with its exclusions. */
    public static void deleteSchedule(Realm realm, String scheduleId, IOnChangeListener listener) {
        // An unknown id yields null, which the private overload ignores.
        write(realm, r -> deleteSchedule(getScheduleById(r, scheduleId)));
        listener.onChange();
    }

    private static void deleteSchedule(ScheduleEntity schedule) {
        if (schedule == null) return;
        // Exclusions are deleted from a copy of the list before the schedule itself goes.
        if (schedule.getExclusions() != null)
            for (ExclusionEntity exclusion : new ArrayList<>(schedule.getExclusions()))
                exclusion.deleteFromRealm();
        schedule.deleteFromRealm();
    }

    /** Deletes the box with its schedules; its tasks are deleted by the caller beforehand. */
    public static void deleteBox(Realm realm, String boxId) {
        write(realm, r -> {
            BoxEntity box = getBoxById(r, boxId);
            if (box == null) return;
            // Walks a copy, because deleting a schedule also drops it from the box's live list.
            for (ScheduleEntity schedule : new ArrayList<>(box.getSchedules()))
                deleteSchedule(schedule);
            box.deleteFromRealm();
        });
    }

    /**
     * Deletes the context; its conditions stay until deleteUnattachedConditions.
     */
    public static void deleteContext(Realm realm, String contextId) {
        write(realm, r -> {
            ContextEntity context = getContextById(r, contextId);
            if (context != null)
                context.deleteFromRealm();
        });
    }

    /**
     * Deletes every condition that no context reaches through its root condition and the nested
     * ids of compound conditions.
     */
    public static void deleteUnattachedConditions(Realm realm) {
        write(realm, r -> {
            // Breadth-first walk from each context's root condition. reachable.add returns false
            // for an id already seen, so shared or circular nesting still ends.
            Set<String> reachable = new HashSet<>();
            Deque<String> queue = new ArrayDeque<>();
            for (ContextEntity context : r.where(ContextEntity.class).findAll())
                if (context.getRootCondition() != null)
                    queue.add(context.getRootCondition().getId());
            while (!queue.isEmpty()) {
                String id = queue.poll();
                if (!reachable.add(id)) continue;
                ConditionEntity condition = getConditionById(r, id);
                // An id with no stored condition stays marked reachable but adds nothing more to
                // the walk.
                if (condition != null)
                    queue.addAll(nestedIds(condition));
            }
            // Any condition the walk did not reach is deleted, whether deleteContext left it
            // behind or nothing ever linked it.
            for (ConditionEntity condition : new ArrayList<>(r.where(ConditionEntity.class).findAll()))
                if (!reachable.contains(condition.getId()))
                    condition.deleteFromRealm();
        });
    }

    private static List<String> nestedIds(ConditionEntity condition) {
        List<String> ids = new ArrayList<>();
        // Reads dataJson as an object holding compound.nestedIds. No compound object or no array
        // gives an empty list, and null entries are skipped. A JSON error ends the parse and keeps
        // whatever ids were collected before it.
        if (condition.getDataJson() == null) return ids;
        try {
            JSONObject compound = new JSONObject(condition.getDataJson()).optJSONObject("compound");
            JSONArray nested = compound == null ? null : compound.optJSONArray("nestedIds");
            if (nested != null)
                for (int i = 0; i < nested.length(); i++)
                    if (!nested.isNull(i))
                        ids.add(nested.getString(i));
        } catch (JSONException e) {
            // not a compound: nothing nested
        }
        return ids;
    }

    public static void deleteAllTasks(Realm realm) {
        deleteAll(realm, TaskEntity.class);
    }

    public static void deleteAllSchedules(Realm realm) {
        // Exclusions go first, then schedules. Each runs as its own write unless the caller
        // already has a transaction open.
        deleteAll(realm, ExclusionEntity.class);
        deleteAll(realm, ScheduleEntity.class);
    }

    public static void deleteAllBoxes(Realm realm) {
        deleteAll(realm, BoxEntity.class);
    }

    public static void deleteAllConditions(Realm realm) {
        deleteAll(realm, ConditionEntity.class);
    }

    public static void deleteAllApps(Realm realm) {
        deleteAll(realm, AppEntity.class);
    }

    //endregion
}
