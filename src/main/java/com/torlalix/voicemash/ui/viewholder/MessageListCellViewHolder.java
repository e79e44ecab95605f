/*
 * Renders one notification in a message list. setNotiObj picks an avatar, builds a headline from a
 * string resource chosen by the notiType field, fills or hides the content line, and shows the
 * unread marker when the read flag is false. Each notiType branch reads different pointers
 * (fromUser, onPost with its refMusicClip, or onInvite with its onBaseMusicClip and attachNote),
 * so the notification object must carry the ones its type uses, with their data loaded. Views come
 * from the only constructor, which also supplies the context for Glide and resources.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.DateUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.ParseFile;
import com.parse.ParseObject;

public class MessageListCellViewHolder<T extends View> extends BaseViewHolder {

    private ParseObject mNotiObj;


    public ImageView userImageView;
    private TextView userTextView;
    private TextView contentTextView;
    private TextView dateTextView;
    public ImageButton actionButton;
    public ConstraintLayout unreadView;

    public void setNotiObj(ParseObject notiObj) {
        mNotiObj = notiObj;
        // A sender avatar takes priority; a Featured notice without a sender gets a fixed icon,
        // and any other sender-less notice leaves the image view as it was.
        if (mNotiObj.getParseUser("fromUser") != null) {
            ParseFile avatarImageFile = mNotiObj.getParseUser("fromUser")
                    .getParseFile("userHeadPic");
            Glide.with(getContext())
                    .load(VMUtil.getThumbnailURLForFile(100, 100, avatarImageFile))
                    .transform(new RoundedCorners(AndroidUtilities.dp(25)))
                    .into(userImageView);
        } else if (mNotiObj.getString("notiType").equals("Featured")) {
            userImageView.setImageResource(R.drawable.ic_noti_feature);
        }

        // Branches are checked in order against fixed type strings; a type matching none leaves
        // the headline and content lines unchanged from the previous bind.
        if (mNotiObj.getString("notiType").equals("CommentOnPost")) {
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_commentonpost_format, mNotiObj.getParseUser("fromUser").getString("nickname"), mNotiObj.getParseObject("onPost").getParseObject("refMusicClip").getString("clipOriginalSongName")));

            contentTextView.setText(mNotiObj.getString("content"));
            contentTextView.setVisibility(View.VISIBLE);
            // Comment, reply and follow-sing notices show their content on a single line.
            contentTextView.setMaxLines(1);

        } else if (mNotiObj.getString("notiType").equals("ReplyComment")) {
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_replycomment_format, mNotiObj.getParseUser("fromUser").getString("nickname")));

            contentTextView.setText(mNotiObj.getString("content"));
            contentTextView.setVisibility(View.VISIBLE);
            contentTextView.setMaxLines(1);
        } else if (mNotiObj.getString("notiType").equals("FollowSingPost")) {
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_followsing_format, mNotiObj.getParseUser("fromUser").getString("nickname"), mNotiObj.getParseObject("onPost").getParseObject("refMusicClip").getString("clipOriginalSongName")));
            contentTextView.setText(mNotiObj.getString("content"));
            contentTextView.setMaxLines(1);
            contentTextView.setVisibility(View.VISIBLE);
        } else if (mNotiObj.getString("notiType").equals("LikePost")) {
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_likepost_format, mNotiObj.getParseUser("fromUser").getString("nickname"), mNotiObj.getParseObject("onPost").getParseObject("refMusicClip").getString("clipOriginalSongName")));
            contentTextView.setVisibility(View.GONE);
        } else if (mNotiObj.getString("notiType").equals("Featured")) {
            // Featured is the one headline with no sender name; it only names the song of the
            // featured post.
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_featured_format, mNotiObj.getParseObject("onPost").getParseObject("refMusicClip").getString("clipOriginalSongName")));
            contentTextView.setText("");
            contentTextView.setVisibility(View.GONE);
        } else if (mNotiObj.getString("notiType").equals("NewInvite")) {
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_newinvite_format, mNotiObj.getParseUser("fromUser").getString("nickname"), mNotiObj.getParseObject("onInvite").getParseObject("onBaseMusicClip").getString("clipOriginalSongName")));

            // A null note leaves the text view empty, so the length check hides the content line
            // for both a missing and an empty note; a present note gets up to five lines.
            contentTextView.setText(mNotiObj.getParseObject("onInvite").getString("attachNote"));
            if (contentTextView.getText().length() > 0) {
                contentTextView.setMaxLines(5);
                contentTextView.setVisibility(View.VISIBLE);
            } else {
                contentTextView.setVisibility(View.GONE);
            }

        } else if (mNotiObj.getString("notiType").equals("PostAtSB")) {
            userTextView.setText(getContext().getResources().getString(R.string.noti_message_postatsb_format, mNotiObj.getParseUser("fromUser").getString("nickname")));
            contentTextView.setVisibility(View.GONE);
        }


        // getBoolean returns false for an absent key, so a notice without a read flag shows as
        // unread.
        if (mNotiObj.getBoolean("read")) {
            unreadView.setVisibility(View.GONE);
        } else {
            unreadView.setVisibility(View.VISIBLE);
        }

        // The date comes from the server-side creation time of the notification object.
        dateTextView.setText(DateUtil.getSimpleDateString(mNotiObj.getCreatedAt()));
    }


    public MessageListCellViewHolder(Context context, View v) {
        super(context, v);
        userImageView = v.findViewById(R.id.noti_message_user_imageview);
        userTextView = v.findViewById(R.id.noti_message_user_textview);
        contentTextView = v.findViewById(R.id.noti_message_content_textview);
        dateTextView = v.findViewById(R.id.noti_message_date_textview);
        actionButton = v.findViewById(R.id.noti_message_action);
        unreadView = v.findViewById(R.id.noti_message_unread_view);
    }
}
