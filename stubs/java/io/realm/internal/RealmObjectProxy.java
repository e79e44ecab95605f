// Stand-in for Realm's API (io.realm.internal.RealmObjectProxy), written for this app because Realm
// cannot run off-device. The stand-in makes no proxy classes, so no object implements this; it
// exists for the model's constructor, which Realm's bytecode transformer wrote to call it.
package io.realm.internal;

/** Implemented by Realm's generated managed-object proxies. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
