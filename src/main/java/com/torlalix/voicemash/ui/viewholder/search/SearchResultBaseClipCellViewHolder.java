/*
 * Binds a backing-clip ParseObject into a search row; the constructor looks the views up once and
 * setBaseClipParseObject refills them on each bind.
 */
package com.torlalix.voicemash.ui.viewholder.search;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.parse.ParseObject;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.viewholder.BaseViewHolder;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;

/**
 * Search row of a backing clip: cover, song and singer, and a record button.
 */
public class SearchResultBaseClipCellViewHolder<T extends View> extends BaseViewHolder {

    private ImageView coverImageView;
    private TextView songNameTextView;
    private TextView singerTextView;
    /**
     * Public, so code outside the holder can attach the record action.
     */
    public Button recordButton;

    public SearchResultBaseClipCellViewHolder(Context context, View v) {
        super(context, v);
        coverImageView = v.findViewById(R.id.search_result_base_clip_cover_imageview);
        songNameTextView = v.findViewById(R.id.search_result_base_clip_songname_textview);
        singerTextView = v.findViewById(R.id.search_result_base_clip_singer_textview);
        recordButton = v.findViewById(R.id.search_result_base_clip_record_button);
    }

    public void setBaseClipParseObject(ParseObject baseClip) {
        // Asks for a 100×100 thumbnail of songCoverFile, shows cd_placeholder until it loads, and
        // rounds corners by 4 dp turned into pixels by AndroidUtilities.dp.
        Glide.with(getContext())
                .load(VMUtil.getThumbnailURLForFile(100, 100, baseClip.getParseFile("songCoverFile")))
                .placeholder(R.drawable.cd_placeholder)
                .transform(new RoundedCorners(AndroidUtilities.dp(4)))
                .into(coverImageView);
        // Both texts come straight from the clip's stored fields; getString gives null for a
        // missing field.
        songNameTextView.setText(baseClip.getString("clipOriginalSongName"));
        singerTextView.setText(baseClip.getString("clipOriginalSingerName"));
    }
}
