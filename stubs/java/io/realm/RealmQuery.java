// Stand-in for Realm's API (io.realm.RealmQuery), written for this app because Realm cannot run
// off-device.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query over one model class, matching fields by their Java names. It runs when findFirst or
 * findAll is called and returns the Realm's managed objects.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm.Store store;
    private final Class<E> clazz;
    private Predicate<E> filter = o -> true;
    private Comparator<E> order;

    RealmQuery(Realm.Store store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = Realm.field(clazz, fieldName);
        filter = filter.and(o -> Objects.equals(Realm.get(field, o), value));
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field field = Realm.field(clazz, fieldName);
        // Nulls sort first in ascending order and last in descending order, as in Realm.
        order = Comparator.comparing(o -> (Comparable) Realm.get(field, o),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        if (sortOrder == Sort.DESCENDING) order = order.reversed();
        return this;
    }

    public E findFirst() {
        List<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        RealmResults<E> found = new RealmResults<>();
        for (RealmObject object : store.objects(clazz)) {
            if (filter.test(clazz.cast(object))) found.add(clazz.cast(object));
        }
        if (order != null) found.sort(order);
        return found;
    }
}
