// Stand-in for Realm's API (io.realm.RealmConfiguration), written for this app because Realm cannot
// run off-device.
package io.realm;

import java.io.File;

/**
 * Where a Realm file lives (the app's files directory, as given to Realm.init). The schema version
 * and migration are kept as given; the stand-in runs no migrations.
 */
public class RealmConfiguration {
    final File file;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        this.file = new File(Realm.applicationContext.getFilesDir(), builder.fileName);
        this.schemaVersion = builder.schemaVersion;
        this.migration = builder.migration;
    }

    public static class Builder {
        private String fileName = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
