/*
 * Maps each of eight model classes to its Realm proxy, so Realm can build schemas, create objects
 * and copy or insert data for this module. Most methods compare the given class with each model
 * class in turn using equals and call the matching proxy's static method, ending in the
 * missing-proxy exception when nothing matches. The static set, the schema map and every if-chain
 * name the same eight classes, so adding or removing a model means changing all of them together.
 * The copy and insert methods first map a proxy instance back to its model class through its
 * superclass.
 */
package io.realm;

import com.evsafen.android.models.CompletedTasksCounter;
import com.evsafen.android.models.entities.AppEntity;
import com.evsafen.android.models.entities.BoxEntity;
import com.evsafen.android.models.entities.ConditionEntity;
import com.evsafen.android.models.entities.ContextEntity;
import com.evsafen.android.models.entities.ExclusionEntity;
import com.evsafen.android.models.entities.ScheduleEntity;
import com.evsafen.android.models.entities.TaskEntity;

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
public class DefaultModuleMediator extends RealmProxyMediator {

    /**
     * Fixed at class load; getModelClasses hands out this one unmodifiable instance, so callers
     * cannot add or remove classes.
     */
    public static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // Initial capacity equals the eight classes added below.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(8);
        modelClasses.add(ConditionEntity.class);
        modelClasses.add(ExclusionEntity.class);
        modelClasses.add(TaskEntity.class);
        modelClasses.add(ScheduleEntity.class);
        modelClasses.add(ContextEntity.class);
        modelClasses.add(AppEntity.class);
        modelClasses.add(CompletedTasksCounter.class);
        modelClasses.add(BoxEntity.class);
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A fresh map is built on each call, with each model class paired with the schema
        // description its own proxy reports.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(8);
        infoMap.put(ConditionEntity.class, com_evsafen_android_models_entities_ConditionEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ExclusionEntity.class, com_evsafen_android_models_entities_ExclusionEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(TaskEntity.class, com_evsafen_android_models_entities_TaskEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ScheduleEntity.class, com_evsafen_android_models_entities_ScheduleEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(ContextEntity.class, com_evsafen_android_models_entities_ContextEntityRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(AppEntity.class, com_evsafen_android_models_entities_AppEntityRealmProxy.getExpectedObjectSchemaInfo());
        // CompletedTasksCounter's proxy is named after the models package rather than
        // models.entities, matching where that class is imported from.
        infoMap.put(CompletedTasksCounter.class, com_evsafen_android_models_CompletedTasksCounterRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(BoxEntity.class, com_evsafen_android_models_entities_BoxEntityRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // Comparison uses equals, so only the exact model class selects a branch; any other class
        // that gets past checkClass ends at the final else.
        checkClass(clazz);

        if (clazz.equals(ConditionEntity.class)) {
            // The matching proxy builds the column info from the supplied schema info.
            return com_evsafen_android_models_entities_ConditionEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ExclusionEntity.class)) {
            return com_evsafen_android_models_entities_ExclusionEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(TaskEntity.class)) {
            return com_evsafen_android_models_entities_TaskEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ScheduleEntity.class)) {
            return com_evsafen_android_models_entities_ScheduleEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ContextEntity.class)) {
            return com_evsafen_android_models_entities_ContextEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(AppEntity.class)) {
            return com_evsafen_android_models_entities_AppEntityRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(CompletedTasksCounter.class)) {
            return com_evsafen_android_models_CompletedTasksCounterRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(BoxEntity.class)) {
            return com_evsafen_android_models_entities_BoxEntityRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // The exception comes from the base class and is thrown here, so an unrecognized class
            // never yields column info.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // Names are string literals, e.g. TaskEntity.class yields "TaskEntity"; renaming a model
        // class leaves the name returned here unchanged until the literal is edited.
        if (clazz.equals(ConditionEntity.class)) {
            return "ConditionEntity";
        } else if (clazz.equals(ExclusionEntity.class)) {
            return "ExclusionEntity";
        } else if (clazz.equals(TaskEntity.class)) {
            return "TaskEntity";
        } else if (clazz.equals(ScheduleEntity.class)) {
            return "ScheduleEntity";
        } else if (clazz.equals(ContextEntity.class)) {
            return "ContextEntity";
        } else if (clazz.equals(AppEntity.class)) {
            return "AppEntity";
        } else if (clazz.equals(CompletedTasksCounter.class)) {
            return "CompletedTasksCounter";
        } else if (clazz.equals(BoxEntity.class)) {
            return "BoxEntity";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The object context is filled with the realm, row, column info and field options before
        // the proxy is constructed, so they are in place while the new object is made.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // The class check comes after the context is set, so a rejected class still passes
            // through the finally block that clears it.
            checkClass(clazz);

            if (clazz.equals(ConditionEntity.class)) {
                // Each proxy extends its model class, as copyOrUpdate relies on through
                // getSuperclass, so the cast to clazz succeeds.
                return (E) clazz.cast(new com_evsafen_android_models_entities_ConditionEntityRealmProxy());
            } else if (clazz.equals(ExclusionEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_entities_ExclusionEntityRealmProxy());
            } else if (clazz.equals(TaskEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_entities_TaskEntityRealmProxy());
            } else if (clazz.equals(ScheduleEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_entities_ScheduleEntityRealmProxy());
            } else if (clazz.equals(ContextEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_entities_ContextEntityRealmProxy());
            } else if (clazz.equals(AppEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_entities_AppEntityRealmProxy());
            } else if (clazz.equals(CompletedTasksCounter.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_CompletedTasksCounterRealmProxy());
            } else if (clazz.equals(BoxEntity.class)) {
                return (E) clazz.cast(new com_evsafen_android_models_entities_BoxEntityRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Clearing in finally, even when a branch throws, keeps one construction's realm and
            // row from lingering in the context for the next.
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the shared set itself, not a copy; because it is unmodifiable, this is safe to
        // hand out as the same instance on every call.
        return MODEL_CLASSES;
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // For example, a managed TaskEntity proxy and a plain TaskEntity both resolve to
        // TaskEntity.class here and take the same branch; no checkClass call precedes this chain.
        if (clazz.equals(ConditionEntity.class)) {
            // The proxy's result goes through clazz.cast, so the caller gets it typed as E; update
            // and cache are passed to the proxy unchanged.
            return clazz.cast(com_evsafen_android_models_entities_ConditionEntityRealmProxy.copyOrUpdate(realm, (ConditionEntity) obj, update, cache));
        } else if (clazz.equals(ExclusionEntity.class)) {
            return clazz.cast(com_evsafen_android_models_entities_ExclusionEntityRealmProxy.copyOrUpdate(realm, (ExclusionEntity) obj, update, cache));
        } else if (clazz.equals(TaskEntity.class)) {
            return clazz.cast(com_evsafen_android_models_entities_TaskEntityRealmProxy.copyOrUpdate(realm, (TaskEntity) obj, update, cache));
        } else if (clazz.equals(ScheduleEntity.class)) {
            return clazz.cast(com_evsafen_android_models_entities_ScheduleEntityRealmProxy.copyOrUpdate(realm, (ScheduleEntity) obj, update, cache));
        } else if (clazz.equals(ContextEntity.class)) {
            return clazz.cast(com_evsafen_android_models_entities_ContextEntityRealmProxy.copyOrUpdate(realm, (ContextEntity) obj, update, cache));
        } else if (clazz.equals(AppEntity.class)) {
            return clazz.cast(com_evsafen_android_models_entities_AppEntityRealmProxy.copyOrUpdate(realm, (AppEntity) obj, update, cache));
        } else if (clazz.equals(CompletedTasksCounter.class)) {
            return clazz.cast(com_evsafen_android_models_CompletedTasksCounterRealmProxy.copyOrUpdate(realm, (CompletedTasksCounter) obj, update, cache));
        } else if (clazz.equals(BoxEntity.class)) {
            return clazz.cast(com_evsafen_android_models_entities_BoxEntityRealmProxy.copyOrUpdate(realm, (BoxEntity) obj, update, cache));
        } else {
            // Any class not among the eight after the superclass mapping ends here with the
            // missing-proxy exception.
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Same dispatch as copyOrUpdate, but nothing is returned, and the cache maps objects to
        // Long values rather than to proxies.
        if (clazz.equals(ConditionEntity.class)) {
            com_evsafen_android_models_entities_ConditionEntityRealmProxy.insertOrUpdate(realm, (ConditionEntity) obj, cache);
        } else if (clazz.equals(ExclusionEntity.class)) {
            com_evsafen_android_models_entities_ExclusionEntityRealmProxy.insertOrUpdate(realm, (ExclusionEntity) obj, cache);
        } else if (clazz.equals(TaskEntity.class)) {
            com_evsafen_android_models_entities_TaskEntityRealmProxy.insertOrUpdate(realm, (TaskEntity) obj, cache);
        } else if (clazz.equals(ScheduleEntity.class)) {
            com_evsafen_android_models_entities_ScheduleEntityRealmProxy.insertOrUpdate(realm, (ScheduleEntity) obj, cache);
        } else if (clazz.equals(ContextEntity.class)) {
            com_evsafen_android_models_entities_ContextEntityRealmProxy.insertOrUpdate(realm, (ContextEntity) obj, cache);
        } else if (clazz.equals(AppEntity.class)) {
            com_evsafen_android_models_entities_AppEntityRealmProxy.insertOrUpdate(realm, (AppEntity) obj, cache);
        } else if (clazz.equals(CompletedTasksCounter.class)) {
            com_evsafen_android_models_CompletedTasksCounterRealmProxy.insertOrUpdate(realm, (CompletedTasksCounter) obj, cache);
        } else if (clazz.equals(BoxEntity.class)) {
            com_evsafen_android_models_entities_BoxEntityRealmProxy.insertOrUpdate(realm, (BoxEntity) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Always returns true; nothing in this class varies it.
        return true;
    }

}
