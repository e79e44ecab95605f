/*
 * Fills one post row with the author's avatar and name, or with an anonymous icon and label, and
 * with the post's description. setMusicClipPostObj stores the post, then fetches its author only
 * if needed. The callback writes the views only if the holder still holds that same post, so a
 * recycled holder ignores late replies for an earlier post. The view fields are looked up only in
 * the constructor that takes a context.
 */
package com.torlalix.voicemash.ui.baseclip;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.viewholder.BaseViewHolder;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class BaseMusicClipPostViewHolder<T extends View> extends BaseViewHolder{

    public TextView postDescTextView;
    public TextView authorNameTextView;
    public ImageView authorImageView;

    private ParseObject mMusicClipPostObj;



    /**
     * This constructor leaves all three view fields null; the adapter uses the one that takes a
     * context.
     */
    public BaseMusicClipPostViewHolder(View view){
        super(view);
    }

    public void setMusicClipPostObj(ParseObject mMusicClipPostObj) {
        this.mMusicClipPostObj = mMusicClipPostObj;

        // The author may arrive as an unfetched pointer. The row fills in only after it is
        // fetched, with the callback delivered on the main thread, and only if the holder still
        // shows this post by then.
        ParseObject author = mMusicClipPostObj.getParseUser("author");
        // The callback uses the parameter it captures, which shadows the field, to tell which post
        // the request was made for.
        GetCallback<ParseObject> getPostAuthorCallback = new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The comparison is by reference, so a holder rebound to a different post in the
                // meantime ignores the reply, and on a fetch error the views keep whatever they
                // showed.
                if (e == null && mMusicClipPostObj == BaseMusicClipPostViewHolder.this.mMusicClipPostObj) {
                    // The anonymous flag lives on the post, so it hides the author even after the
                    // author was fetched.
                    if (BaseMusicClipPostViewHolder.this.mMusicClipPostObj.getBoolean("useAnonymous")) {
                        Glide.with(BaseMusicClipPostViewHolder.this.getContext())
                                .load(R.drawable.ic_anonymous)
                                .transform(new RoundedCorners(AndroidUtilities.dp(22)))
                                .into(authorImageView);
                        // A fixed label stands in for the nickname.
                        authorNameTextView.setText("匿名");
                    } else {
                        // A 100 by 100 thumbnail of the head picture is requested, and the
                        // placeholder shows until it loads.
                        ParseFile authorHeadPic = object.getParseFile(("userHeadPic"));
                        Glide.with(BaseMusicClipPostViewHolder.this.getContext())
                                .load(VMUtil.getThumbnailURLForFile(100,100, authorHeadPic))
                                .placeholder(R.drawable.ic_user_profile_24dp)
                                .transform(new RoundedCorners(AndroidUtilities.dp(22)))
                                .into(authorImageView);
                        authorNameTextView.setText(object.getString("nickname"));
                    }

                    // A null or empty description hides the view entirely; visibility is set on
                    // both branches because holders are reused for other posts.
                    if (BaseMusicClipPostViewHolder.this.mMusicClipPostObj.getString("desc") == null || BaseMusicClipPostViewHolder.this.mMusicClipPostObj.getString("desc").length() == 0) {
                        postDescTextView.setVisibility(View.GONE);
                    } else {
                        postDescTextView.setVisibility(View.VISIBLE);
                        postDescTextView.setText(BaseMusicClipPostViewHolder.this.mMusicClipPostObj.getString("desc"));
                    }

                }
            }
        };
        // The network is skipped when the author already has data, for example when the list query
        // included it.
        author.fetchIfNeededInBackground(getPostAuthorCallback);
    }

    public BaseMusicClipPostViewHolder(Context context, View view){
        super(context, view);
        // Each view is looked up once per holder here and reused on every later bind.
        authorImageView = view.findViewById(R.id.cell_base_clip_post_rank_author_imageview);
        authorNameTextView = view.findViewById(R.id.cell_base_clip_post_rank_author_name_textview);
        postDescTextView = view.findViewById(R.id.cell_base_clip_post_rank_desc_textview);
    }
}
