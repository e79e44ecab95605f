package app.realm.proxy;

import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;

import app.realm.proxy.m_2;
import app.realm.proxy.v;

import io.realm.RealmFieldType;
import io.realm.exceptions.RealmException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Table;

import java.util.Date;

/**
 * Proxy for a stored RLMUserMusicPostWorkDraft row. Every field is read and written through
 * proxyState and the column indices in columnInfo, not through the inherited Java fields.
 */
public class DraftRealmProxy extends RLMUserMusicPostWorkDraft
        implements h.c.f0.m_2, DraftRealmFields {
    public static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();
    public DraftColumnInfo columnInfo;
    public m_2<RLMUserMusicPostWorkDraft> proxyState;

    public DraftRealmProxy() {
        // Leave the construction phase.
        proxyState.b = false;
    }

    /**
     * Builds the schema this class expects for the 19 draft properties. The names and types here
     * must match the lookups in DraftColumnInfo, or those lookups find no column.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The 19 is the number of builder.a calls below; adding or removing a property means
        // changing it here and in the DraftColumnInfo super call.
        final OsObjectSchemaInfo.b builder = new OsObjectSchemaInfo.b("RLMUserMusicPostWorkDraft", 19, 0);
        // The three flags make id the primary key and indexed. Only the float and boolean columns
        // further down set the last flag, matching Java primitives, which cannot hold null.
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
        if (builder.b == -1 || builder.d == -1) {
            throw new IllegalStateException("'OsObjectSchemaInfo.build()' has been called before on this object.");
        }
        // The name must match the one given to the builder and the one DraftColumnInfo looks up.
        OsObjectSchemaInfo info = new OsObjectSchemaInfo("RLMUserMusicPostWorkDraft", null);
        OsObjectSchemaInfo.nativeAddProperties(info.c, builder.a, builder.c);
        // Setting both fields to -1 makes any second build of this builder fail the check above.
        builder.b = -1;
        builder.d = -1;
        return info;
    }

    // Returns the proxy state.
    @Override
    public m_2<?> a() {
        return proxyState;
    }

    // Takes column info, realm and row from the current thread's object context.
    @Override
    public void b() {
        // Later calls return here, so a second call never replaces the row and realm this proxy is
        // already bound to.
        if (this.proxyState != null) {
            return;
        }

        // The context must be set on this thread before b() runs; all four state fields and
        // columnInfo are taken from it in one step.
        final h.c.a.c_2 context = (h.c.a.c_2) h.c.a.j.get();
        this.columnInfo = (DraftColumnInfo) context.c;
        this.proxyState = new m_2<RLMUserMusicPostWorkDraft>(this);
        proxyState.e = context.a;
        proxyState.c = context.b;
        proxyState.f = context.d;
        proxyState.g = context.e;
    }

    @Override
    public String realmGet$id() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.idIndex);
    }

    /**
     * The setter is a no-op only while proxyState.b is true. In every other case it throws, so id
     * can only be set while the object is being created.
     */
    @Override
    public void realmSet$id(String value) {
        if (proxyState.b) {
            return;
        }

        proxyState.e.e();
        throw new RealmException("Primary key field 'id' cannot be changed after object was created.");
    }

    @Override
    public String realmGet$songName() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.songNameIndex);
    }

    /**
     * The same two paths are used by every nullable setter below. While proxyState.b is true, the
     * write is dropped unless proxyState.f is set; if it is set, the value goes straight to the
     * table at this row. Otherwise the write goes through the row object, and null takes its own
     * branch.
     */
    @Override
    public void realmSet$songName(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            // Null and non-null need different table calls, so a null song name clears the column
            // instead of storing text.
            if (value == null) {
                row.j().k(columnInfo.songNameIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.songNameIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.songNameIndex);
        } else {
            proxyState.c.f(columnInfo.songNameIndex, value);
        }
    }

    @Override
    public String realmGet$authorName() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.authorNameIndex);
    }

    @Override
    public void realmSet$authorName(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.authorNameIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.authorNameIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.authorNameIndex);
        } else {
            proxyState.c.f(columnInfo.authorNameIndex, value);
        }
    }

    @Override
    public String realmGet$originalSingerName() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.originalSingerNameIndex);
    }

    @Override
    public void realmSet$originalSingerName(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.originalSingerNameIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.originalSingerNameIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.originalSingerNameIndex);
        } else {
            proxyState.c.f(columnInfo.originalSingerNameIndex, value);
        }
    }

    @Override
    public String realmGet$inviterName() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.inviterNameIndex);
    }

    @Override
    public void realmSet$inviterName(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.inviterNameIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.inviterNameIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.inviterNameIndex);
        } else {
            proxyState.c.f(columnInfo.inviterNameIndex, value);
        }
    }

    @Override
    public String realmGet$baseMusicClipObjectId() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.baseMusicClipObjectIdIndex);
    }

    @Override
    public void realmSet$baseMusicClipObjectId(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.baseMusicClipObjectIdIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.baseMusicClipObjectIdIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.baseMusicClipObjectIdIndex);
        } else {
            proxyState.c.f(columnInfo.baseMusicClipObjectIdIndex, value);
        }
    }

    @Override
    public String realmGet$inviteObjectId() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.inviteObjectIdIndex);
    }

    @Override
    public void realmSet$inviteObjectId(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.inviteObjectIdIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.inviteObjectIdIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.inviteObjectIdIndex);
        } else {
            proxyState.c.f(columnInfo.inviteObjectIdIndex, value);
        }
    }

    @Override
    public String realmGet$lyricWorkObjectId() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.lyricWorkObjectIdIndex);
    }

    @Override
    public void realmSet$lyricWorkObjectId(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.lyricWorkObjectIdIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.lyricWorkObjectIdIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.lyricWorkObjectIdIndex);
        } else {
            proxyState.c.f(columnInfo.lyricWorkObjectIdIndex, value);
        }
    }

    @Override
    public String realmGet$refPostId() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.refPostIdIndex);
    }

    @Override
    public void realmSet$refPostId(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.refPostIdIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.refPostIdIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.refPostIdIndex);
        } else {
            proxyState.c.f(columnInfo.refPostIdIndex, value);
        }
    }

    @Override
    public String realmGet$followSingPostObjectId() {
        proxyState.e.e();
        return proxyState.c.t(columnInfo.followSingPostObjectIdIndex);
    }

    @Override
    public void realmSet$followSingPostObjectId(String value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.followSingPostObjectIdIndex, row.p(), true);
            } else {
                row.j().l(columnInfo.followSingPostObjectIdIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.followSingPostObjectIdIndex);
        } else {
            proxyState.c.f(columnInfo.followSingPostObjectIdIndex, value);
        }
    }

    /**
     * When proxyState.c.z reports true for the column, this returns null and the timestamp read is
     * skipped.
     */
    @Override
    public Date realmGet$draftedAt() {
        proxyState.e.e();
        if (proxyState.c.z(columnInfo.draftedAtIndex)) {
            return null;
        }
        return proxyState.c.x(columnInfo.draftedAtIndex);
    }

    /**
     * The nullable column allows null, which is written as a cleared column rather than a time
     * value.
     */
    @Override
    public void realmSet$draftedAt(Date value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.draftedAtIndex, row.p(), true);
            } else {
                final Table table = row.j();
                final long rowIndex = row.p();
                table.a();
                // The Date is passed as epoch milliseconds, so new Date(1500L) writes 1500.
                // Anything finer than a millisecond is not kept.
                Table.nativeSetTimestamp(table.c, columnInfo.draftedAtIndex, rowIndex, value.getTime(), true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.draftedAtIndex);
        } else {
            proxyState.c.B(columnInfo.draftedAtIndex, value);
        }
    }

    @Override
    public float realmGet$postRefPitch() {
        proxyState.e.e();
        return proxyState.c.r(columnInfo.postRefPitchIndex);
    }

    /**
     * There is no null branch, because the column is required and a Java float cannot be null. The
     * same applies to duration and the three boolean setters.
     */
    @Override
    public void realmSet$postRefPitch(float value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            final Table table = row.j();
            final long rowIndex = row.p();
            // table.a() runs before the native call here, just as in the draftedAt and duration
            // setters.
            table.a();
            Table.nativeSetFloat(table.c, columnInfo.postRefPitchIndex, rowIndex, value, true);
            return;
        }

        proxyState.e.e();
        proxyState.c.h(columnInfo.postRefPitchIndex, value);
    }

    @Override
    public byte[] realmGet$bounceAudio() {
        proxyState.e.e();
        return proxyState.c.m(columnInfo.bounceAudioIndex);
    }

    /**
     * Both the audio columns and the cover image column are nullable BINARY. Passing null clears
     * the column, and any other array, including an empty one, is stored as given.
     */
    @Override
    public void realmSet$bounceAudio(byte[] value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.bounceAudioIndex, row.p(), true);
            } else {
                row.j().i(columnInfo.bounceAudioIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.bounceAudioIndex);
        } else {
            proxyState.c.E(columnInfo.bounceAudioIndex, value);
        }
    }

    @Override
    public byte[] realmGet$vocalAudio() {
        proxyState.e.e();
        return proxyState.c.m(columnInfo.vocalAudioIndex);
    }

    @Override
    public void realmSet$vocalAudio(byte[] value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.vocalAudioIndex, row.p(), true);
            } else {
                row.j().i(columnInfo.vocalAudioIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.vocalAudioIndex);
        } else {
            proxyState.c.E(columnInfo.vocalAudioIndex, value);
        }
    }

    @Override
    public float realmGet$duration() {
        proxyState.e.e();
        return proxyState.c.r(columnInfo.durationIndex);
    }

    @Override
    public void realmSet$duration(float value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            final Table table = row.j();
            final long rowIndex = row.p();
            table.a();
            Table.nativeSetFloat(table.c, columnInfo.durationIndex, rowIndex, value, true);
            return;
        }

        proxyState.e.e();
        proxyState.c.h(columnInfo.durationIndex, value);
    }

    @Override
    public byte[] realmGet$songCoverImageData() {
        proxyState.e.e();
        return proxyState.c.m(columnInfo.songCoverImageDataIndex);
    }

    @Override
    public void realmSet$songCoverImageData(byte[] value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            if (value == null) {
                row.j().k(columnInfo.songCoverImageDataIndex, row.p(), true);
            } else {
                row.j().i(columnInfo.songCoverImageDataIndex, row.p(), value, true);
            }
            return;
        }

        proxyState.e.e();
        if (value == null) {
            proxyState.c.l(columnInfo.songCoverImageDataIndex);
        } else {
            proxyState.c.E(columnInfo.songCoverImageDataIndex, value);
        }
    }

    /**
     * There is no null check in the boolean getters: the three boolean columns are required, so a
     * row always holds a value.
     */
    @Override
    public boolean realmGet$uploaded() {
        proxyState.e.e();
        return proxyState.c.q(columnInfo.uploadedIndex);
    }

    @Override
    public void realmSet$uploaded(boolean value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            row.j().j(columnInfo.uploadedIndex, row.p(), value, true);
            return;
        }

        proxyState.e.e();
        proxyState.c.n(columnInfo.uploadedIndex, value);
    }

    @Override
    public boolean realmGet$isInCloud() {
        proxyState.e.e();
        return proxyState.c.q(columnInfo.isInCloudIndex);
    }

    @Override
    public void realmSet$isInCloud(boolean value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            row.j().j(columnInfo.isInCloudIndex, row.p(), value, true);
            return;
        }

        proxyState.e.e();
        proxyState.c.n(columnInfo.isInCloudIndex, value);
    }

    @Override
    public boolean realmGet$isMannualEdited() {
        proxyState.e.e();
        return proxyState.c.q(columnInfo.isMannualEditedIndex);
    }

    @Override
    public void realmSet$isMannualEdited(boolean value) {
        if (proxyState.b) {
            if (!proxyState.f) {
                return;
            }

            final h.c.f0.o_2 row = proxyState.c;
            row.j().j(columnInfo.isMannualEditedIndex, row.p(), value, true);
            return;
        }

        proxyState.e.e();
        proxyState.c.n(columnInfo.isMannualEditedIndex, value);
    }

    /**
     * Output has the form RLMUserMusicPostWorkDraft =
     * proxy[{id:a1},{songName:null},...,{isMannualEdited:false}]. Fields are listed in schema
     * order.
     */
    @Override
    @SuppressWarnings("ArrayToString")
    public String toString() {
        // This check comes first, so none of the getters below run on an object that v.isValid
        // rejects.
        if (!v.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("RLMUserMusicPostWorkDraft = proxy[");
        stringBuilder.append("{");
        stringBuilder.append("id");
        stringBuilder.append(":");
        // Each nullable getter is called twice, once for the test and once for the value, so each
        // such field is read twice.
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
        stringBuilder.append(realmGet$draftedAt() != null ? realmGet$draftedAt() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("postRefPitch");
        stringBuilder.append(":");
        stringBuilder.append(realmGet$postRefPitch());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{");
        stringBuilder.append("bounceAudio");
        stringBuilder.append(":");
        // The ternary has type Object, so a byte array is appended through Object.toString. The
        // output is a type tag and hash code, not the bytes, and the same goes for vocalAudio and
        // songCoverImageData.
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
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Holds the column index of each draft property in the open realm, plus maxColumnIndex, all
     * resolved from the schema by property name.
     */
    public static final class DraftColumnInfo extends h.c.f0.c_2 {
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
        public long maxColumnIndex;

        public DraftColumnInfo(OsSchemaInfo schemaInfo) {
            // The 19 is the number of indexed properties below, the same count used by the schema
            // builder.
            super(19);
            OsObjectSchemaInfo objectSchemaInfo = new OsObjectSchemaInfo(
                    OsSchemaInfo.nativeGetObjectSchemaInfo(schemaInfo.c, "RLMUserMusicPostWorkDraft"));
            // Each lookup is by the property name given in createExpectedObjectSchemaInfo. A
            // renamed property must change in both places.
            this.idIndex = a("id", "id", objectSchemaInfo);
            this.songNameIndex = a("songName", "songName", objectSchemaInfo);
            this.authorNameIndex = a("authorName", "authorName", objectSchemaInfo);
            this.originalSingerNameIndex = a("originalSingerName", "originalSingerName", objectSchemaInfo);
            this.inviterNameIndex = a("inviterName", "inviterName", objectSchemaInfo);
            this.baseMusicClipObjectIdIndex = a("baseMusicClipObjectId", "baseMusicClipObjectId", objectSchemaInfo);
            this.inviteObjectIdIndex = a("inviteObjectId", "inviteObjectId", objectSchemaInfo);
            this.lyricWorkObjectIdIndex = a("lyricWorkObjectId", "lyricWorkObjectId", objectSchemaInfo);
            this.refPostIdIndex = a("refPostId", "refPostId", objectSchemaInfo);
            this.followSingPostObjectIdIndex = a("followSingPostObjectId", "followSingPostObjectId", objectSchemaInfo);
            this.draftedAtIndex = a("draftedAt", "draftedAt", objectSchemaInfo);
            this.postRefPitchIndex = a("postRefPitch", "postRefPitch", objectSchemaInfo);
            this.bounceAudioIndex = a("bounceAudio", "bounceAudio", objectSchemaInfo);
            this.vocalAudioIndex = a("vocalAudio", "vocalAudio", objectSchemaInfo);
            this.durationIndex = a("duration", "duration", objectSchemaInfo);
            this.songCoverImageDataIndex = a("songCoverImageData", "songCoverImageData", objectSchemaInfo);
            this.uploadedIndex = a("uploaded", "uploaded", objectSchemaInfo);
            this.isInCloudIndex = a("isInCloud", "isInCloud", objectSchemaInfo);
            this.isMannualEditedIndex = a("isMannualEdited", "isMannualEdited", objectSchemaInfo);
            // This is read last, after all 19 property lookups.
            this.maxColumnIndex = OsObjectSchemaInfo.nativeGetMaxColumnIndex(objectSchemaInfo.c);
        }

        // Copies all column indices from one column info to another.
        @Override
        public final void b(h.c.f0.c_2 rawSrc, h.c.f0.c_2 rawDst) {
            // Both arguments must be DraftColumnInfo, or the casts throw ClassCastException.
            final DraftColumnInfo src = (DraftColumnInfo) rawSrc;
            final DraftColumnInfo dst = (DraftColumnInfo) rawDst;
            // Every index field, maxColumnIndex included, is copied. A field added to this class
            // needs a line here too, or dst keeps a stale index.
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
