/*
 * A Realm instance with a MutableRealmSchema that is created only after the base realm is set up.
 * The RealmCache constructor holds the global cache list lock, then the per-path cache lock, while
 * it checks the reference count and schema version. The OsSharedRealm constructor wraps an
 * existing shared realm with no such step.
 */
package app.realm.proxy;

import io.realm.BaseRealm;
import io.realm.MutableRealmSchema;
import io.realm.RealmCache;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;

import io.realm.internal.OsObjectStore;
import io.realm.internal.OsSharedRealm;

public class RealmImpl extends BaseRealm {

    public final RealmSchema realmSchema;

    public RealmImpl(RealmCache realmCache) {
        super(realmCache, null);
        RealmConfiguration configuration = realmCache.configuration;
        // Writes the unversioned schema version (-1) when no other instance holds this realm and it is writable.
        class SchemaInitializer {
            void initSchema(int refCount) {
                if (refCount > 0) {
                    return;
                }

                if (realmCache.configuration.readOnly) {
                    return;
                }

                long schemaVersion = OsObjectStore.nativeGetSchemaVersion(sharedRealm.getNativePtr());
                if (schemaVersion != -1L) {
                    return;
                }

                sharedRealm.beginTransaction();
                // The version is re-read inside the transaction, since it may change between the
                // first read and beginTransaction.
                schemaVersion = OsObjectStore.nativeGetSchemaVersion(sharedRealm.getNativePtr());
                if (schemaVersion == -1L) {
                    OsObjectStore.nativeSetSchemaVersion(sharedRealm.getNativePtr(), -1L);
                }
                sharedRealm.commitTransaction();
            }
        }
        SchemaInitializer callback = new SchemaInitializer();
        // Locks are taken cachesList first, then the per-path cache. When no cache exists for this
        // path, that counts as a reference count of zero.
        synchronized (RealmCache.cachesList) {
            RealmCache cache = RealmCache.getCache(configuration.canonicalPath, false);
            if (cache == null) {
                callback.initSchema(0);
            } else {
                synchronized (cache) {
                    callback.initSchema(cache.getTotalGlobalRefCount());
                }
            }
        }
        realmSchema = new MutableRealmSchema(this);
    }

    @Override
    public RealmSchema getSchema() {
        return realmSchema;
    }

    public RealmImpl(OsSharedRealm sharedRealm) {
        super(sharedRealm);
        this.realmSchema = new MutableRealmSchema(this);
    }

}
