// Stand-in for Realm's API (io.realm.DynamicRealm), written for this app because Realm cannot run
// off-device. The app only names the type (its migration does nothing), so it has no members.
package io.realm;

/** The untyped Realm handed to RealmMigration.migrate. */
public class DynamicRealm {
    DynamicRealm() {
    }
}
