/*
 * Routes Realm's schema, object-creation and copy or insert calls for the three reminder model
 * classes to each class's proxy. Each dispatching method walks the same three equals comparisons
 * in the same order and throws the base class's missing-proxy exception when none matches. The
 * static set, the schema map and every if-chain list the same three classes, so a change to this
 * module's models must touch all of them.
 */
package io.realm;

import com.evsafen.android.reminders.LastRemindDateEntity;
import com.evsafen.android.reminders.ScheduledReminderEntity;
import com.evsafen.android.reminders.TaskContextPastIntervalEndEntity;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link RealmProxyMediator} for the model classes of this module.
 */
@RealmModule
public class RemindersRealmModuleMediator extends RealmProxyMediator {

    /**
     * Built once when the class loads and wrapped as unmodifiable; getModelClasses returns this
     * instance directly.
     */
    public static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Initial capacity 3, one slot per class added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(3);
        modelClasses.add(TaskContextPastIntervalEndEntity.class);
        modelClasses.add(ScheduledReminderEntity.class);
        modelClasses.add(LastRemindDateEntity.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Rebuilt on each call; each entry holds the schema description reported by that class's
        // proxy.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(3);
        infoMap.put(TaskContextPastIntervalEndEntity.class, com_evsafen_android_reminders_TaskContextPastIntervalEndEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ScheduledReminderEntity.class, com_evsafen_android_reminders_ScheduledReminderEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(LastRemindDateEntity.class, com_evsafen_android_reminders_LastRemindDateEntityRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Only an exact match on one of the three classes selects a proxy; anything else that
        // passes checkClass reaches the exception.
        checkClass(clazz);

        if (clazz.equals(TaskContextPastIntervalEndEntity.class)) {
            return com_evsafen_android_reminders_TaskContextPastIntervalEndEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ScheduledReminderEntity.class)) {
            return com_evsafen_android_reminders_ScheduledReminderEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(LastRemindDateEntity.class)) {
            return com_evsafen_android_reminders_LastRemindDateEntityRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // Returns fixed literals, e.g. LastRemindDateEntity.class gives "LastRemindDateEntity".
        if (clazz.equals(TaskContextPastIntervalEndEntity.class)) {
            return "TaskContextPastIntervalEndEntity";
        } else if (clazz.equals(ScheduledReminderEntity.class)) {
            return "ScheduledReminderEntity";
        } else if (clazz.equals(LastRemindDateEntity.class)) {
            return "LastRemindDateEntity";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is set before checkClass and construction and cleared in finally, so its
        // values exist only during this one call, even when the class is rejected.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(TaskContextPastIntervalEndEntity.class)) {
                // The proxy is a subclass of the model class, which is why clazz.cast accepts it.
                return (E) clazz.cast(new com_evsafen_android_reminders_TaskContextPastIntervalEndEntityRealmProxy());
            } else if (clazz.equals(ScheduledReminderEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_reminders_ScheduledReminderEntityRealmProxy());
            } else if (clazz.equals(LastRemindDateEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_reminders_LastRemindDateEntityRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // The same unmodifiable instance on every call; callers cannot change it.
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // After the superclass mapping above, a managed ScheduledReminderEntity proxy and a plain
        // ScheduledReminderEntity both take this chain's second branch. No checkClass call comes
        // first here.
        if (clazz.equals(TaskContextPastIntervalEndEntity.class)) {
            return clazz.cast(com_evsafen_android_reminders_TaskContextPastIntervalEndEntityRealmProxy.copyOrUpdate(realm, (TaskContextPastIntervalEndEntity) obj, update, cache));
        } else if (clazz.equals(ScheduledReminderEntity.class)) {
            return clazz.cast(com_evsafen_android_reminders_ScheduledReminderEntityRealmProxy.copyOrUpdate(realm, (ScheduledReminderEntity) obj, update, cache));
        } else if (clazz.equals(LastRemindDateEntity.class)) {
            return clazz.cast(com_evsafen_android_reminders_LastRemindDateEntityRealmProxy.copyOrUpdate(realm, (LastRemindDateEntity) obj, update, cache));
        } else {
            // Thrown for any class outside the three, so an unknown type never reaches a proxy.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Mirrors copyOrUpdate's dispatch but returns nothing; the cache here maps objects to Long
        // values and is passed to the proxy as is.
        if (clazz.equals(TaskContextPastIntervalEndEntity.class)) {
            com_evsafen_android_reminders_TaskContextPastIntervalEndEntityRealmProxy.insertOrUpdate(realm, (TaskContextPastIntervalEndEntity) obj, cache);
        } else if (clazz.equals(ScheduledReminderEntity.class)) {
            com_evsafen_android_reminders_ScheduledReminderEntityRealmProxy.insertOrUpdate(realm, (ScheduledReminderEntity) obj, cache);
        } else if (clazz.equals(LastRemindDateEntity.class)) {
            com_evsafen_android_reminders_LastRemindDateEntityRealmProxy.insertOrUpdate(realm, (LastRemindDateEntity) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Always true; the method takes no input.
        return true;
    }

}
