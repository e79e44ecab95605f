/*
 * Card for a playlist linked to a post. The playlist constructor shows the playlist's desc text
 * and cover. Tapping the cover queries that playlist again, with its creator included, and then
 * opens the playlist screen with the result. Constructors without a playlist only inflate the
 * layout and look up the two views.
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
import com.torlalix.voicemash.ui.playlist.PlayListFragment;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class PostRelatePlayListView extends ConstraintLayout {

    private ImageView playListCoverImageView;
    private TextView playListDescTextView;

    public PostRelatePlayListView(@NonNull Context context) {
        super(context);
        initializeViews(context);
    }

    public PostRelatePlayListView(@NonNull Context context, ParseObject playListObject) {
        super(context);
        initializeViews(context);

        playListDescTextView.setText(playListObject.getString("desc"));

        ParseFile coverFile = playListObject.getParseFile("coverFile");
        // A 200 by 200 thumbnail of coverFile is loaded, with the placeholder shown while loading.
        // It is center-cropped, and only the top corners are rounded by 5 dp.
        Glide.with(context).load(VMUtil.getThumbnailURLForFile(200, 200, coverFile))
                .placeholder(R.drawable.cd_placeholder)
                .transform(new CenterCrop(), new GranularRoundedCorners(AndroidUtilities.dp(5), AndroidUtilities.dp(5), 0, 0))
                .into(playListCoverImageView);

        playListCoverImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicPlayList");
                // Matching on objectId narrows the result to this one playlist. include("creator")
                // fills in the creator pointer, so the playlist screen receives the creator's data
                // along with the playlist.
                query.whereEqualTo("objectId", playListObject.getObjectId());
                query.include("creator");
                // A cached result less than 60 seconds old is used without a network round trip.
                // When the cached result is older, or there is none, the query goes to the
                // network.
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                query.setMaxCacheAge(60 * 1000);
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        // Failures, including no matching playlist, are dropped, so the tap simply
                        // does nothing.
                        if (e == null) {
                            ViewUtil.NavHelper.navigateToFragment(getContext(), PlayListFragment.newInstance(object));
                        }
                    }
                });
            }
        });
    }

    public PostRelatePlayListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public PostRelatePlayListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.post_relate_play_list_view, this);

        playListCoverImageView = view.findViewById(R.id.post_relate_play_list_imageview);
        playListDescTextView = view.findViewById(R.id.post_relate_play_list_desc_textview);

    }

}
