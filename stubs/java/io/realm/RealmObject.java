// Stand-in for Realm's API (io.realm.RealmObject), written for this app because Realm cannot run
// off-device.
package io.realm;

/**
 * Base class of the app's Realm models. An object returned by a Realm (copyToRealmOrUpdate,
 * findFirst, findAll) is managed: it is the object the Realm keeps, so setting its fields inside a
 * write transaction changes what is stored when the transaction commits. Any other object is
 * unmanaged and plain.
 */
public abstract class RealmObject {
    /** The store keeping this object, or null while unmanaged. Not a persisted field. */
    transient Realm.Store store;

    /** Removes this managed object from its Realm. Needs a write transaction. */
    public final void deleteFromRealm() {
        synchronized (Realm.LOCK) {
            if (store == null) {
                throw new IllegalStateException("Object malformed: missing object in Realm. "
                        + "Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            if (!store.inTransaction()) {
                throw new IllegalStateException(
                        "Cannot modify managed objects outside of a write transaction.");
            }
            store.live(getClass()).remove(this);
            store = null;
        }
    }
}
