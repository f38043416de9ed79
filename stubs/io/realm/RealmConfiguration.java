// Stand-in for Realm Java's io.realm.RealmConfiguration: where a realm's file is, its schema
// version, migration, model classes (from @RealmModule modules) and initial data.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike Realm's class, this one overrides neither equals nor hashCode, so two configurations
 * built alike are equal only when they are the same instance.
 */
public class RealmConfiguration {
    static final String DEFAULT_REALM_NAME = "default.realm";

    private final File realmDirectory;
    private final String realmFileName;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final boolean deleteRealmIfMigrationNeeded;
    private final Realm.Transaction initialDataTransaction;
    private final Set<Class<?>> modelClasses;

    RealmConfiguration(File realmDirectory, String realmFileName, long schemaVersion, RealmMigration migration,
                       boolean deleteRealmIfMigrationNeeded, Realm.Transaction initialDataTransaction,
                       Set<Class<?>> modelClasses) {
        this.realmDirectory = realmDirectory;
        this.realmFileName = realmFileName;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
        this.initialDataTransaction = initialDataTransaction;
        this.modelClasses = modelClasses;
    }

    public File getRealmDirectory() {
        return realmDirectory;
    }

    public String getRealmFileName() {
        return realmFileName;
    }

    File file() {
        return new File(realmDirectory, realmFileName);
    }

    long schemaVersion() {
        return schemaVersion;
    }

    RealmMigration migration() {
        return migration;
    }

    boolean deleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    Realm.Transaction initialData() {
        return initialDataTransaction;
    }

    /** The classes of the configured modules; empty when no module was given (any class). */
    Set<Class<?>> modelClasses() {
        return modelClasses;
    }

    static Set<Class<?>> classesOf(Object baseModule, Object... additionalModules) {
        List<Object> modules = new ArrayList<>();
        modules.add(baseModule);
        if (additionalModules != null) Collections.addAll(modules, additionalModules);
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (Object module : modules) {
            RealmModule annotation = module == null ? null : module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module + " is not a RealmModule. Add @RealmModule to the class definition.");
            }
            Collections.addAll(classes, annotation.classes());
        }
        return classes;
    }

    public static class Builder {
        private final File directory;
        private String fileName = DEFAULT_REALM_NAME;
        private long schemaVersion;
        private RealmMigration migration;
        private boolean deleteRealmIfMigrationNeeded;
        private Realm.Transaction initialDataTransaction;
        private Set<Class<?>> modelClasses = Collections.emptySet();

        public Builder() {
            directory = Realm.defaultDirectory();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("A non-empty filename must be provided");
            fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modelClasses = classesOf(baseModule, additionalModules);
            return this;
        }

        /** Run in a transaction when the realm file is created. */
        public Builder initialData(Realm.Transaction transaction) {
            initialDataTransaction = transaction;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, fileName, schemaVersion, migration,
                    deleteRealmIfMigrationNeeded, initialDataTransaction, modelClasses);
        }
    }
}
