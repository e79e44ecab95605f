/*
 * Binds a list of Parse users to rows, each with a follow/unfollow button and a tap that opens
 * that user's profile. The ids of users the current user follows are loaded from preferences when
 * the adapter is built. After each successful follow or unfollow they are read again, changed and
 * written back. Every row is then rebound so that button selection matches the stored set. Binding
 * the last position calls the bottom-reached listener, which lets the owner load more users.
 */
package com.torlalix.voicemash.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.ui.viewholder.UserListCellViewHolder;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListCellViewAdapter extends RecyclerView.Adapter<UserListCellViewHolder> {

    /**
     * Values a caller passes as displayUserType; the adapter only stores that value in
     * mDisplayUserType.
     */
    public static final int DisplayUserType_Followee = 0;
    public static final int DisplayUserType_Follower = 1;

    private List<ParseUser> mDataSet;
    private ParseUser mRefUser;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;
    private Fragment mFragmentContext;
    private int mDisplayUserType;

    /**
     * Object ids of users the current user follows, copied from the preference set under the
     * current user's followee key; each bind reads button selection from it.
     */
    private Set<String> followeeIdSet;

    /**
     * The list reference is kept as given, not copied, so the owner must notify the adapter after
     * changing it. The followee set starts empty when preferences hold nothing under the key.
     */
    public UserListCellViewAdapter(List<ParseUser> myDataset, Fragment fragment, int displayUserType, ParseUser refUser) {
        mDataSet = myDataset;
        mFragmentContext = fragment;
        followeeIdSet =  new HashSet<>(PrefsIoUtil.getStringSet(
        VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<String>()));
        mDisplayUserType = displayUserType;
        mRefUser = refUser;
    }

    @NonNull
    @Override
    public UserListCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_user_list, parent, false);
        UserListCellViewHolder vh = new UserListCellViewHolder(parent.getContext(), itemView);
        return vh;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener listener) {
        onScrollableViewBottomReachedListener = listener;
    }

    /**
     * Replaces the list reference only; rows change only after the caller invokes a notify method.
     */
    public void setmDataSet(List<ParseUser> dataSet) {
        mDataSet = dataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull UserListCellViewHolder holder, int position) {
        final ParseUser userObj = mDataSet.get(position);
        holder.setUser(userObj);

        //关注/取消关注功能
        if (followeeIdSet.contains(userObj.getObjectId())) {
            holder.followButton.setSelected(true);
        } else {
            holder.followButton.setSelected(false);
        }
        // A new listener is set on every bind, so a click always acts on the user this row shows
        // now, not on one it showed before recycling.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (view.isSelected()) {
                    //单击，当前已关注，切换成取消关注
                    VMUtil.AccountHelper.followUnFollowUser(userObj, "unfollow", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // On success the set is read again from preferences before the change,
                            // so edits stored since construction are kept; for example, stored {a,
                            // b} and unfollowing b writes {a}.
                            if (e == null) {
                                //更新本机缓存
                                followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(
                                        VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<String>()));
                                followeeIdSet.remove(userObj.getObjectId());
                                PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);
                                //更新UI
                                // By rebinding, which sets each row's button from followeeIdSet:
                                // this holder may show another user by now.
                                notifyDataSetChanged();
                            } else {
                                // On failure the cached set and the button are left as they were,
                                // and only a short toast appears.
                                Toast.makeText(mFragmentContext.getContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Following oneself is refused with a snackbar before any request is sent; the
                    // unfollow branch has no such check.
                    if (userObj.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        VMUtil.showSnackBar(view, "不能关注自己", mFragmentContext.getContext());
                        return;
                    }
                    VMUtil.AccountHelper.followUnFollowUser(userObj, "follow", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                //更新本机缓存
                                followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(
                                        VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<String>()));
                                // Adding an id that is already stored leaves the set unchanged,
                                // because a set ignores duplicates.
                                followeeIdSet.add(userObj.getObjectId());
                                PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);

                                //单击，切换成关注
                                // By rebinding, as for unfollow.
                                notifyDataSetChanged();
                            } else {
                                Toast.makeText(mFragmentContext.getContext(), "关注失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        //打开用户档案
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's user is fetched again with the detailed query before the profile
                // opens; on error nothing opens and no message is shown.
                ParseQuery<ParseUser> delailedUserQuery = VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(userObj.getObjectId());
                delailedUserQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser object, ParseException e) {
                        if (e == null) {
                            //打开用户档案
                            ViewUtil.NavHelper.navigateToFragment(mFragmentContext.getContext(), UserProfileFragment.newInstance(object));
                        }
                    }
                });
            }
        });

        // This fires on every bind of the last position, so scrolling back to the end calls it
        // again and the listener must tolerate repeats; with 20 users, binding position 19 calls
        // onBottomReached(19).
        if (position == (mDataSet.size() - 1)) {
            if (onScrollableViewBottomReachedListener != null) {
                onScrollableViewBottomReachedListener.onBottomReached(position);
            }
        }
    }
}
