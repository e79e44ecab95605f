// Stand-in for Realm's API (io.realm.RealmMigration), written for this app because Realm cannot run
// off-device.
package io.realm;

/** Called when a Realm file's stored schema version is older than its configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
