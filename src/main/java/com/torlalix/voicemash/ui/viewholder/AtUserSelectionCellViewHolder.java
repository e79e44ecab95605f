/*
 * Holds one row of a user picker: setUserObj fills the avatar, nickname, optional bio and a
 * checkbox from a ParseUser, with the checkbox state supplied by the caller rather than stored
 * here. The views are looked up only in the two-argument constructor, which also supplies the
 * context Glide loads with.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.ParseUser;

public class AtUserSelectionCellViewHolder extends BaseViewHolder {

    public ImageView userHeadImageView;
    public TextView userNameTextView;
    public TextView userBioText;
    public CheckBox checkBox;

    private ParseUser mUserObj;

    public void setUserObj(ParseUser userObj, boolean selected) {

        mUserObj = userObj;

        // A null user leaves every view as the previous bind left it.
        if (mUserObj != null) {
            // Loads a 100 by 100 avatar thumbnail with 20 dp rounding, falling back to the default
            // profile icon if loading fails.
            Glide.with(getContext())
                    .load(VMUtil.getThumbnailURLForFile(100, 100, mUserObj.getParseFile("userHeadPic")))
                    .transform(new RoundedCorners(AndroidUtilities.dp(20)))
                    .error(R.drawable.ic_user_profile_24dp)
                    .into(userHeadImageView);

            userNameTextView.setText(mUserObj.getString("nickname"));

            // The bio line is hidden for both a missing and an empty bio, so rows without one
            // collapse instead of leaving a blank line.
            if (mUserObj.getString("bio") != null && mUserObj.getString("bio").length() > 0) {
                userBioText.setText(mUserObj.getString("bio"));
                userBioText.setVisibility(View.VISIBLE);
            } else {
                userBioText.setVisibility(View.GONE);
            }

            if (selected) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }


        }

    }


    public AtUserSelectionCellViewHolder(View v) {
        super(v);
    }

    public AtUserSelectionCellViewHolder(Context context, View v) {
        super(context, v);

        userHeadImageView = v.findViewById(R.id.cell_at_user_selection_user_imageview);
        userNameTextView = v.findViewById(R.id.cell_at_user_selection_username_textview);
        userBioText = v.findViewById(R.id.cell_at_user_selection_bio_textview);
        checkBox = v.findViewById(R.id.cell_at_user_selection_checkbox);

    }
}
