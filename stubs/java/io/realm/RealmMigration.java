// Stand-in for Realm's API (io.realm.RealmMigration), written for this app because Realm cannot run
// off-device.
package io.realm;

/** Run by Realm when a file's schema version is older; the stand-in only stores it. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
