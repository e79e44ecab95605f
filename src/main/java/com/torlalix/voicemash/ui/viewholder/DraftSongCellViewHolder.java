/*
 * Binds one saved song draft into a list row and links the row to the app-wide player held by
 * AudioPlayerManager. setDraftObject fills cover, name, date, duration and publish state, and sets
 * the play button from whether this draft is the one currently playing. It wires the seek bar so
 * dragging seeks the shared player only for that draft, and registers a per-holder player listener
 * that clears the play button when playback ends. The play and more-action buttons are found only
 * in the two-argument constructor, which also supplies the context for image loading, so
 * setDraftObject needs that constructor.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.material.button.MaterialButton;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.DateUtil;
import com.torlalix.voicemash.util.VMUtil;

public class DraftSongCellViewHolder<T extends View> extends BaseViewHolder {

    public MaterialButton playButton;
    public ImageButton draftSongCellMoreActionOptionsButton;

    public MaterialButton publishButton;

    public TextView draftExoDurationTextView;
    public TextView draftExoPositionTextView;
    public SeekBar progressSeekBar;

    public ImageView useAnonymousImageView;
    public ImageView songReachableImageView;
    private Player.EventListener eventListener;

    /**
     * Called on every bind of the holder; it re-finds its views from the item view each time and
     * replaces the seek bar listener and the player listener from the previous bind.
     */
    public void setDraftObject(final RLMUserMusicPostWorkDraft draftObj) {

        ImageButton songCoverImageButton = getView().findViewById(R.id.cell_draft_imagebutton_songcover);
        Glide.with(getContext())
                .load(draftObj.getSongCoverImageData())
                .transform(new RoundedCorners(AndroidUtilities.dp(4)))
                .into(songCoverImageButton);

        TextView songNameTextView = getView().findViewById(R.id.cell_draft_textview_songname);
        songNameTextView.setText(draftObj.getSongName());

        TextView draftedAtTextView = getView().findViewById(R.id.cell_draft_draftat_textview);
        draftedAtTextView.setText(DateUtil.getSimpleDateString(draftObj.getDraftedAt()));

        progressSeekBar = getView().findViewById(R.id.cell_draft_seekbar);
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Only user drags are handled, which keeps programmatic setProgress calls,
                // including the ones in this method, from triggering a seek.
                if (fromUser && seekBar.equals(progressSeekBar)) {

                    if (AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingDraft() != null &&
                            AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingDraft().getId().equals(draftObj.getId())) {
                        // Maps the bar fraction onto the player's duration: progress 25 of max 100
                        // gives 0.25, and with a 200000 ms duration the seek target is 50000 ms in
                        // the current window.
                        float percent = progress * 1.0f / seekBar.getMax();


                        final SimpleExoPlayer globalExoPlayer = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer();
                        long duration = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().getDuration();

                        long seek = (long) (percent * duration);
                        globalExoPlayer.seekTo(globalExoPlayer.getCurrentWindowIndex(), seek);
                    } else {
                        // Dragging the bar of a draft that is not playing snaps it back to 0
                        // instead of seeking whatever the shared player holds.
                        seekBar.setProgress(0);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Each bind starts the bar at 0; nothing in this method moves it to the actual playback
        // position.
        progressSeekBar.setProgress(0);

        publishButton = getView().findViewById(R.id.cell_draft_publish_button);

        // An uploaded draft gets a disabled button with one fixed label, otherwise an enabled
        // button with a different label.
        publishButton.setEnabled(!draftObj.isUploaded());
        publishButton.setText(draftObj.isUploaded() ? "已发布" : "去发布");

        draftExoDurationTextView = getView().findViewById(R.id.draft_exo_duration);
        // Shows the stored draft duration, cast to int, through the shared time formatter.
        draftExoDurationTextView.setText(VMUtil.StringFormatHelper.getTimeStringFromTotalTime((int) draftObj.getDuration()));

        draftExoPositionTextView = getView().findViewById(R.id.draft_exo_position);


        if (AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingDraft() == null) { // no draft currently playing
            playButton.setSelected(false);
        } else {

            // Here the match uses the draft's equals, while the seek handler compares ids.
            if (draftObj.equals(AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingDraft())) {
                playButton.setSelected(true);
            } else {
                playButton.setSelected(false);
            }
        }

        final SimpleExoPlayer globalExoPlayer = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer();

        // The previous bind's listener goes first, so a holder keeps one listener on the shared
        // player.
        globalExoPlayer.removeListener(eventListener);
        eventListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Player.EventListener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // Any end of playback on the shared player clears this holder's button, whichever
                // draft was playing; other states leave the button alone.
                if (playbackState == Player.STATE_ENDED) {
                    playButton.setSelected(false);
                }

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

        };

        // The listener stays attached to the shared player after this method returns, until the
        // next bind of this holder replaces it.
        globalExoPlayer.addListener(eventListener);


    }


    public DraftSongCellViewHolder(View v) {
        super(v);
    }

    /**
     * Finds only the play and action buttons; every other view is looked up in setDraftObject.
     */
    public DraftSongCellViewHolder(Context context, View v) {
        super(context, v);

        draftSongCellMoreActionOptionsButton = v.findViewById(R.id.cell_draft_imagebutton_action);
        playButton = v.findViewById(R.id.cell_draft_play_button);

    }
}
