/*
 * Maps each field of a draft record onto a column of a database row. Each getter checks that the
 * realm is still valid, then reads the row at the column key held in columnInfo, and each setter
 * writes to that key. Nothing works until realm$injectObjectContext copies the realm, row, column
 * info and construction flags from the current thread's object context. Those values go into
 * proxyState and columnInfo, which all accessors share. createExpectedObjectSchemaInfo describes
 * the nineteen columns the class expects, and DraftColumnInfo resolves their keys from a live
 * schema.
 */
package app.realm.proxy;

import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;

import io.realm.ProxyState;
import io.realm.RealmObject;

import io.realm.RealmFieldType;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;

import java.util.Date;

public class DraftRealmProxy extends RLMUserMusicPostWorkDraft
        implements io.realm.internal.RealmObjectProxy, DraftRealmFields {
    /**
     * Built once, when the class is initialised, by createExpectedObjectSchemaInfo. It lists the
     * nineteen columns in the same order as the accessors below.
     */
    public static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();
    /**
     * Column keys for this row's table, set from the thread's object context in
     * realm$injectObjectContext. Every getter and setter indexes the row with one of its fields.
     */
    public DraftColumnInfo columnInfo;
    /**
     * Holds the realm, row and construction flags. It stays null until realm$injectObjectContext
     * runs, and every accessor dereferences it, so no getter or setter can be called before
     * injection.
     */
    public ProxyState<RLMUserMusicPostWorkDraft> proxyState;

    public DraftRealmProxy() {
        // Leave the construction phase.
        proxyState.underConstruction = false;
    }

    /**
     * Collects one property entry per column into a builder. It then hands the builder's native
     * property pointer arrays to a new OsObjectSchemaInfo and marks the builder as consumed.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // Arguments are the table name, 19 persisted properties and 0 computed ones. The 19
        // matches the entries added below and the size DraftColumnInfo passes to its superclass.
        final OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("RLMUserMusicPostWorkDraft", 19, 0);
        // Each entry gives a column name, a column type and three flags. id is the only entry with
        // the first two flags set, and it is the field whose setter treats it as the primary key.
        // The last flag is set only for the float and boolean columns, the ones backed by Java
        // primitives.
        builder.a("id", RealmFieldType.STRING, true, true, false);
        builder.a("songName", RealmFieldType.STRING, false, false, false);
        builder.a("authorName", RealmFieldType.STRING, false, false, false);
        builder.a("originalSingerName", RealmFieldType.STRING, false, false, false);
        builder.a("inviterName", RealmFieldType.STRING, false, false, false);
        builder.a("baseMusicClipObjectId", RealmFieldType.STRING, false, false, false);
        builder.a("inviteObjectId", RealmFieldType.STRING, false, false, false);
        builder.a("lyricWorkObjectId", RealmFieldType.STRING, false, false, false);
        builder.a("refPostId", RealmFieldType.STRING, false, false, false);
        builder.a("followSingPostObjectId", RealmFieldType.STRING, false, false, false);
        // draftedAt is a DATE column, and its construction-phase setter writes it as a millisecond
        // timestamp.
        builder.a("draftedAt", RealmFieldType.DATE, false, false, false);
        builder.a("postRefPitch", RealmFieldType.FLOAT, false, false, true);
        builder.a("bounceAudio", RealmFieldType.BINARY, false, false, false);
        builder.a("vocalAudio", RealmFieldType.BINARY, false, false, false);
        builder.a("duration", RealmFieldType.FLOAT, false, false, true);
        builder.a("songCoverImageData", RealmFieldType.BINARY, false, false, false);
        builder.a("uploaded", RealmFieldType.BOOLEAN, false, false, true);
        builder.a("isInCloud", RealmFieldType.BOOLEAN, false, false, true);
        builder.a("isMannualEdited", RealmFieldType.BOOLEAN, false, false, true);
        // Build the schema; a builder may only be built once.
        if (builder.persistedPropertyPtrCurPos == -1 || builder.computedPropertyPtrCurPos == -1) {
            throw new IllegalStateException("'OsObjectSchemaInfo.build()' has been called before on this object.");
        }
        OsObjectSchemaInfo info = new OsObjectSchemaInfo("RLMUserMusicPostWorkDraft", null);
        // Passes the collected persisted and computed property pointers to the native schema
        // object behind info.nativePtr.
        OsObjectSchemaInfo.nativeAddProperties(info.nativePtr, builder.persistedPropertyPtrArray, builder.computedPropertyPtrArray);
        // Setting both cursors to -1 is what the check above looks for, so a second build from
        // this builder would throw IllegalStateException.
        builder.persistedPropertyPtrCurPos = -1;
        builder.computedPropertyPtrCurPos = -1;
        // The returned info carries the native schema description. The builder's pointer arrays
        // are not used again.
        return info;
    }

    // Returns the proxy state.
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    // Takes column info, realm and row from the current thread's object context.
    @Override
    public void realm$injectObjectContext() {
        // Injection happens once. A proxy that already has state keeps its original realm, row and
        // column info on later calls.
        if (this.proxyState != null) {
            return;
        }

        // The context must be set on this thread before realm$injectObjectContext() runs; all four
        // state fields and columnInfo are taken from it in one step.
        final io.realm.BaseRealm.RealmObjectContext context = (io.realm.BaseRealm.RealmObjectContext) io.realm.BaseRealm.objectContext.get();
        // The context's column info must be a DraftColumnInfo. Any other ColumnInfo subtype makes
        // this cast throw ClassCastException.
        this.columnInfo = (DraftColumnInfo) context.columnInfo;
        // A new ProxyState wraps this proxy, and the fields below all come from the same context
        // object, so together they describe one row of one realm.
        this.proxyState = new ProxyState<RLMUserMusicPostWorkDraft>(this);
        proxyState.realm = context.realm;
        proxyState.row = context.row;
        // acceptDefaultValue decides whether setters called during construction write to the table
        // or drop the value. excludeFields is carried over unchanged.
        proxyState.acceptDefaultValue = context.acceptDefaultValue;
        proxyState.excludeFields = context.excludeFields;
    }

    @Override
    public String realmGet$id() {
        // Each getter checks the realm first, so a realm that fails checkIfValid stops the read
        // before the row is touched.
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.idIndex);
    }

    /**
     * The setter is a no-op only while proxyState.underConstruction is true. In every other case it
     * throws, so id can only be set while the object is being created.
     */
    @Override
    public void realmSet$id(String value) {
        if (proxyState.underConstruction) {
            return;
        }

        // The realm check runs before the throw. On a realm that fails checkIfValid, that check's
        // exception reaches the caller instead of the RealmException.
        proxyState.realm.checkIfValid();
        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    @Override
    public String realmGet$songName() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.songNameIndex);
    }

    /**
     * The same two paths are used by every nullable setter below. While
     * proxyState.underConstruction is true, the write is dropped unless
     * proxyState.acceptDefaultValue is set; if it is set, the value goes straight to the table at
     * this row. Otherwise the write goes through the row object, and null takes its own branch.
     */
    @Override
    public void realmSet$songName(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            // In the construction path the write goes to the row's table, addressed by column key
            // and the row's object key. It carries the trailing true that every construction-phase
            // table write in this class passes.
            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.songNameIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.songNameIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            // After construction, null is written with setNull rather than passed to setString.
            proxyState.row.setNull(columnInfo.songNameIndex);
        } else {
            proxyState.row.setString(columnInfo.songNameIndex, value);
        }
    }

    @Override
    public String realmGet$authorName() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.authorNameIndex);
    }

    /**
     * authorName through followSingPostObjectId repeat the realmSet$songName body. Each differs
     * only in the columnInfo key it uses.
     */
    @Override
    public void realmSet$authorName(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.authorNameIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.authorNameIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.authorNameIndex);
        } else {
            proxyState.row.setString(columnInfo.authorNameIndex, value);
        }
    }

    @Override
    public String realmGet$originalSingerName() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.originalSingerNameIndex);
    }

    @Override
    public void realmSet$originalSingerName(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.originalSingerNameIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.originalSingerNameIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.originalSingerNameIndex);
        } else {
            proxyState.row.setString(columnInfo.originalSingerNameIndex, value);
        }
    }

    @Override
    public String realmGet$inviterName() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.inviterNameIndex);
    }

    @Override
    public void realmSet$inviterName(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.inviterNameIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.inviterNameIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.inviterNameIndex);
        } else {
            proxyState.row.setString(columnInfo.inviterNameIndex, value);
        }
    }

    @Override
    public String realmGet$baseMusicClipObjectId() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.baseMusicClipObjectIdIndex);
    }

    @Override
    public void realmSet$baseMusicClipObjectId(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.baseMusicClipObjectIdIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.baseMusicClipObjectIdIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.baseMusicClipObjectIdIndex);
        } else {
            proxyState.row.setString(columnInfo.baseMusicClipObjectIdIndex, value);
        }
    }

    @Override
    public String realmGet$inviteObjectId() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.inviteObjectIdIndex);
    }

    @Override
    public void realmSet$inviteObjectId(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.inviteObjectIdIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.inviteObjectIdIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.inviteObjectIdIndex);
        } else {
            proxyState.row.setString(columnInfo.inviteObjectIdIndex, value);
        }
    }

    @Override
    public String realmGet$lyricWorkObjectId() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.lyricWorkObjectIdIndex);
    }

    @Override
    public void realmSet$lyricWorkObjectId(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.lyricWorkObjectIdIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.lyricWorkObjectIdIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.lyricWorkObjectIdIndex);
        } else {
            proxyState.row.setString(columnInfo.lyricWorkObjectIdIndex, value);
        }
    }

    @Override
    public String realmGet$refPostId() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.refPostIdIndex);
    }

    @Override
    public void realmSet$refPostId(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.refPostIdIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.refPostIdIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.refPostIdIndex);
        } else {
            proxyState.row.setString(columnInfo.refPostIdIndex, value);
        }
    }

    @Override
    public String realmGet$followSingPostObjectId() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getString(columnInfo.followSingPostObjectIdIndex);
    }

    /**
     * This is the last of the ten string setters. A new string field needs the same two-branch
     * body with its own key from columnInfo.
     */
    @Override
    public void realmSet$followSingPostObjectId(String value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.followSingPostObjectIdIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.followSingPostObjectIdIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.followSingPostObjectIdIndex);
        } else {
            proxyState.row.setString(columnInfo.followSingPostObjectIdIndex, value);
        }
    }

    /**
     * When proxyState.row.isNull reports true for the column, this returns null and the timestamp
     * read is skipped.
     */
    @Override
    public Date realmGet$draftedAt() {
        proxyState.realm.checkIfValid();
        if (proxyState.row.isNull(columnInfo.draftedAtIndex)) {
            return null;
        }
        return proxyState.row.getDate(columnInfo.draftedAtIndex);
    }

    @Override
    public void realmSet$draftedAt(Date value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            // A null date clears the column with the same table call the string setters use. Only
            // a non-null date takes the native timestamp path.
            if (value == null) {
                row.getTable().setNull(columnInfo.draftedAtIndex, row.getObjectKey(), true);
            } else {
                final Table table = row.getTable();
                // row.getObjectKey() supplies the row locator for the native call.
                final long rowIndex = row.getObjectKey();
                // The static native setter is called directly on the table's native pointer, so
                // the immutability check is made here first.
                table.checkImmutable();
                // The date is passed as value.getTime(), milliseconds since the epoch. For
                // example, a Date 1.5 seconds after the epoch is stored as 1500.
                Table.nativeSetTimestamp(table.nativeTableRefPtr, columnInfo.draftedAtIndex, rowIndex, value.getTime(), true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.draftedAtIndex);
        } else {
            // Outside construction the Date goes through the row's own setDate, with no manual
            // conversion.
            proxyState.row.setDate(columnInfo.draftedAtIndex, value);
        }
    }

    @Override
    public float realmGet$postRefPitch() {
        proxyState.realm.checkIfValid();
        // postRefPitch is a primitive float, so unlike realmGet$draftedAt there is no isNull check
        // before the read.
        return proxyState.row.getFloat(columnInfo.postRefPitchIndex);
    }

    @Override
    public void realmSet$postRefPitch(float value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            final Table table = row.getTable();
            final long rowIndex = row.getObjectKey();
            // table.checkImmutable() runs before the native call here, just as in the draftedAt and
            // duration setters.
            table.checkImmutable();
            // With no null case, a float needs a single native write. The value goes unchanged to
            // this row's column, with the same trailing true as the other construction-phase
            // writes.
            Table.nativeSetFloat(table.nativeTableRefPtr, columnInfo.postRefPitchIndex, rowIndex, value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setFloat(columnInfo.postRefPitchIndex, value);
    }

    @Override
    public byte[] realmGet$bounceAudio() {
        proxyState.realm.checkIfValid();
        // Binary columns are read back as a byte array. There is no separate isNull test here,
        // unlike realmGet$draftedAt.
        return proxyState.row.getBinaryByteArray(columnInfo.bounceAudioIndex);
    }

    @Override
    public void realmSet$bounceAudio(byte[] value) {
        // Byte arrays follow the same null and non-null split as the string setters, using the
        // binary variants of the table and row calls.
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.bounceAudioIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setBinaryByteArray(columnInfo.bounceAudioIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.bounceAudioIndex);
        } else {
            proxyState.row.setBinaryByteArray(columnInfo.bounceAudioIndex, value);
        }
    }

    @Override
    public byte[] realmGet$vocalAudio() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getBinaryByteArray(columnInfo.vocalAudioIndex);
    }

    @Override
    public void realmSet$vocalAudio(byte[] value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.vocalAudioIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setBinaryByteArray(columnInfo.vocalAudioIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.vocalAudioIndex);
        } else {
            proxyState.row.setBinaryByteArray(columnInfo.vocalAudioIndex, value);
        }
    }

    @Override
    public float realmGet$duration() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getFloat(columnInfo.durationIndex);
    }

    /**
     * Same shape as realmSet$postRefPitch: no null case, an explicit immutability check, then a
     * direct native float write.
     */
    @Override
    public void realmSet$duration(float value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            final Table table = row.getTable();
            final long rowIndex = row.getObjectKey();
            table.checkImmutable();
            Table.nativeSetFloat(table.nativeTableRefPtr, columnInfo.durationIndex, rowIndex, value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setFloat(columnInfo.durationIndex, value);
    }

    @Override
    public byte[] realmGet$songCoverImageData() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getBinaryByteArray(columnInfo.songCoverImageDataIndex);
    }

    @Override
    public void realmSet$songCoverImageData(byte[] value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            if (value == null) {
                row.getTable().setNull(columnInfo.songCoverImageDataIndex, row.getObjectKey(), true);
            } else {
                row.getTable().setBinaryByteArray(columnInfo.songCoverImageDataIndex, row.getObjectKey(), value, true);
            }
            return;
        }

        proxyState.realm.checkIfValid();
        if (value == null) {
            proxyState.row.setNull(columnInfo.songCoverImageDataIndex);
        } else {
            proxyState.row.setBinaryByteArray(columnInfo.songCoverImageDataIndex, value);
        }
    }

    @Override
    public boolean realmGet$uploaded() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getBoolean(columnInfo.uploadedIndex);
    }

    @Override
    public void realmSet$uploaded(boolean value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            // A boolean has no null case, so the construction-phase write needs only the table's
            // setBoolean with this row's object key.
            row.getTable().setBoolean(columnInfo.uploadedIndex, row.getObjectKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setBoolean(columnInfo.uploadedIndex, value);
    }

    @Override
    public boolean realmGet$isInCloud() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getBoolean(columnInfo.isInCloudIndex);
    }

    @Override
    public void realmSet$isInCloud(boolean value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            row.getTable().setBoolean(columnInfo.isInCloudIndex, row.getObjectKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setBoolean(columnInfo.isInCloudIndex, value);
    }

    @Override
    public boolean realmGet$isMannualEdited() {
        proxyState.realm.checkIfValid();
        return proxyState.row.getBoolean(columnInfo.isMannualEditedIndex);
    }

    @Override
    public void realmSet$isMannualEdited(boolean value) {
        if (proxyState.underConstruction) {
            if (!proxyState.acceptDefaultValue) {
                return;
            }

            final io.realm.internal.Row row = proxyState.row;
            // As with the other two boolean setters, a construction-phase value is written only if
            // acceptDefaultValue allows it.
            row.getTable().setBoolean(columnInfo.isMannualEditedIndex, row.getObjectKey(), value, true);
            return;
        }

        proxyState.realm.checkIfValid();
        proxyState.row.setBoolean(columnInfo.isMannualEditedIndex, value);
    }

    /**
     * Builds a bracketed list of {name:value} pairs in schema order, for example
     * RLMUserMusicPostWorkDraft = proxy[{id:abc},{songName:null},...]. Each value comes from its
     * getter, so every read re-runs the realm check.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // This check comes first, so none of the getters below run on an object that
        // RealmObject.isValid rejects.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RLMUserMusicPostWorkDraft = proxy[");
        stringBuilder.append("{");
        stringBuilder.append("id");
        stringBuilder.append(":");
        // A non-null object field is read twice, once for the null test and once for the append. A
        // null field is shown as the text null.
        stringBuilder.append(realmGet$id() != null ? realmGet$id() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("songName");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$songName() != null ? realmGet$songName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("authorName");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$authorName() != null ? realmGet$authorName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("originalSingerName");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$originalSingerName() != null ? realmGet$originalSingerName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("inviterName");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$inviterName() != null ? realmGet$inviterName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("baseMusicClipObjectId");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$baseMusicClipObjectId() != null ? realmGet$baseMusicClipObjectId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("inviteObjectId");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$inviteObjectId() != null ? realmGet$inviteObjectId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("lyricWorkObjectId");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$lyricWorkObjectId() != null ? realmGet$lyricWorkObjectId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("refPostId");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$refPostId() != null ? realmGet$refPostId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("followSingPostObjectId");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$followSingPostObjectId() != null ? realmGet$followSingPostObjectId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("draftedAt");
        stringBuilder.append(":");
        // A non-null Date is appended through its own toString.
        stringBuilder.append(realmGet$draftedAt() != null ? realmGet$draftedAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("postRefPitch");
        stringBuilder.append(":");
        // Primitive floats need no null test. A stored value of 0 is appended as 0.0.
        stringBuilder.append(realmGet$postRefPitch());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("bounceAudio");
        stringBuilder.append(":");
        // A byte array goes through StringBuilder.append(Object), which prints the array's type
        // and identity hash rather than its bytes. The ArrayToString suppression on this method
        // covers the three binary fields.
        stringBuilder.append(realmGet$bounceAudio() != null ? realmGet$bounceAudio() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("vocalAudio");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$vocalAudio() != null ? realmGet$vocalAudio() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("duration");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$duration());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("songCoverImageData");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$songCoverImageData() != null ? realmGet$songCoverImageData() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("uploaded");
        stringBuilder.append(":");
        // Booleans append as true or false.
        stringBuilder.append(realmGet$uploaded());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("isInCloud");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$isInCloud());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("isMannualEdited");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$isMannualEdited());
        stringBuilder.append("}");
        // A comma is appended only between entries, so the list closes right after the last pair.
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Holds one column key per field, looked up by name in a live schema, plus maxColumnIndex.
     * Proxies read these keys on every access.
     */
    public static final class DraftColumnInfo extends io.realm.internal.ColumnInfo {
        public long idIndex;
        public long songNameIndex;
        public long authorNameIndex;
        public long originalSingerNameIndex;
        public long inviterNameIndex;
        public long baseMusicClipObjectIdIndex;
        public long inviteObjectIdIndex;
        public long lyricWorkObjectIdIndex;
        public long refPostIdIndex;
        public long followSingPostObjectIdIndex;
        public long draftedAtIndex;
        public long postRefPitchIndex;
        public long bounceAudioIndex;
        public long vocalAudioIndex;
        public long durationIndex;
        public long songCoverImageDataIndex;
        public long uploadedIndex;
        public long isInCloudIndex;
        public long isMannualEditedIndex;
        /**
         * Read from the native schema in the constructor and copied along with the keys in copy.
         */
        public long maxColumnIndex;

        public DraftColumnInfo(OsSchemaInfo schemaInfo) {
            // 19 is the number of columns registered below.
            super(19);
            // Looks up this class's object schema by its table name in the given schema. Every
            // column key below is resolved from that schema.
            OsObjectSchemaInfo objectSchemaInfo = new OsObjectSchemaInfo(
                    OsSchemaInfo.nativeGetObjectSchemaInfo(schemaInfo.nativePtr, "RLMUserMusicPostWorkDraft"));
            // Each call passes the same name in both name positions.
            this.idIndex = addColumnDetails("id", "id", objectSchemaInfo);
            this.songNameIndex = addColumnDetails("songName", "songName", objectSchemaInfo);
            this.authorNameIndex = addColumnDetails("authorName", "authorName", objectSchemaInfo);
            this.originalSingerNameIndex = addColumnDetails("originalSingerName", "originalSingerName", objectSchemaInfo);
            this.inviterNameIndex = addColumnDetails("inviterName", "inviterName", objectSchemaInfo);
            this.baseMusicClipObjectIdIndex = addColumnDetails("baseMusicClipObjectId", "baseMusicClipObjectId", objectSchemaInfo);
            this.inviteObjectIdIndex = addColumnDetails("inviteObjectId", "inviteObjectId", objectSchemaInfo);
            this.lyricWorkObjectIdIndex = addColumnDetails("lyricWorkObjectId", "lyricWorkObjectId", objectSchemaInfo);
            this.refPostIdIndex = addColumnDetails("refPostId", "refPostId", objectSchemaInfo);
            this.followSingPostObjectIdIndex = addColumnDetails("followSingPostObjectId", "followSingPostObjectId", objectSchemaInfo);
            this.draftedAtIndex = addColumnDetails("draftedAt", "draftedAt", objectSchemaInfo);
            this.postRefPitchIndex = addColumnDetails("postRefPitch", "postRefPitch", objectSchemaInfo);
            this.bounceAudioIndex = addColumnDetails("bounceAudio", "bounceAudio", objectSchemaInfo);
            this.vocalAudioIndex = addColumnDetails("vocalAudio", "vocalAudio", objectSchemaInfo);
            this.durationIndex = addColumnDetails("duration", "duration", objectSchemaInfo);
            this.songCoverImageDataIndex = addColumnDetails("songCoverImageData", "songCoverImageData", objectSchemaInfo);
            this.uploadedIndex = addColumnDetails("uploaded", "uploaded", objectSchemaInfo);
            this.isInCloudIndex = addColumnDetails("isInCloud", "isInCloud", objectSchemaInfo);
            this.isMannualEditedIndex = addColumnDetails("isMannualEdited", "isMannualEdited", objectSchemaInfo);
            // Read from the native schema after all nineteen columns are registered.
            this.maxColumnIndex = OsObjectSchemaInfo.nativeGetMaxColumnIndex(objectSchemaInfo.nativePtr);
        }

        // Copies all column indices from one column info to another.
        @Override
        public final void copy(io.realm.internal.ColumnInfo rawSrc, io.realm.internal.ColumnInfo rawDst) {
            // Both arguments must be DraftColumnInfo instances, otherwise these casts throw
            // ClassCastException. Every key, including maxColumnIndex, is copied, so dst resolves
            // the same columns as src.
            final DraftColumnInfo src = (DraftColumnInfo) rawSrc;
            final DraftColumnInfo dst = (DraftColumnInfo) rawDst;
            dst.idIndex = src.idIndex;
            dst.songNameIndex = src.songNameIndex;
            dst.authorNameIndex = src.authorNameIndex;
            dst.originalSingerNameIndex = src.originalSingerNameIndex;
            dst.inviterNameIndex = src.inviterNameIndex;
            dst.baseMusicClipObjectIdIndex = src.baseMusicClipObjectIdIndex;
            dst.inviteObjectIdIndex = src.inviteObjectIdIndex;
            dst.lyricWorkObjectIdIndex = src.lyricWorkObjectIdIndex;
            dst.refPostIdIndex = src.refPostIdIndex;
            dst.followSingPostObjectIdIndex = src.followSingPostObjectIdIndex;
            dst.draftedAtIndex = src.draftedAtIndex;
            dst.postRefPitchIndex = src.postRefPitchIndex;
            dst.bounceAudioIndex = src.bounceAudioIndex;
            dst.vocalAudioIndex = src.vocalAudioIndex;
            dst.durationIndex = src.durationIndex;
            dst.songCoverImageDataIndex = src.songCoverImageDataIndex;
            dst.uploadedIndex = src.uploadedIndex;
            dst.isInCloudIndex = src.isInCloudIndex;
            dst.isMannualEditedIndex = src.isMannualEditedIndex;
            dst.maxColumnIndex = src.maxColumnIndex;
        }
    }
}
