/*
 * A preference row that shows a user picture next to the row title in a custom layout. On each
 * bind it finds the image and text views in the holder, attaches imageClickListener, and loads a
 * 100x100 thumbnail of a file on the current Parse user. The "usercover" key loads the cover file,
 * and any other key loads the head picture with a placeholder and 20dp rounded corners. imageView
 * is public and reassigned on every bind, so it refers to the most recently bound view.
 */
package com.torlalix.voicemash.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.ParseFile;
import com.parse.ParseUser;

import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class UserHeadImagePreference extends Preference {
    public ImageView imageView;
    private TextView descTextView;
    /**
     * Set through setImageClickListener before binding. When it is null, the image gets no click
     * handler.
     */
    public View.OnClickListener imageClickListener;

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        imageView = (ImageView) holder.findViewById(R.id.pref_user_head_image_view);
        imageView.setOnClickListener(imageClickListener);
        if (getKey().equals("usercover")) {
            ParseFile userCover = ParseUser.getCurrentUser().getParseFile("userpageCoverFile");
            Glide.with(getContext())
                    .load(VMUtil.getThumbnailURLForFile(100,100, userCover))
                    .into(imageView);
        } else {
            ParseFile userHead = ParseUser.getCurrentUser().getParseFile("userHeadPic");
            Glide.with(getContext())
                    .load(VMUtil.getThumbnailURLForFile(100,100, userHead))
                    .placeholder(R.drawable.user_head_placeholder)
                    .transform(new RoundedCorners(AndroidUtilities.dp(20)))
                    .into(imageView);
        }
        descTextView = (TextView) holder.findViewById(R.id.pref_desc_textview);
        descTextView.setText(getTitle());
    }

    public UserHeadImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes effect at the next bind; an already bound image keeps the listener it was given.
     */
    public void setImageClickListener(View.OnClickListener listener) {
        imageClickListener = listener;
    }
}
