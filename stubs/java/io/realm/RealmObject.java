// Stand-in for Realm's API (io.realm.RealmObject), written for this app because Realm cannot run
// off-device.
package io.realm;

/**
 * Base class of the app's Realm models. An object returned by a Realm (copyToRealmOrUpdate,
 * findFirst, findAll) is managed: it is the object the Realm keeps, so fields set on it are stored
 * at the next commitTransaction. Any other object is unmanaged and plain.
 */
public abstract class RealmObject {
    /** The store keeping this object, or null while unmanaged. Not a persisted field. */
    transient Realm.Store store;

    /** Removes this managed object from its Realm. */
    public final void deleteFromRealm() {
        store.objects(getClass()).remove(this);
        store = null;
    }
}
