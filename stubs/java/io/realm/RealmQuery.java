// Stand-in for Realm's API (io.realm.RealmQuery), written for this app because Realm cannot run
// off-device.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A query over one model class, matching fields by their Java names. It runs when findFirst or
 * findAll is called and returns the Realm's managed objects.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.field(clazz, fieldName);
        if (field.getType() != String.class) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + field.getType().getSimpleName() + ", expected String.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        if (!field.getType().isPrimitive() && !Comparable.class.isAssignableFrom(field.getType())) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type "
                    + field.getType().getSimpleName() + " cannot be sorted on.");
        }
        this.sortField = field;
        this.sortOrder = Objects.requireNonNull(sortOrder, "sortOrder");
        return this;
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(run());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<E> run() {
        synchronized (Realm.LOCK) {
            List<E> found = new ArrayList<>();
            for (RealmObject object : realm.objects(clazz)) {
                boolean matches = true;
                for (int i = 0; i < fields.size() && matches; i++) {
                    matches = Objects.equals(Realm.get(fields.get(i), object), values.get(i));
                }
                if (matches) found.add(clazz.cast(object));
            }
            if (sortField != null) {
                // Nulls sort first in ascending order and last in descending order, as in Realm.
                Comparator<E> order = Comparator.comparing(
                        o -> (Comparable) Realm.get(sortField, o),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
            return found;
        }
    }
}
