/*
 * Card for a post's music clip. The post constructor fills the cover and song name from the post's
 * refMusicClip object. A tap on the cover fetches the detailed post by id and opens the song
 * detail screen with it. The other constructors only inflate the layout and leave both views
 * empty.
 */
package com.torlalix.voicemash.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

public class HotMusicClipPostView extends ConstraintLayout {

    private ImageView songCoverImageView;
    private TextView songNameTextView;

    public HotMusicClipPostView(@NonNull Context context) {
        super(context);
        initializeViews(context);
    }

    public HotMusicClipPostView(@NonNull Context context, ParseObject postObj) {
        super(context);
        initializeViews(context);

        // postObj must carry refMusicClip with clipOriginalSongName and songCoverFile readable,
        // since the clip is read directly here.
        songNameTextView.setText(postObj.getParseObject("refMusicClip").getString("clipOriginalSongName"));
        ParseFile coverFile = postObj.getParseObject("refMusicClip").getParseFile("songCoverFile");
        // Requests a 200 by 200 thumbnail URL for the cover and shows the placeholder until it
        // loads. The image is then center-cropped, with only the two top corners rounded by 5 dp
        // and the bottom corners left square.
        Glide.with(context)
                .load(VMUtil.getThumbnailURLForFile(200, 200, coverFile))
                .placeholder(R.drawable.cd_placeholder)
                .transform(new CenterCrop(), new GranularRoundedCorners(AndroidUtilities.dp(5), AndroidUtilities.dp(5), 0, 0))
                .into(songCoverImageView);

        songCoverImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation uses the query result, not the post held here, so the detail screen
                // gets the post as the detailed query shapes it. On error nothing happens and the
                // tap is lost.
                VMUtil.ParseHelper.getOneDetailedPostQueryWithPostId(postObj.getObjectId()).getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e == null) {
                            ViewUtil.NavHelper.navigateToSongDetailFragment(getContext(), object);
                        }
                    }
                });
            }
        });
    }

    public HotMusicClipPostView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public HotMusicClipPostView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.hot_music_clip_post_view, this);

        songCoverImageView = view.findViewById(R.id.hot_music_clip_post_image_view);
        songNameTextView = view.findViewById(R.id.hot_music_clip_post_desc_textview);

    }
}
