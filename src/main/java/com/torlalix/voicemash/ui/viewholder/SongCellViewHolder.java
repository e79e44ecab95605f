/*
 * Binds one song post card. It fills the author (or an anonymous placeholder), the description,
 * the clip's song name and cover, an optional post cover picture, the comment and like counts,
 * flags for featured, MV, anonymous and unpublished, and the play button. The play button's
 * selected state comes from the object that the shared AudioPlayerManager is playing. Each bind
 * also swaps this holder's single listener on the global ExoPlayer, and that listener clears the
 * play button when playback ends.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.ParseFile;
import com.parse.ParseObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.bumptech.glide.request.target.Target;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class SongCellViewHolder<T extends View> extends BaseViewHolder {

    /**
     * Only the constructor with a context assigns these three views; the anonymous, reachable and
     * author views are looked up again on every bind.
     */
    public LinearLayout songStatusWrapper;
    public ImageButton songCellMoreActionOptionsButton;
    public ImageView useAnonymousImageView;
    public ImageView songReachableImageView;
    public ImageButton playerButton;
    public ImageView authorHeadImageView;
    /**
     * Listener added on the last bind. It is kept so the next bind can remove it from the shared
     * player before adding a new one.
     */
    private Player.EventListener listener;


    public SongCellViewHolder(View view) {
        super(view);
    }

    public SongCellViewHolder(Context context, View view) {
        super(context, view);
        this.songCellMoreActionOptionsButton = view.findViewById(R.id.cell_mywork_imagebutton_action);
        this.songStatusWrapper = view.findViewById(R.id.mypost_status_wrapper);

        this.playerButton = view.findViewById(R.id.cell_mywork_button_player);
    }

    /**
     * Binds every part of the card from one post. It reads "author" and "refMusicClip" without
     * null checks, so the post must include both. Views are looked up on each call, and collapsed
     * sections are restored, so the holder can be reused for any post.
     */
    public void setSongParseObject(ParseObject songParseObject) {

        this.authorHeadImageView = getView().findViewById(R.id.cell_mywork_imagebutton_author);
        // The author's avatar file is read even for anonymous posts, where it is not shown.
        ParseFile authorHeadFile = songParseObject.getParseUser("author").getParseFile("userHeadPic");
        int radius =
                getContext().getResources().getDimensionPixelSize(R.dimen.corner_radius_mywork_cell_userhead);


        TextView authorDescTextView = getView().findViewById(R.id.cell_mywork_textview_author_desc);
        // Anonymous posts show a fixed label and the anonymous icon instead of the author's
        // nickname and avatar.
        if (songParseObject.getBoolean("useAnonymous")) {
            authorDescTextView.setText("匿名");
            Glide.with(getView())
                    .load(R.drawable.ic_anonymous)
                    .transform(new RoundedCorners(radius))
                    .into(authorHeadImageView);
        } else {
            authorDescTextView.setText(songParseObject.getParseUser("author").getString("nickname"));
            Glide.with(getView())
                    .load(VMUtil.getThumbnailURLForFile(100, 100, authorHeadFile))
                    .transform(new RoundedCorners(radius))
                    .into(authorHeadImageView);
        }

        TextView postDesc = getView().findViewById(R.id.cell_mywork_textview_post_desc);
        postDesc.setText(songParseObject.getString("desc"));
        // An empty description collapses its view to 1dp high with no top margin. Otherwise it
        // wraps its text with an 8dp top margin. Both branches set height and margin, so a
        // recycled card never keeps the other layout.
        if (postDesc.getText().length() == 0) {
            postDesc.getLayoutParams().height = AndroidUtilities.dp(1);
            ((ViewGroup.MarginLayoutParams) postDesc.getLayoutParams()).topMargin = AndroidUtilities.dp(0);
        } else {
            ((ViewGroup.MarginLayoutParams) postDesc.getLayoutParams()).topMargin = AndroidUtilities.dp(8);
            postDesc.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        TextView songName = getView().findViewById(R.id.cell_mywork_textview_song_name);
        songName.setText(songParseObject.getParseObject("refMusicClip").getString("clipOriginalSongName"));

        ImageButton songCoverImageButton = getView().findViewById(R.id.cell_mywork_imagebutton_songcover);

        ParseFile songCoverParseFile = songParseObject.getParseObject("refMusicClip").getParseFile("songCoverFile");

        // Caching on disk is turned off for the 300x300 song cover thumbnail.
        Glide.with(getView())
                .load(VMUtil.getThumbnailURLForFile(300, 300, songCoverParseFile))
                .placeholder(R.drawable.cd_placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(songCoverImageButton);


        Button mvFlagButton = getView().findViewById(R.id.cell_mywork_button_mv_flag);
        ImageView coverImageView = getView().findViewById(R.id.cell_mywork_imageview_postcover);

        TextView featureFlagTextView = getView().findViewById(R.id.cell_mywork_textview_feature_flag);
        if (songParseObject.getBoolean("featured")) {
            featureFlagTextView.setVisibility(View.VISIBLE);
        } else {
            featureFlagTextView.setVisibility(View.GONE);
        }
        // post cover picture
        if (songParseObject.getList("coverPics") != null
                && songParseObject.getList("coverPics").size() > 0) {
            ParseFile coverPicParseFile = (ParseFile) songParseObject.getList("coverPics").get(0);
            coverImageView.getLayoutParams().height = AndroidUtilities.dp(coverImageView.getLayoutParams().width);
            ((ViewGroup.MarginLayoutParams) coverImageView.getLayoutParams()).topMargin = AndroidUtilities.dp(8);

            // Center crop with ARGB_8888 decoding at the original size, then 4dp rounding on all
            // corners.
            RequestOptions requestOptions = RequestOptions.centerCropTransform().format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
                    .override(Target.SIZE_ORIGINAL);
            RequestOptions roundOption = RequestOptions.bitmapTransform(new RoundedCornersTransformation(AndroidUtilities.dp(4),0, RoundedCornersTransformation.CornerType.ALL));
            Glide.with(getView())
                    .load(VMUtil.getThumbnailURLForFile(500, 500, coverPicParseFile))
                    .apply(requestOptions)
                    .apply(roundOption)
                    .placeholder(R.drawable.post_cover_placeholder)
                    .into(coverImageView);
        } else {
            coverImageView.getLayoutParams().height = AndroidUtilities.dp(1);
            ((ViewGroup.MarginLayoutParams) coverImageView.getLayoutParams()).topMargin = AndroidUtilities.dp(0);
        }

        // The layout params were edited in place, so the view is redrawn and laid out again to
        // apply the new size and margin.
        coverImageView.invalidate();
        coverImageView.requestLayout();


        TextView commentLikeInfoTextView = getView().findViewById(R.id.cell_mywork_textview_commentlikeinfo);
        // Builds the count line from whichever counts are positive. For example 3 comments and 5
        // likes give "3评论 5喜欢", 0 and 5 give "5喜欢", and 0 and 0 fall back to "暂无评论".
        StringBuilder info = new StringBuilder("");
        if (songParseObject.getInt("commentCount") > 0) {
            info.append(Integer.toString(songParseObject.getInt("commentCount")));
            info.append("评论");
        }

        if (songParseObject.getInt("likeCount") > 0) {
            // A space is added only when a comment count came first.
            if (info.length() > 0) {
                info.append(" ");
            }
            info.append(Integer.toString(songParseObject.getInt("likeCount")));
            info.append("喜欢");
        }
        if (info.length() == 0) {
            commentLikeInfoTextView.setText("暂无评论");
        } else {
            commentLikeInfoTextView.setText(info.toString());
        }

        ParseObject mvObj = songParseObject.getParseObject("mv");
        // mv flag
        if (mvObj != null) {
            // With an MV the flag is 20dp wide. Without one it stays INVISIBLE at 1dp wide, so it
            // still takes a sliver of space rather than none.
            mvFlagButton.setVisibility(View.VISIBLE);
            mvFlagButton.getLayoutParams().width = AndroidUtilities.dp(20);
            mvFlagButton.requestLayout();
        } else {
            mvFlagButton.setVisibility(View.INVISIBLE);
            mvFlagButton.getLayoutParams().width = AndroidUtilities.dp(1);
            mvFlagButton.requestLayout();
        }


        // anonymous flag
        this.useAnonymousImageView = getView().findViewById(R.id.anonymous_imageview);
        this.useAnonymousImageView.setVisibility(
                songParseObject.getBoolean("useAnonymous")? View.VISIBLE: View.INVISIBLE
        );

        // song reachable

        this.songReachableImageView = getView().findViewById(R.id.reachable_imageview);
        // Selected means the post's "publishStatus" is exactly "UnPublish". The field must be
        // present, because equals is called on it.
        this.songReachableImageView.setSelected(
            songParseObject.getString("publishStatus").equals("UnPublish")
        );


        // play button

        ImageButton playerButton = getView().findViewById(R.id.cell_mywork_button_player);
        // The button is selected only if the player manager has a current object with this post's
        // objectId. With nothing playing it is deselected.
        if (AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject() == null) {
            playerButton.setSelected(false);
        } else {
            if (songParseObject.getObjectId().equals(AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject().getObjectId())) {
                playerButton.setSelected(true);
            } else {
                playerButton.setSelected(false);
            }
        }

        // One player shared across the app, so listeners from every bound card accumulate on it
        // unless each holder removes its own.
        SimpleExoPlayer player = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer();

        // Only the state 4 callback acts. It clears the playerButton captured from this bind;
        // every other callback is empty. The previous bind's listener goes first, so a holder
        // keeps one listener on the shared player.
        player.removeListener(listener);
        listener = new Player.EventListener() {
            @Override
            @Deprecated
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    // end of current song.
                    playerButton.setSelected(false);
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
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }

            @Override
            public void onSeekProcessed() {

            }
        };
        // Registered after the swap above, so this holder's listener always refers to the button
        // from the latest bind.
        player.addListener(listener);
    }

}
