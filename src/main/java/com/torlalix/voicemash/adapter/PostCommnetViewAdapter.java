/*
 * Binds a list of Parse comment objects to cells in a comment list hosted by a fragment. Each bind
 * shows an author badge when the comment's fromUser is the post's author, and wires three
 * handlers. A tap, or the delete item of the long-press menu, hands the comment to the host
 * fragment by replacing its arguments Bundle. An avatar tap loads the commenter and opens their
 * profile, then dismisses the host. Binding the last row reports bottom-reached, so the host can
 * fetch more and swap the list through setmDataSet.
 */
package com.torlalix.voicemash.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.dialog.CommentDialogFragment;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.ui.viewholder.PostCommentViewHolder;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.List;

public class PostCommnetViewAdapter extends RecyclerView.Adapter<PostCommentViewHolder>{
    private List<ParseObject> mDataSet;
    /**
     * Held weakly, so once the post is collected get() returns null and no cell shows the author
     * badge.
     */
    private WeakReference<ParseObject> mRefMusicClipPostObjectWeakReference;
    /**
     * Host fragment that supplies the Context, receives the arguments Bundles and, on the avatar
     * path, is cast to CommentDialogFragment, so it must be that type for that path.
     */
    private Fragment mFragmentContext;
    //这里我们定义了一个接口对象
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    /**
     * Keeps the caller's list itself, so the list is shared with the caller rather than copied.
     */
    public PostCommnetViewAdapter(List<ParseObject> dataSet, Fragment fContext,
                                  ParseObject refMusicClipPostObject){
        mDataSet = dataSet;
        mRefMusicClipPostObjectWeakReference = new WeakReference<>(refMusicClipPostObject);
        mFragmentContext = fContext;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @NonNull
    @Override
    public PostCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_post_comment, parent, false);
        // The holder is built with the parent's Context, the same one used to inflate the cell.
        return new PostCommentViewHolder(parent.getContext(), view);
    }

    public void setOnScrollableViewBottomReachedListener(
            OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter, or getItemCount and binding
     * read the new list against stale row positions.
     */
    public void setmDataSet(List<ParseObject> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull PostCommentViewHolder holder, int position) {
        final ParseObject commentParseObject = mDataSet.get(position);
        holder.setCommentObj(commentParseObject);
        // Visible only when the post is still reachable and its author's objectId equals the
        // comment's fromUser objectId, e.g. "a1" against "a1"; any other case sets GONE, which
        // also clears a badge left on a recycled cell.
        if (mRefMusicClipPostObjectWeakReference.get() != null &&
                mRefMusicClipPostObjectWeakReference.get()
                        .getParseUser("author")
                        .getObjectId().equals(commentParseObject.getParseUser("fromUser")
                        .getObjectId())) {
            holder.isAuthorFlagTextView.setVisibility(View.VISIBLE);
        } else {
            holder.isAuthorFlagTextView.setVisibility(View.GONE);
        }
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hand the tapped comment to the dialog fragment through its arguments
                Bundle bundle = new Bundle();
                bundle.putParcelable(CommentDialogFragment.CONTEXT_COMMENT_OBJ_KEY, commentParseObject);
                // Replaces whatever arguments the host held, so only the last tapped comment is
                // carried.
                mFragmentContext.setArguments(bundle);
            }
        });
        holder.getView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the current user's own comments get the menu; for others false is returned,
                // so the long-press is not consumed.
                if (commentParseObject.getParseUser("fromUser")
                        .getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                    PopupMenu popupMenu = new PopupMenu(mFragmentContext.getContext(),
                            holder.commentTextView);
                    popupMenu.inflate(R.menu.menu_post_comment_action);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.menu_post_comment_action_copy) {
                                // Copies the text the cell is showing, not a field read from the
                                // ParseObject.
                                ClipboardManager clipboard = (ClipboardManager) mFragmentContext
                                        .getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("comment",
                                        holder.commentTextView.getText());
                                clipboard.setPrimaryClip(clip);
                            } else if (item.getItemId() == R.id.menu_post_comment_action_delete) {
                                // A delete request carries two entries, the action name and the
                                // comment to remove, both read by the host from its arguments.
                                Bundle bundle = new Bundle();
                                bundle.putString(CommentDialogFragment.ACTION_FROM_ADAPTER,
                                        CommentDialogFragment.ACTION_DELETE_COMMENT);
                                bundle.putParcelable(CommentDialogFragment.COMMENT_OBJ_TO_DELETE,
                                        commentParseObject);
                                mFragmentContext.setArguments(bundle);
                            }
                            // Both menu branches report the click as not handled.
                            return false;
                        }
                    });
                    popupMenu.show();
                    // Returning true consumes the long-press so it is not treated as a plain tap
                    // as well.
                    return true;
                } else {
                    return false;
                }

            }
        });
        holder.userHeadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loads the detailed user record by id before opening the profile. On error
                // nothing opens and the sheet stays.
                VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(commentParseObject
                        .getParseUser("fromUser").getObjectId())
                        .getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (e == null) {
                            // The profile is built from the user the query returned, not from the
                            // comment's fromUser pointer.
                            UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(user);
                            ViewUtil.NavHelper.navigateToFragment(mFragmentContext.getContext(),
                                    userProfileFragment);
                            //close dialog window now
                            ((CommentDialogFragment)mFragmentContext).dismiss();
                        }
                    }
                });
            }
        });
        // Fires each time the final row is bound; with 20 comments that is position 19, and it
        // fires again if that cell is rebound while scrolling, so the listener sees repeats.
        if (position == mDataSet.size() - 1) {
            if (onScrollableViewBottomReachedListener != null) {
                onScrollableViewBottomReachedListener.onBottomReached(position);
            }
        }
    }
}
