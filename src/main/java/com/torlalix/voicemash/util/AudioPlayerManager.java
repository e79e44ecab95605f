/*
 * Owns a single ExoPlayer for the process plus the post or draft last given to it. After any
 * replaceItem or pause, at most one of currentPlayingObject and currentPlayingDraft is set, and
 * callers read them to know what is playing.
 */
package com.torlalix.voicemash.util;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.torlalix.voicemash.VoicemashApp;
import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;

/**
 * The one player the app plays posts with: rows, the detail screen and the playing indicator all
 * share it.
 */
public class AudioPlayerManager {
    /**
     * Created on first use inside the synchronized accessor.
     */
    private static AudioPlayerManager instance;

    private final SimpleExoPlayer globalExoPlayer;
    private ParseObject currentPlayingObject;
    private RLMUserMusicPostWorkDraft currentPlayingDraft;

    private AudioPlayerManager() {
        // Built with the application context, not a caller's.
        globalExoPlayer = new SimpleExoPlayer.Builder(VoicemashApp.applicationContext).build();
    }

    public static synchronized AudioPlayerManager sharedAudioPlayerManager() {
        if (instance == null) {
            instance = new AudioPlayerManager();
        }
        return instance;
    }

    public SimpleExoPlayer getGlobalExoPlayer() {
        return globalExoPlayer;
    }

    public ParseObject getCurrentPlayingObject() {
        return currentPlayingObject;
    }

    /**
     * Plays the post's audio. The post already playing goes on rather than starting again.
     */
    public void replaceItem(ParseObject post) {
        // A new source is loaded when nothing is recorded, the post has no id yet, or the ids
        // differ; the same id only resumes, keeping the position.
        if (currentPlayingObject == null || post.getObjectId() == null
                || !post.getObjectId().equals(currentPlayingObject.getObjectId())) {
            ParseFile audioFile = post.getParseFile("attachedAudioFileMedium");
            // Returns before touching any state, so the previous item and its playback stay as
            // they were.
            if (audioFile == null) {
                return;
            }
            globalExoPlayer.setMediaSource(VMUtil.createAudioSourceWithUrl(audioFile.getUrl()));
            globalExoPlayer.prepare();
        }
        // Runs for a resumed post too, and clears any draft so only one item is recorded.
        currentPlayingObject = post;
        currentPlayingDraft = null;
        globalExoPlayer.setPlayWhenReady(true);
    }

    public RLMUserMusicPostWorkDraft getCurrentPlayingDraft() {
        return currentPlayingDraft;
    }

    /** Plays a local draft's mixed audio from its stored bytes. */
    public void replaceItem(RLMUserMusicPostWorkDraft draft) {
        // No same-draft check: giving the playing draft again reloads it from the start.
        globalExoPlayer.setMediaSource(VMUtil.createAudioSourceFromByteArray(draft.getBounceAudio()));
        globalExoPlayer.prepare();
        currentPlayingObject = null;
        currentPlayingDraft = draft;
        globalExoPlayer.setPlayWhenReady(true);
    }

    /**
     * Clearing both fields means a later replaceItem of the same post finds nothing recorded and
     * loads a fresh source instead of resuming.
     */
    public void pause() {
        globalExoPlayer.setPlayWhenReady(false);
        currentPlayingObject = null;
        currentPlayingDraft = null;
    }
}
