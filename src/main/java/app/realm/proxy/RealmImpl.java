package app.realm.proxy;

import app.realm.proxy.a;
import app.realm.proxy.h_2;
import app.realm.proxy.p;
import app.realm.proxy.r;
import app.realm.proxy.z;

import io.realm.internal.OsObjectStore;
import io.realm.internal.OsSharedRealm;

public class RealmImpl extends a {

    public final z realmSchema;

    /**
     * Opens through the cache. It writes the unversioned schema version before the schema object
     * is built.
     */
    public RealmImpl(p realmCache) {
        super(realmCache, null);
        r configuration = realmCache.c;
        // Writes the unversioned schema version (-1) when no other instance holds this realm and it is writable.
        class SchemaInitializer {
            void initSchema(int refCount) {
                if (refCount > 0) {
                    return;
                }

                if (realmCache.c.m) {
                    return;
                }

                // If a version is already set, this returns without opening a transaction.
                long schemaVersion = OsObjectStore.nativeGetSchemaVersion(f_4.getNativePtr());
                if (schemaVersion != -1L) {
                    return;
                }

                f_4.beginTransaction();
                // This is read again inside the transaction, so a version written between the
                // first read and beginTransaction is kept and not overwritten.
                schemaVersion = OsObjectStore.nativeGetSchemaVersion(f_4.getNativePtr());
                if (schemaVersion == -1L) {
                    OsObjectStore.nativeSetSchemaVersion(f_4.getNativePtr(), -1L);
                }
                f_4.commitTransaction();
            }
        }
        SchemaInitializer callback = new SchemaInitializer();
        // The lock is held across both the cache lookup and the count read, so the count cannot
        // change before initSchema acts on it. A missing cache counts as zero holders.
        synchronized (p.e) {
            p cache = p.c(configuration.c, false);
            if (cache == null) {
                callback.initSchema(0);
            } else {
                synchronized (cache) {
                    callback.initSchema(cache.d());
                }
            }
        }
        realmSchema = new h_2(this);
    }

    @Override
    public z M() {
        return realmSchema;
    }

    /**
     * This path never runs the schema version step; only the realmSchema is built.
     */
    public RealmImpl(OsSharedRealm sharedRealm) {
        super(sharedRealm);
        this.realmSchema = new h_2(this);
    }

}
