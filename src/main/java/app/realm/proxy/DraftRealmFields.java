/*
 * Declares a getter and a setter for each of nineteen persisted fields of a draft record: ten
 * strings, one date, two floats, three byte arrays and three booleans. DraftRealmProxy implements
 * the interface and routes every call to a database row.
 */
package app.realm.proxy;

import java.util.Date;

public interface DraftRealmFields {
    /**
     * id is the one field whose DraftRealmProxy setter throws once construction is over. The other
     * eighteen setters write through.
     */
    String realmGet$id();
    void realmSet$id(String value);

    String realmGet$songName();
    void realmSet$songName(String value);

    String realmGet$authorName();
    void realmSet$authorName(String value);

    String realmGet$originalSingerName();
    void realmSet$originalSingerName(String value);

    String realmGet$inviterName();
    void realmSet$inviterName(String value);

    String realmGet$baseMusicClipObjectId();
    void realmSet$baseMusicClipObjectId(String value);

    String realmGet$inviteObjectId();
    void realmSet$inviteObjectId(String value);

    String realmGet$lyricWorkObjectId();
    void realmSet$lyricWorkObjectId(String value);

    String realmGet$refPostId();
    void realmSet$refPostId(String value);

    String realmGet$followSingPostObjectId();
    void realmSet$followSingPostObjectId(String value);

    Date realmGet$draftedAt();
    void realmSet$draftedAt(Date value);

    /**
     * postRefPitch, duration and the three booleans use primitive types, so their setters in
     * DraftRealmProxy have no null branch.
     */
    float realmGet$postRefPitch();
    void realmSet$postRefPitch(float value);

    byte[] realmGet$bounceAudio();
    void realmSet$bounceAudio(byte[] value);

    byte[] realmGet$vocalAudio();
    void realmSet$vocalAudio(byte[] value);

    float realmGet$duration();
    void realmSet$duration(float value);

    byte[] realmGet$songCoverImageData();
    void realmSet$songCoverImageData(byte[] value);

    boolean realmGet$uploaded();
    void realmSet$uploaded(boolean value);

    boolean realmGet$isInCloud();
    void realmSet$isInCloud(boolean value);

    boolean realmGet$isMannualEdited();
    void realmSet$isMannualEdited(boolean value);
}
