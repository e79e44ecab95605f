/*
 * Binds one playlist row for a given user: the cover thumbnail, the description, a formatted post
 * and like count, a flag for playlists that user created, and a private flag. The user passed to
 * the constructor is compared with each playlist's creator on every setPlayList call, so one
 * holder always judges ownership against the same user.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class UserPlayListCellViewHolder<T extends View> extends BaseViewHolder {

    private ImageView playListCoverImageView;
    private TextView playListDescTextView;

    private TextView playListInfoTextView;

    private TextView playListSelfCreateFlagTextView;

    private ImageView playListPrivateFlagImageView;

    private ParseObject mPlayListObj;
    /**
     * User against whom ownership is checked; it must not be null when setPlayList runs.
     */
    private ParseUser mUser;
    public UserPlayListCellViewHolder(Context context, View view, ParseUser user) {
        super(context, view);
        this.mUser = user;
        this.playListCoverImageView = view.findViewById(R.id.cell_user_playlist_cover_imageview);
        this.playListDescTextView = view.findViewById(R.id.cell_user_playlist_desc_textview);
        this.playListInfoTextView = view.findViewById(R.id.cell_user_playlist_info_textview);

        this.playListPrivateFlagImageView = view.findViewById(R.id.cell_user_playlist_private_flag_imageview);

        this.playListSelfCreateFlagTextView = view.findViewById(R.id.cell_user_playlist_self_create_flag_textview);
    }


    /**
     * Fills the row from a playlist object. Every flag is set to VISIBLE or GONE explicitly, so a
     * reused row carries no state from a previous playlist.
     */
    public void setPlayList(ParseObject playListObj) {
        this.mPlayListObj = playListObj;

        // cover image
        ParseFile coverParseFile = this.mPlayListObj.getParseFile("coverFile");
        Glide.with(this.getContext())
                .load(VMUtil.getThumbnailURLForFile(100,100, coverParseFile))
                .placeholder(R.drawable.playlist_placeholder)
                .transform(new RoundedCorners(AndroidUtilities.dp(2)))
                .into(this.playListCoverImageView);

        // desc
        this.playListDescTextView.setText(this.mPlayListObj.getString("desc"));

        // self create flag && type flag
        if (this.mPlayListObj.getParseUser("creator") != null &&
                this.mPlayListObj.getParseUser("creator").getObjectId().equals(this.mUser.getObjectId()) &&
                this.mPlayListObj.getString("type").equals("User")) {
            // The self-create flag needs three things: a creator is present, the creator's
            // objectId matches mUser, and "type" equals "User". Playlists of any other type never
            // show the flag, even if mUser created them.
            this.playListSelfCreateFlagTextView.setVisibility(View.VISIBLE);
        } else {
            this.playListSelfCreateFlagTextView.setVisibility(View.GONE);
        }

        // playlist info
        this.playListInfoTextView.setText(getContext().getResources().getString(R.string.user_playlistinfo_format,
                this.mPlayListObj.getInt("postCount"),
                this.mPlayListObj.getInt("likeCount")));

        // private flag imageview
        if (this.mPlayListObj.getBoolean("public")) {
            this.playListPrivateFlagImageView.setVisibility(View.GONE);
        } else {
            // A playlist whose "public" is false or missing shows the private flag.
            this.playListPrivateFlagImageView.setVisibility(View.VISIBLE);
        }
    }
}
