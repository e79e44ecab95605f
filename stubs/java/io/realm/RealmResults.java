// Stand-in for Realm's API (io.realm.RealmResults), written for this app because Realm cannot run
// off-device.
package io.realm;

import java.util.ArrayList;

/**
 * The managed objects a query found. Unlike Realm's live results this is a snapshot taken when
 * findAll ran; the objects in it are still the managed ones.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults() {
    }
}
