/*
 * Binds a playlist ParseObject's desc field into a row whose view is looked up once in the
 * constructor.
 */
package com.torlalix.voicemash.ui.viewholder.search;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.viewholder.BaseViewHolder;

/**
 * Search row of a playlist, in the cell_playlist_item layout: its description.
 */
public class SearchResultPlayListCellViewHolder<T extends View> extends BaseViewHolder {

    private TextView nameTextView;

    public SearchResultPlayListCellViewHolder(Context context, View v) {
        super(context, v);
        // The playlist cell's song-name view carries the description.
        nameTextView = v.findViewById(R.id.cell_playlist_item_songname_textview);
    }

    public void setPlayListParseObject(ParseObject playList) {
        // Refilled on each bind, so a recycled row never keeps the previous playlist's text.
        nameTextView.setText(playList.getString("desc"));
    }
}
