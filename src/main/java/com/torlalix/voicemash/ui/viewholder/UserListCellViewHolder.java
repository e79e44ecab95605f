/*
 * Binds one user row: a rounded avatar, the nickname, and a bio that is shown only when there is
 * text. The constructor looks up the child views and exposes the follow button publicly, and
 * setUser fills the other views each time the holder is reused.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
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

public class UserListCellViewHolder<T extends View> extends BaseViewHolder {

    private ImageView userImageView;
    private TextView usernameTextView;
    private TextView userBioTextView;
    public Button followButton;

    /**
     * User most recently bound; setUser dereferences it, so the argument must not be null.
     */
    private ParseObject mUserObj;


    public UserListCellViewHolder(Context context, View view) {
        super(context, view);
        this.followButton = view.findViewById(R.id.cell_user_list_follow_button);
        this.userImageView = view.findViewById(R.id.cell_user_list_user_imageview);
        this.usernameTextView = view.findViewById(R.id.cell_user_list_username_textview);
        this.userBioTextView = view.findViewById(R.id.cell_user_list_userbio_textview);
    }


    public void setUser(ParseUser userObj) {
        this.mUserObj = userObj;
        ParseFile headFile = this.mUserObj.getParseFile("userHeadPic");
        // A 100x100 thumbnail with 20dp rounded corners; no placeholder is set.
        Glide.with(getContext())
                .load(VMUtil.getThumbnailURLForFile(100, 100, headFile))
                .transform(new RoundedCorners(AndroidUtilities.dp(20)))
                .into(this.userImageView);
        this.usernameTextView.setText(this.mUserObj.getString("nickname"));

        // A missing or empty bio hides its view. Setting GONE here also clears the bio left from a
        // previous bind.
        if (this.mUserObj.getString("bio") != null && this.mUserObj.getString("bio").length() > 0) {
            this.userBioTextView.setVisibility(View.VISIBLE);
            this.userBioTextView.setText(this.mUserObj.getString("bio"));
        } else {
            this.userBioTextView.setVisibility(View.GONE);
        }
    }
}
