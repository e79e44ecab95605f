/*
 * Binds a ParseUser's nickname and bio into a row, reusing the playlist cell's two text views
 * looked up once in the constructor.
 */
package com.torlalix.voicemash.ui.viewholder.search;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.viewholder.BaseViewHolder;

/**
 * Search row of a user, borrowing the cell_playlist_item layout: nickname and bio.
 */
public class SearchResultUserCellViewHolder<T extends View> extends BaseViewHolder {

    private TextView nameTextView;
    private TextView bioTextView;

    public SearchResultUserCellViewHolder(Context context, View v) {
        super(context, v);
        // Song-name view holds the nickname.
        nameTextView = v.findViewById(R.id.cell_playlist_item_songname_textview);
        // Author-name view holds the bio.
        bioTextView = v.findViewById(R.id.cell_playlist_item_author_name_textview);
    }

    public void setParseUserObject(ParseUser user) {
        nameTextView.setText(user.getString("nickname"));
        bioTextView.setText(user.getString("bio"));
    }
}
