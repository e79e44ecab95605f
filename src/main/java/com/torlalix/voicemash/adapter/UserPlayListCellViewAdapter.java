/*
 * Shows a user's playlists as rows, and tapping a row opens that playlist. On a tap the playlist
 * is fetched again by object id, with its creator included, and the result is passed to a new
 * playlist fragment. The user given to the constructor goes to every view holder the adapter
 * creates. Binding the last row calls the bottom-reached listener.
 */
package com.torlalix.voicemash.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.playlist.PlayListFragment;
import com.torlalix.voicemash.ui.viewholder.UserPlayListCellViewHolder;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class UserPlayListCellViewAdapter extends RecyclerView.Adapter<UserPlayListCellViewHolder> {

    public static final int DisplayUserType_Followee = 0;
    public static final int DisplayUserType_Follower = 1;

    private Fragment mFragmentContext;
    private List<ParseObject> mDataSet;
    private ParseUser mRefUser;
    /**
     * Set once in the constructor and passed to each view holder at creation.
     */
    private ParseUser mUser;
    private int mDisplayUserType;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    public UserPlayListCellViewAdapter(List<ParseObject> myDataset, Fragment fragment, ParseUser user) {
        mDataSet = myDataset;
        mFragmentContext = fragment;
        mUser = user;
    }

    @NonNull
    @Override
    public UserPlayListCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_user_playlist, parent, false);
        UserPlayListCellViewHolder vh = new UserPlayListCellViewHolder(parent.getContext(), itemView, mUser);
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
     * Swaps the list reference only; the caller must notify the adapter for rows to change.
     */
    public void setmDataSet(List<ParseObject> dataSet) {
        mDataSet = dataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull UserPlayListCellViewHolder holder, int position) {
        final ParseObject playlistObj = mDataSet.get(position);
        holder.setPlayList(playlistObj);

        //打开歌单
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist is queried again rather than opened from playlistObj, and
                // include("creator") makes the result carry the creator's fields as well as the
                // pointer.
                ParseQuery<ParseObject> playListQuery = ParseQuery.getQuery("VM_MusicPlayList");
                playListQuery.whereEqualTo("objectId", playlistObj.getObjectId());
                playListQuery.include("creator");
                // CACHE_ELSE_NETWORK takes a cached result when one exists within the max age,
                // otherwise it goes to the network: a second tap 30 s after the first is served
                // from cache, and a tap 90 s later queries again.
                playListQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                playListQuery.setMaxCacheAge(60000L); //一分钟的缓存
                playListQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject playlist, ParseException e) {
                        //打开歌单
                        // On error, or with no such playlist, nothing opens.
                        if (e == null) {
                            ViewUtil.NavHelper.navigateToFragment(mFragmentContext.getContext(), PlayListFragment.newInstance(playlist));
                        }
                    }
                });
            }
        });

        // This fires on each bind of the last position, including after scrolling back down, so
        // the listener must tolerate repeated calls for the same position.
        if (position == (mDataSet.size() - 1)) {
            if (onScrollableViewBottomReachedListener != null) {
                onScrollableViewBottomReachedListener.onBottomReached(position);
            }
        }
    }
}
