/*
 * Binds one entry of the play queue, which may hold either a base music clip or a user post,
 * telling them apart by Parse class name. It shows the caller-given sequence number, marks the row
 * whose object id matches the object AudioPlayerManager reports as currently playing, and fills
 * song and author texts per class. Only posts can show the video flag, and only base clips show
 * the record button.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class PlayListItemCellViewHolder<T extends View> extends BaseViewHolder {

    public FrameLayout currentPlayingIndicatorView;

    private TextView itemSequenceTextView;
    private TextView songNameTextView;
    private TextView authorNameTextView;
    private TextView mvFlagTextView;
    public Button recordButton;

    private ParseObject mParseObj;

    public void setParseObject(ParseObject parseObject, int sequence) {
        mParseObj = parseObject;

        // The number is shown as passed, so the caller decides whether counting starts at 0 or 1.
        itemSequenceTextView.setText(String.valueOf(sequence));

        // Matched by object id rather than instance, so a refetched copy of the playing object
        // still gets the indicator.
        if (AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject() != null && AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject().getObjectId().equals(parseObject.getObjectId())) {
            currentPlayingIndicatorView.setVisibility(View.VISIBLE);
        } else {
            currentPlayingIndicatorView.setVisibility(View.GONE);
        }

        // Objects of any other class match neither branch and keep the texts, flag and button from
        // the previous bind.
        if (parseObject.getClassName().equals("BaseMusicClip")) {
            songNameTextView.setText(parseObject.getString("clipOriginalSongName"));
            authorNameTextView.setText(parseObject.getString("clipOriginalSingerName"));
            authorNameTextView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_default_material_light, null));
            mvFlagTextView.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
        } else if (parseObject.getClassName().equals("VM_MusicClipPost")) {
            songNameTextView.setText(parseObject.getParseObject("refMusicClip").getString("clipOriginalSongName"));

            // Order matters: an anonymous post by the current user fails the first test and shows
            // the anonymous label, so the highlighted self label appears only for the user's own
            // non-anonymous posts.
            if (!parseObject.getBoolean("useAnonymous") && parseObject.getParseUser("author").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                authorNameTextView.setText("我");
                authorNameTextView.setTextColor(getContext().getResources().getColor(R.color.red50, null));
            } else if (parseObject.getBoolean("useAnonymous")) {
                authorNameTextView.setText("匿名");
                authorNameTextView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_default_material_light, null));
            } else {
                authorNameTextView.setText(parseObject.getParseUser("author").getString("nickname"));
                authorNameTextView.setTextColor(getContext().getResources().getColor(R.color.secondary_text_default_material_light, null));
            }

            // The video flag depends only on whether an mv pointer is present.
            if (parseObject.getParseObject("mv") != null) {
                // has video
                mvFlagTextView.setVisibility(View.VISIBLE);
            } else {
                mvFlagTextView.setVisibility(View.GONE);
            }
            recordButton.setVisibility(View.GONE);
        }


    }

    public PlayListItemCellViewHolder(Context context, View v) {
        super(context, v);

        currentPlayingIndicatorView = v.findViewById(R.id.cell_playlist_item_current_indicator_view);
        itemSequenceTextView = v.findViewById(R.id.cell_playlist_item_sequence_textview);
        songNameTextView = v.findViewById(R.id.cell_playlist_item_songname_textview);
        authorNameTextView = v.findViewById(R.id.cell_playlist_item_author_name_textview);
        mvFlagTextView = v.findViewById(R.id.cell_playlist_item_mv_textview);
        recordButton = v.findViewById(R.id.cell_playlist_item_record_button);
    }
}
