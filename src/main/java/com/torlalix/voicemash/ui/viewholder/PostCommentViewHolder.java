/*
 * Binds one comment row from a Parse comment object: the poster's rounded avatar and nickname, the
 * comment text, an optional quoted reply line and a creation date. The two-argument constructor
 * looks up every child view and hides the reply line and author flag until data arrives.
 * setCommentObj then fills these views, and each call resets the reply and date visibility, so a
 * recycled holder does not keep the previous comment's state.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

/**
 * 发帖评论viewholder
 */

public class PostCommentViewHolder extends BaseViewHolder {

    /**
     * Child views are assigned only by the two-argument constructor; the single-argument one
     * leaves all of them null.
     */
    public ImageView userHeadImageView;
    public TextView userNameTextView;
    public TextView commentTextView;
    public TextView commentDate;
    public TextView isAuthorFlagTextView;
    public TextView replyTextView;

    /**
     * Comment most recently passed to setCommentObj; it may be null.
     */
    private ParseObject mCommentObj;

    public PostCommentViewHolder(View view) {
        super(view);
    }

    public PostCommentViewHolder(Context context, View view) {
        super(context, view);
        this.userHeadImageView = view.findViewById(R.id.comment_user_head_imageview);
        this.userNameTextView = view.findViewById(R.id.comment_user_name_textview);
        this.commentDate = view.findViewById(R.id.comment_date_textview);
        this.commentTextView = view.findViewById(R.id.comment_textview);
        this.replyTextView = view.findViewById(R.id.comment_reply_textview);
        // Hidden until a bound comment turns out to be a reply.
        this.replyTextView.setVisibility(View.GONE);
        this.isAuthorFlagTextView = view.findViewById(R.id.comment_user_isauthor_flag_textview);
        this.isAuthorFlagTextView.setVisibility(View.GONE);
    }

    /**
     * Fills the row from a comment object. A null argument is stored but leaves every view as the
     * previous bind set it.
     */
    public void setCommentObj(ParseObject obj) {
        this.mCommentObj = obj;
        if (obj != null) {
            // user
            ParseUser user = this.mCommentObj.getParseUser("fromUser");
            // The avatar is requested as a 100x100 thumbnail with 20dp rounded corners, and the
            // profile icon shows until it loads.
            Glide.with(getContext())
                    .load(VMUtil.getThumbnailURLForFile(100, 100, user.getParseFile("userHeadPic")))
                    .transform(new RoundedCorners(AndroidUtilities.dp(20)))
                    .placeholder(R.drawable.ic_user_profile_24dp)
                    .into(this.userHeadImageView);
            this.userNameTextView.setText(user.getString("nickname"));
            // comment
            this.commentTextView.setText(this.mCommentObj.getString("content"));
            // replycomment
            if (this.mCommentObj.getParseObject("toComment") != null) {
                ParseObject toComment = this.mCommentObj.getParseObject("toComment");
                // comment deleted.
                if (toComment.getBoolean("del")) {
                    this.replyTextView.setVisibility(View.VISIBLE);
                    this.replyTextView.setText("该评论已删除");
                } else {
                    ParseUser user2 = toComment.getParseUser("fromUser");
                    this.replyTextView.setVisibility(View.VISIBLE);
                    this.replyTextView.setText(user2.getString("nickname") + ": " + toComment.getString("content"));
                }
            } else {
                // Hidden explicitly so a reused holder that last showed a reply does not keep that
                // line.
                this.replyTextView.setVisibility(View.GONE);
            }

            // comment date
            if (VMUtil.DateFormatHelper.getDisplayDateStringFromDate(this.mCommentObj.getCreatedAt(),
                    VMUtil.DateFormatHelper.DATE_IN_POST_COMMENT).length() > 0) {
                this.commentDate.setVisibility(View.VISIBLE);
                this.commentDate.setText(VMUtil.DateFormatHelper.getDisplayDateStringFromDate(this.mCommentObj.getCreatedAt(), VMUtil.DateFormatHelper.DATE_IN_POST_COMMENT));
            } else {
                this.commentDate.setVisibility(View.GONE);
            }
        }
    }
}
