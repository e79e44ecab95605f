// Stand-in for Realm's API (io.realm.RealmResults), written for this app because Realm cannot run
// off-device.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * The managed objects a query found. Unlike Realm's live results this is a read-only snapshot
 * taken when findAll ran; the objects in it are still the managed ones.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> objects;

    RealmResults(List<E> objects) {
        this.objects = objects;
    }

    @Override
    public E get(int index) {
        return objects.get(index);
    }

    @Override
    public int size() {
        return objects.size();
    }
}
