// Stand-in for Realm's API (io.realm.Realm), written for this app because Realm cannot run
// off-device.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A Realm instance on one configuration's file. Each file's objects are kept in the file (its
 * schema version and, per model class, one row of field name to value per object, written with
 * Java serialization on every commit) and, while any instance on it is open, as managed objects
 * shared by all those instances. Fields are found by reflection on the model class: every
 * non-static, non-transient field is persisted, and the @PrimaryKey field identifies an object.
 *
 * As in Realm, data changes only inside a write transaction (one at a time per file; another
 * thread waits). A managed object's setters are plain field writes here, so a write made outside
 * a transaction cannot throw at once: the next query or beginTransaction on the file finds it,
 * drops it, and throws the IllegalStateException Realm would have thrown.
 */
public class Realm implements Closeable {
    static final Object LOCK = new Object();
    private static final Map<File, Store> OPEN_STORES = new HashMap<>();
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private final Thread thread = Thread.currentThread();
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Makes the files directory of the context's application the home of Realm files. */
    public static void init(Context context) {
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        synchronized (LOCK) {
            applicationContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            RealmConfiguration configuration = defaultConfiguration;
            if (configuration == null) {
                throw new IllegalStateException(
                        "Call `Realm.init(Context)` before calling this method.");
            }
            Store store = OPEN_STORES.get(configuration.file);
            if (store == null) {
                store = new Store(configuration);
                OPEN_STORES.put(configuration.file, store);
            } else if (!store.configuration.equals(configuration)) {
                throw new IllegalArgumentException("Configurations cannot be different if used to "
                        + "open the same file. " + configuration.file);
            }
            store.openInstances++;
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (LOCK) {
            checkOpen();
            return new RealmQuery<>(this, clazz);
        }
    }

    public void beginTransaction() {
        synchronized (LOCK) {
            checkOpen();
            while (store.writer != null) {
                if (store.writer.thread == thread) {
                    throw new IllegalStateException("The Realm is already in a write "
                            + "transaction in " + store.configuration.file
                            + ". Nested transactions are not allowed.");
                }
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted waiting to write", e);
                }
            }
            store.begin(this);
        }
    }

    public void commitTransaction() {
        synchronized (LOCK) {
            checkOpen();
            if (!store.inTransaction()) {
                throw new IllegalStateException("Can't commit a non-existing write transaction");
            }
            try {
                store.commit();
            } catch (RuntimeException e) {
                store.rollback();
                throw e;
            } finally {
                LOCK.notifyAll();
            }
        }
    }

    /** Stores a copy of the object, replacing the stored one with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (LOCK) {
            checkOpen();
            if (object == null) {
                throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
            }
            if (!store.inTransaction()) {
                throw new IllegalStateException(
                        "Changing Realm data can only be done from inside a transaction.");
            }
            if (object.store == store) return object;
            @SuppressWarnings("unchecked")
            Class<E> clazz = (Class<E>) object.getClass();
            Field primaryKey = null;
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) primaryKey = field;
            }
            if (primaryKey == null) {
                throw new IllegalArgumentException(
                        "A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
            }
            List<RealmObject> objects = store.live(clazz);
            for (RealmObject stored : objects) {
                if (Objects.equals(get(primaryKey, stored), get(primaryKey, object))) {
                    copyFields(object, stored);
                    return clazz.cast(stored);
                }
            }
            E managed = newInstance(clazz);
            copyFields(object, managed);
            managed.store = store;
            objects.add(managed);
            return managed;
        }
    }

    /** Unmanaged copies of managed objects, usable after this Realm is closed. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        synchronized (LOCK) {
            checkOpen();
            if (realmObjects == null) {
                throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
            }
            List<E> copies = new ArrayList<>();
            for (E object : realmObjects) {
                if (object == null || object.store != store) {
                    throw new IllegalArgumentException(
                            "Only valid managed objects can be copied from Realm.");
                }
                @SuppressWarnings("unchecked")
                E copy = newInstance((Class<E>) object.getClass());
                copyFields(object, copy);
                copies.add(copy);
            }
            return copies;
        }
    }

    public boolean isClosed() {
        synchronized (LOCK) {
            checkThread();
            return closed;
        }
    }

    /** Closes this instance; an open write transaction it began is rolled back. */
    @Override
    public void close() {
        synchronized (LOCK) {
            checkThread();
            if (closed) return;
            closed = true;
            if (store.writer == this) {
                store.rollback();
                LOCK.notifyAll();
            }
            if (--store.openInstances == 0) {
                // As in Realm, objects of a file with no open instance are no longer managed.
                store.restore(new HashMap<>());
                OPEN_STORES.remove(store.configuration.file);
            }
        }
    }

    /** The managed objects of a class, for RealmQuery. */
    List<RealmObject> objects(Class<?> clazz) {
        checkOpen();
        store.checkNoOutsideWrites();
        return store.live(clazz);
    }

    private void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can "
                    + "only be accessed on the thread they were created.");
        }
    }

    private void checkOpen() {
        checkThread();
        if (closed) {
            throw new IllegalStateException(
                    "This Realm instance has already been closed, making it unusable.");
        }
    }

    // Reflection on model classes.

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("Invalid field name: '" + name
                + "' does not exist in class '" + clazz.getSimpleName() + "'.");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Byte arrays and dates are mutable, so stored and returned objects never share them. */
    private static Object copyValue(Object value) {
        if (value instanceof byte[]) return ((byte[]) value).clone();
        if (value instanceof Date) return new Date(((Date) value).getTime());
        return value;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : fields(to.getClass())) {
                field.set(to, copyValue(field.get(from)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a no-argument constructor", e);
        }
    }

    private static LinkedHashMap<String, Object> row(Object object) {
        LinkedHashMap<String, Object> row = new LinkedHashMap<>();
        for (Field field : fields(object.getClass())) {
            row.put(field.getName(), copyValue(get(field, object)));
        }
        return row;
    }

    private static boolean sameRow(Map<String, Object> a, Map<String, Object> b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (String name : a.keySet()) {
            if (!Objects.deepEquals(a.get(name), b.get(name))) return false;
        }
        return true;
    }

    /** One Realm file, shared by the open instances on it. */
    static final class Store {
        final RealmConfiguration configuration;
        /** The rows as last committed (and written to the file), by model class name. */
        private HashMap<String, ArrayList<LinkedHashMap<String, Object>>> committed =
                new HashMap<>();
        /**
         * The managed objects, made from the committed rows the first time a class is used. Outside
         * a transaction the i-th object of a class holds the i-th committed row.
         */
        private final Map<Class<?>, List<RealmObject>> live = new HashMap<>();
        /** The managed objects when the open write transaction began, for a rollback. */
        private Map<Class<?>, List<RealmObject>> beforeTransaction;
        private long version;
        Realm writer;
        int openInstances;

        @SuppressWarnings("unchecked")
        Store(RealmConfiguration configuration) {
            this.configuration = configuration;
            File file = configuration.file;
            if (!file.exists()) {
                version = configuration.schemaVersion;
                write(committed);
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                version = in.readLong();
                committed = (HashMap<String, ArrayList<LinkedHashMap<String, Object>>>)
                        in.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                throw new IllegalStateException("Could not read the Realm file " + file, e);
            }
            if (version > configuration.schemaVersion) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Provided schema version %d is less than last set version %d.",
                        configuration.schemaVersion, version));
            }
            if (version < configuration.schemaVersion) {
                if (configuration.migration == null) {
                    throw new IllegalStateException("The Realm file " + file + " needs a migration"
                            + " from version " + version + " to " + configuration.schemaVersion);
                }
                configuration.migration.migrate(
                        new DynamicRealm(), version, configuration.schemaVersion);
                version = configuration.schemaVersion;
                write(committed);
            }
        }

        boolean inTransaction() {
            return writer != null && writer.thread == Thread.currentThread();
        }

        List<RealmObject> live(Class<?> clazz) {
            if (!live.containsKey(clazz)) {
                List<RealmObject> objects = new ArrayList<>();
                for (Map<String, Object> row
                        : committed.getOrDefault(clazz.getName(), new ArrayList<>())) {
                    objects.add(fill((RealmObject) newInstance(clazz), row));
                }
                live.put(clazz, objects);
            }
            return live.get(clazz);
        }

        /** Sets the object's fields from a committed row and makes it managed here. */
        private RealmObject fill(RealmObject object, Map<String, Object> row) {
            for (Field field : fields(object.getClass())) {
                // Fields the file lacks keep the model's defaults.
                Object value = row.get(field.getName());
                if (!row.containsKey(field.getName())
                        || (value == null && field.getType().isPrimitive())) {
                    continue;
                }
                try {
                    field.set(object, copyValue(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            object.store = this;
            return object;
        }

        void begin(Realm realm) {
            checkNoOutsideWrites();
            beforeTransaction = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : live.entrySet()) {
                beforeTransaction.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            writer = realm;
        }

        /** Outside a write transaction the managed objects must still match the committed rows. */
        void checkNoOutsideWrites() {
            if (writer != null) return;
            for (Map.Entry<Class<?>, List<RealmObject>> entry : live.entrySet()) {
                List<LinkedHashMap<String, Object>> rows = committed.get(entry.getKey().getName());
                List<RealmObject> objects = entry.getValue();
                boolean same = objects.size() == (rows == null ? 0 : rows.size());
                for (int i = 0; same && i < objects.size(); i++) {
                    same = sameRow(row(objects.get(i)), rows.get(i));
                }
                if (!same) {
                    restore(new HashMap<>(live));
                    throw new IllegalStateException(
                            "Cannot modify managed objects outside of a write transaction.");
                }
            }
        }

        /** Writes the managed objects to the file and ends the write transaction. */
        void commit() {
            HashMap<String, ArrayList<LinkedHashMap<String, Object>>> rows =
                    new HashMap<>(committed);
            for (Map.Entry<Class<?>, List<RealmObject>> entry : live.entrySet()) {
                ArrayList<LinkedHashMap<String, Object>> classRows = new ArrayList<>();
                for (RealmObject object : entry.getValue()) classRows.add(row(object));
                rows.put(entry.getKey().getName(), classRows);
            }
            write(rows);
            committed = rows;
            beforeTransaction = null;
            writer = null;
        }

        /** Drops the write transaction's changes; the objects managed before it stay managed. */
        void rollback() {
            restore(beforeTransaction);
            beforeTransaction = null;
            writer = null;
        }

        /**
         * Makes the given objects (each class's aligned with its committed rows) the managed ones
         * again, with their committed values, and lets every other object go.
         */
        void restore(Map<Class<?>, List<RealmObject>> objects) {
            for (List<RealmObject> managed : live.values()) {
                for (RealmObject object : managed) object.store = null;
            }
            live.clear();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                List<RealmObject> restored = new ArrayList<>();
                for (int i = 0; i < entry.getValue().size(); i++) {
                    restored.add(fill(entry.getValue().get(i),
                            committed.get(entry.getKey().getName()).get(i)));
                }
                live.put(entry.getKey(), restored);
            }
        }

        private void write(HashMap<String, ArrayList<LinkedHashMap<String, Object>>> rows) {
            File file = configuration.file;
            File tmp = new File(file.getPath() + ".tmp");
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeLong(version);
                out.writeObject(rows);
            } catch (IOException e) {
                throw new IllegalStateException("Could not write the Realm file " + file, e);
            }
            if (!tmp.renameTo(file)) {
                throw new IllegalStateException("Could not write the Realm file " + file);
            }
        }
    }
}
