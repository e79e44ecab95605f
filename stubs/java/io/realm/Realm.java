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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A Realm instance on one configuration's file. The instances open on a file share its managed
 * objects; commitTransaction writes them all to the file (per model class, one map of field name
 * to value per object). Every non-static, non-transient field of a model is persisted.
 */
public class Realm implements Closeable {
    private static final Map<File, Store> OPEN_STORES = new HashMap<>();
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Unlike Realm, this stub does not confine instances to the thread that opened them, so any
     * thread can use them without an IllegalStateException.
     */
    public static Realm getDefaultInstance() {
        Store store = OPEN_STORES.computeIfAbsent(defaultConfiguration.file, Store::new);
        store.openInstances++;
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * This stub's beginTransaction does nothing, unlike Realm, which takes the write lock and
     * throws when a managed object is changed outside a transaction. Here, fields set on managed
     * objects at any time are written at the next commitTransaction.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        store.write();
    }

    /** Stores a copy of the object, replacing the stored one with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // Unlike Realm, this method needs no open transaction, and it does not reject up front a
        // model class with no @PrimaryKey field.
        if (object.store == store) return object;
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        Field primaryKey = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) primaryKey = field;
        }
        List<RealmObject> objects = store.objects(clazz);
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

    /** Unmanaged copies of managed objects, usable after this Realm is closed. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        // Unlike Realm, which rejects unmanaged objects, this stub accepts any object. It copies
        // field values by reference, so related objects and lists are shared with the source
        // rather than deep-copied.
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            @SuppressWarnings("unchecked")
            E copy = newInstance((Class<E>) object.getClass());
            copyFields(object, copy);
            copies.add(copy);
        }
        return copies;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // With no instance open the file is read again on the next getDefaultInstance.
        if (--store.openInstances == 0) OPEN_STORES.remove(store.file);
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) continue;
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
        throw new IllegalArgumentException("Invalid field name: '" + name + "'");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyFields(Object from, Object to) {
        for (Field field : fields(to.getClass())) set(field, to, get(field, from));
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a no-argument constructor", e);
        }
    }

    /** One Realm file, shared by the open instances on it. */
    static final class Store {
        final File file;
        /** The rows as read from the file, by model class name. */
        private HashMap<String, ArrayList<HashMap<String, Object>>> rows = new HashMap<>();
        /** The managed objects, made from the rows the first time a class is used. */
        private final Map<Class<?>, List<RealmObject>> live = new HashMap<>();
        int openInstances;

        @SuppressWarnings("unchecked")
        Store(File file) {
            this.file = file;
            if (!file.exists()) return;
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                rows = (HashMap<String, ArrayList<HashMap<String, Object>>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Could not read the Realm file " + file, e);
            }
        }

        List<RealmObject> objects(Class<?> clazz) {
            return live.computeIfAbsent(clazz, c -> {
                List<RealmObject> objects = new ArrayList<>();
                for (Map<String, Object> row : rows.getOrDefault(c.getName(), new ArrayList<>())) {
                    RealmObject object = (RealmObject) newInstance(c);
                    for (Field field : fields(c)) set(field, object, row.get(field.getName()));
                    object.store = this;
                    objects.add(object);
                }
                return objects;
            });
        }

        void write() {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : live.entrySet()) {
                ArrayList<HashMap<String, Object>> classRows = new ArrayList<>();
                for (RealmObject object : entry.getValue()) {
                    HashMap<String, Object> row = new HashMap<>();
                    for (Field field : fields(object.getClass())) {
                        row.put(field.getName(), get(field, object));
                    }
                    classRows.add(row);
                }
                rows.put(entry.getKey().getName(), classRows);
            }
            file.getParentFile().mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(rows);
            } catch (IOException e) {
                throw new IllegalStateException("Could not write the Realm file " + file, e);
            }
        }
    }
}
