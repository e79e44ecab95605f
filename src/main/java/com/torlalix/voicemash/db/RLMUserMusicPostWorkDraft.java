/*
 * Realm model for a locally saved draft of a user's music post: reference object ids, song and
 * people names, the cover image and the vocal and bounce audio as raw bytes, a duration and status
 * flags. Each public getter and setter goes through the matching realmGet$ or realmSet$ method. In
 * this class those methods read and write the plain fields. A Realm proxy subclass can override
 * them to reach the stored row. Identity rests on the id primary key alone: equals and hashCode
 * look at nothing else.
 */
package com.torlalix.voicemash.db;

import io.realm.RealmObject;
import app.realm.proxy.DraftRealmFields;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.Objects;

/*
Model class for realm DB.
* */

public class RLMUserMusicPostWorkDraft extends RealmObject implements DraftRealmFields {
    /**
     * The primary key, so a Realm holds at most one stored draft for each id.
     */
    @PrimaryKey
    private String id;
    private String baseMusicClipObjectId;
    private String lyricWorkObjectId;
    private String songName;
    private String followSingPostObjectId;
    private String refPostId;
    private float postRefPitch;
    private String inviteObjectId;
    private boolean isMannualEdited;//Assume false
    private Date draftedAt;

    private String inviterName;
    private String authorName;
    private String originalSingerName;

    /**
     * Image and audio are kept as byte arrays inside the draft row itself, so loading a draft can
     * carry all of its media.
     */
    private byte[] songCoverImageData;

    private byte[] vocalAudio;
    private byte[] bounceAudio;

    private float duration;

    private boolean uploaded;//assume false

    private boolean isInCloud;//assume false

    /**
     * When Realm builds its proxy subclass, this check lets the proxy pick up its object context
     * at construction. For a plain new draft the check is false, and the object stays unmanaged
     * until it is copied into a Realm.
     */
    public RLMUserMusicPostWorkDraft() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly, so a proxy instance and a plain instance are never equal,
        // even when their ids match.
        if (o == null || getClass() != o.getClass()) return false;
        RLMUserMusicPostWorkDraft that = (RLMUserMusicPostWorkDraft) o;
        // The id on this side must be set: a null id here throws NullPointerException, while a
        // null id on the other side only gives false.
        return this.realmGet$id().equals(that.realmGet$id());
    }

    public String getAuthorName() {
        return realmGet$authorName();
    }

    public String getBaseMusicClipObjectId() {
        return realmGet$baseMusicClipObjectId();
    }

    public byte[] getBounceAudio() {
        return realmGet$bounceAudio();
    }

    public Date getDraftedAt() {
        return realmGet$draftedAt();
    }

    public float getDuration() {
        return realmGet$duration();
    }

    public String getFollowSingPostObjectId() {
        return realmGet$followSingPostObjectId();
    }

    public String getId() {
        return realmGet$id();
    }

    public String getInviteObjectId() {
        return realmGet$inviteObjectId();
    }

    public String getInviterName() {
        return realmGet$inviterName();
    }

    public String getLyricWorkObjectId() {
        return realmGet$lyricWorkObjectId();
    }

    public String getOriginalSingerName() {
        return realmGet$originalSingerName();
    }

    public float getPostRefPitch() {
        return realmGet$postRefPitch();
    }

    public String getRefPostId() {
        return realmGet$refPostId();
    }

    public byte[] getSongCoverImageData() {
        return realmGet$songCoverImageData();
    }

    public String getSongName() {
        return realmGet$songName();
    }

    public byte[] getVocalAudio() {
        return realmGet$vocalAudio();
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id; a null id hashes to 31, the value Objects.hash
        // gives for one null argument.
        return Objects.hash(realmGet$id());
    }

    /**
     * The boolean getters use an "is" prefix, but they read the fields isInCloud, isMannualEdited
     * and uploaded through their own realmGet$ names.
     */
    public boolean isInCloud() {
        return realmGet$isInCloud();
    }

    public boolean isMannualEdited() {
        return realmGet$isMannualEdited();
    }

    public boolean isUploaded() {
        return realmGet$uploaded();
    }

    public void setAuthorName(String authorName) {
        realmSet$authorName(authorName);
    }

    public void setBaseMusicClipObjectId(String baseMusicClipObjectId) {
        realmSet$baseMusicClipObjectId(baseMusicClipObjectId);
    }

    public void setBounceAudio(byte[] bounceAudio) {
        realmSet$bounceAudio(bounceAudio);
    }

    /**
     * Nothing in this class fills draftedAt automatically; it stays null until a caller sets it.
     */
    public void setDraftedAt(Date draftedAt) {
        realmSet$draftedAt(draftedAt);
    }

    public void setDuration(float duration) {
        realmSet$duration(duration);
    }

    public void setFollowSingPostObjectId(String followSingPostObjectId) {
        realmSet$followSingPostObjectId(followSingPostObjectId);
    }

    /**
     * Changing the primary key of a draft that Realm already manages is rejected by Realm, so set
     * the id before the object is stored.
     */
    public void setId(String id) {
        realmSet$id(id);
    }

    /**
     * Writes the isInCloud field; the public pair is isInCloud() and setInCloud(boolean).
     */
    public void setInCloud(boolean inCloud) {
        realmSet$isInCloud(inCloud);
    }

    public void setInviteObjectId(String inviteObjectId) {
        realmSet$inviteObjectId(inviteObjectId);
    }

    public void setInviterName(String inviterName) {
        realmSet$inviterName(inviterName);
    }

    public void setLyricWorkObjectId(String lyricWorkObjectId) {
        realmSet$lyricWorkObjectId(lyricWorkObjectId);
    }

    public void setMannualEdited(boolean mannualEdited) {
        realmSet$isMannualEdited(mannualEdited);
    }

    public void setOriginalSingerName(String originalSingerName) {
        realmSet$originalSingerName(originalSingerName);
    }

    public void setPostRefPitch(float postRefPitch) {
        realmSet$postRefPitch(postRefPitch);
    }

    public void setRefPostId(String refPostId) {
        realmSet$refPostId(refPostId);
    }

    public void setSongCoverImageData(byte[] songCoverImageData) {
        realmSet$songCoverImageData(songCoverImageData);
    }

    public void setSongName(String songName) {
        realmSet$songName(songName);
    }

    public void setUploaded(boolean uploaded) {
        realmSet$uploaded(uploaded);
    }

    public void setVocalAudio(byte[] vocalAudio) {
        realmSet$vocalAudio(vocalAudio);
    }


    /**
     * From here on are the DraftRealmFields accessors, one get and one set for each field; they
     * are the only code that touches the fields directly.
     */
    @Override
    public Date realmGet$draftedAt() {
        return draftedAt;
    }

    @Override
    public String realmGet$refPostId() {
        return refPostId;
    }

    @Override
    public void realmSet$draftedAt(Date date) {
        this.draftedAt = date;
    }

    @Override
    public void realmSet$refPostId(String s) {
        this.refPostId = s;
    }

    /**
     * Both equals and hashCode read the id through this method rather than the field, so a proxy
     * override supplies the stored key.
     */
    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String s) {
        this.id = s;
    }

    @Override
    public String realmGet$baseMusicClipObjectId() {
        return baseMusicClipObjectId;
    }

    @Override
    public void realmSet$baseMusicClipObjectId(String s) {
        this.baseMusicClipObjectId = s;
    }

    @Override
    public String realmGet$lyricWorkObjectId() {
        return lyricWorkObjectId;
    }

    @Override
    public void realmSet$lyricWorkObjectId(String s) {
        this.lyricWorkObjectId = s;
    }

    @Override
    public String realmGet$songName() {
        return songName;
    }

    @Override
    public void realmSet$songName(String s) {
        this.songName = s;
    }

    @Override
    public String realmGet$followSingPostObjectId() {
        return followSingPostObjectId;
    }

    @Override
    public void realmSet$followSingPostObjectId(String s) {
        this.followSingPostObjectId = s;
    }

    @Override
    public float realmGet$postRefPitch() {
        return postRefPitch;
    }

    @Override
    public void realmSet$postRefPitch(float f) {
        this.postRefPitch = f;
    }

    @Override
    public String realmGet$inviteObjectId() {
        return inviteObjectId;
    }

    @Override
    public void realmSet$inviteObjectId(String s) {
        this.inviteObjectId = s;
    }

    /**
     * Named after the field, isMannualEdited, so the realm name keeps the "is" prefix, while the
     * public setter is setMannualEdited.
     */
    @Override
    public boolean realmGet$isMannualEdited() {
        return isMannualEdited;
    }

    @Override
    public void realmSet$isMannualEdited(boolean b) {
        this.isMannualEdited = b;
    }

    @Override
    public String realmGet$inviterName() {
        return inviterName;
    }

    @Override
    public void realmSet$inviterName(String s) {
        this.inviterName = s;
    }

    @Override
    public String realmGet$authorName() {
        return authorName;
    }

    @Override
    public void realmSet$authorName(String s) {
        this.authorName = s;
    }

    @Override
    public String realmGet$originalSingerName() {
        return originalSingerName;
    }

    @Override
    public void realmSet$originalSingerName(String s) {
        this.originalSingerName = s;
    }

    @Override
    public byte[] realmGet$songCoverImageData() {
        return songCoverImageData;
    }

    @Override
    public void realmSet$songCoverImageData(byte[] bytes) {
        this.songCoverImageData = bytes;
    }

    @Override
    public byte[] realmGet$vocalAudio() {
        return vocalAudio;
    }

    @Override
    public void realmSet$vocalAudio(byte[] bytes) {
        this.vocalAudio = bytes;
    }

    @Override
    public byte[] realmGet$bounceAudio() {
        return bounceAudio;
    }

    @Override
    public void realmSet$bounceAudio(byte[] bytes) {
        this.bounceAudio = bytes;
    }

    @Override
    public float realmGet$duration() {
        return duration;
    }

    @Override
    public void realmSet$duration(float f) {
        this.duration = f;
    }

    /**
     * Backs isUploaded() and setUploaded(); it starts false, as every Java boolean field does.
     */
    @Override
    public boolean realmGet$uploaded() {
        return uploaded;
    }

    @Override
    public void realmSet$uploaded(boolean b) {
        this.uploaded = b;
    }

    /**
     * Backs isInCloud() and setInCloud(); it is kept apart from uploaded and is not derived from
     * it anywhere in this class.
     */
    @Override
    public boolean realmGet$isInCloud() {
        return isInCloud;
    }

    @Override
    public void realmSet$isInCloud(boolean b) {
        this.isInCloud = b;
    }

}
