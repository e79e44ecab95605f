/*
 * Shows one user as a row with a rounded avatar, nickname and a follow toggle, and opens that
 * user's profile when the row is tapped. Only the constructor taking a ParseUser binds data and
 * listeners; the other constructors just inflate the layout. The follow button's selected state
 * mirrors whether the user's id is in the followee id set kept in preferences. Each successful
 * follow or unfollow request rewrites that stored set and flips the button, so cells built later
 * read the updated state.
 */
package com.torlalix.voicemash.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashSet;
import java.util.Set;

public class UserImageAndNameCell extends ConstraintLayout {

    public TextView usernameTextView;
    public ImageView userImageView;
    public Button followButton;
    public ParseUser mUserObj;
    public boolean isDefaultAddButton = false;


    private Set<String> followeeIdSet;


    /**
     * Inflates the layout with this view as root and attaches it, so the returned root is this
     * cell itself and both lookup styles below search the same tree.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cell_user_image_and_name, this);
        usernameTextView = view.findViewById(R.id.user_name_textview);
        userImageView = findViewById(R.id.user_imageview);
        followButton = findViewById(R.id.user_follow_button);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public UserImageAndNameCell(Context context) {
        super(context);
        initializeViews(context);
    }

    public UserImageAndNameCell(final Context context, final ParseUser userObj) {
        super(context);
        initializeViews(context);
        mUserObj = userObj;


        // Copies the stored followee ids into a new set; a missing entry yields an empty set, so
        // the button starts unselected.
        followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<String>()));

        // Requests a 200 by 200 thumbnail of the avatar file and rounds it with a 30 dp corner
        // radius.
        ParseFile avatarImageFile = userObj.getParseFile("userHeadPic");
        Glide.with(context)
                .load(VMUtil.getThumbnailURLForFile(200, 200, avatarImageFile))
                .transform(new RoundedCorners(AndroidUtilities.dp(30)))
                .into(userImageView);

        // Selected means the current account already follows this user, and the click handler
        // below chooses unfollow or follow from this flag.
        followButton.setSelected(followeeIdSet.contains(userObj.getObjectId()));

        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button state is only flipped inside the success callbacks, so it stays as it
                // is while a request is pending or after one fails.
                if (followButton.isSelected()) {

                    VMUtil.AccountHelper.followUnFollowUser(userObj, "unfollow", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Prefs are re-read when the callback fires instead of reusing the set
                            // from construction, so changes made elsewhere since then survive. The
                            // edited copy is then written back. A failed request changes nothing.
                            if (e == null) {
                                followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<String>()));
                                followeeIdSet.remove(userObj.getObjectId());
                                PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);
                                followButton.setSelected(false);
                            }
                        }
                    });


                } else {

                    // Following oneself is refused locally with a snackbar before any request is
                    // sent; the check compares object ids, not object instances.
                    if (userObj.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        VMUtil.showSnackBar(v, "不能关注自己", context);
                        return;
                    }

                    VMUtil.AccountHelper.followUnFollowUser(userObj, "follow", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // Same reread, edit and write sequence as the unfollow path, but
                                // adding the id; adding an id already present leaves the set
                                // unchanged.
                                followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<String>()));
                                followeeIdSet.add(userObj.getObjectId());
                                PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);
                                followButton.setSelected(true);
                            }
                        }
                    });
                }
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fetches a more detailed user record by id before opening the profile, rather
                // than passing this row's own object. On error nothing opens.
                VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(userObj.getObjectId()).getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        if (e == null) {
                            UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(object);
                            ViewUtil.NavHelper.navigateToFragment(context, userProfileFragment);
                        }
                    }
                });


            }
        });

        // Shows the nickname field, not the username.
        usernameTextView.setText(userObj.getString("nickname"));

    }


    /**
     * Constructors used by XML inflation only inflate the views; mUserObj stays null and no data
     * or listeners are bound.
     */
    public UserImageAndNameCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public UserImageAndNameCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }
}
