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

import d.s.m_2;

import f.b.a.k.w.c.y;

/**
 * Image preference row. The key "usercover" shows the user's cover file, and any other key shows
 * the head picture with a placeholder. The title is shown as the description text.
 */
public class UserHeadImagePreference extends Preference {
    public ImageView imageView;
    private TextView descTextView;
    public View.OnClickListener imageClickListener;

    @Override
    public void onBindViewHolder(m_2 holder) {
        super.onBindViewHolder(holder);
        // imageView is replaced on every bind, and SettingsFragment loads new pictures into it. It
        // therefore always refers to the last bound view.
        imageView = (ImageView) holder.a(R.id.pref_user_head_image_view);
        imageView.setOnClickListener(imageClickListener);
        if (getKey().equals("usercover")) {
            ParseFile userCover = ParseUser.getCurrentUser().getParseFile("userpageCoverFile");
            f.b.a.b.e(getContext())
                    .e(VMUtil.getThumbnailURLForFile(100,100, userCover))
                    .D(imageView);
        } else {
            ParseFile userHead = ParseUser.getCurrentUser().getParseFile("userHeadPic");
            f.b.a.b.e(getContext())
                    .e(VMUtil.getThumbnailURLForFile(100,100, userHead))
                    .n(R.drawable.user_head_placeholder)
                    .u(new y(AndroidUtilities.dp(20)), true)
                    .D(imageView);
        }
        descTextView = (TextView) holder.a(R.id.pref_desc_textview);
        descTextView.setText(getTitle());
    }

    public UserHeadImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener is only stored here, so it takes effect on the next bind.
     */
    public void setImageClickListener(View.OnClickListener listener) {
        imageClickListener = listener;
    }
}
