// Stand-in for Realm's API (io.realm.Sort), written for this app because Realm cannot run
// off-device.
package io.realm;

/** The order RealmQuery.sort puts results in. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
