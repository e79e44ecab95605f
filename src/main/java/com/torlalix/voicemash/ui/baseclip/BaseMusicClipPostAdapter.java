/*
 * Binds a list of Parse post objects to recycler view rows and opens a detail screen when a row is
 * tapped. Each bind hands the post to the view holder, which fills its own views. It also attaches
 * a click handler that queries the post again in detail, replaces the audio player's item and
 * navigates. When the last position is bound, it notifies the bottom-reached listener so the owner
 * can load another page. The list is held by reference and swapped through setmDataSet, which does
 * not notify, so callers must call a notify method afterwards.
 */
package com.torlalix.voicemash.ui.baseclip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class BaseMusicClipPostAdapter extends RecyclerView.Adapter<BaseMusicClipPostViewHolder> {

    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;
    private List<ParseObject> mDataSet;
    private Fragment mFragmentContext;

    public BaseMusicClipPostAdapter(List<ParseObject> dataSet, Fragment fragmentContext){
        this.mDataSet=dataSet;
        this.mFragmentContext=fragmentContext;
        // With stable ids, RecyclerView can match rows to items across notifyDataSetChanged, so
        // getItemId must give the same value for the same post at any position.
        setHasStableIds(true);
    }

    private void gotoSongDetailFragment(ParseObject musicClipPostObj) {
        if (musicClipPostObj != null) {
            // The tapped object may carry only a few selected keys, so the post is queried again
            // by its object id before anything else happens.
            ParseQuery query = VMUtil.ParseHelper.getOneDetailedPostQueryWithPostId(musicClipPostObj.getObjectId());
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject detailedMusicClipPostObj, ParseException e) {
                    // On a query error nothing happens, so the tap has no visible effect.
                    if (e == null) {
                        // The player's item is replaced with the detailed post before navigation
                        // starts.
                        AudioPlayerManager.sharedAudioPlayerManager().replaceItem(detailedMusicClipPostObj);
                        ViewUtil.NavHelper.navigateToSongDetailFragment(mFragmentContext.getContext(), detailedMusicClipPostObj);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the int hash of the objectId string widened to long, so it follows the post
        // rather than its position in the list.
        return mDataSet.get(position).getObjectId().hashCode();
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }

    public void setmDataSet(List<ParseObject> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public void onBindViewHolder(BaseMusicClipPostViewHolder holder, int position) {
        final ParseObject musicClipPostObj = mDataSet.get(position);
        holder.setMusicClipPostObj(musicClipPostObj);
        // A fresh listener is attached on every bind so that it captures this position's post, and
        // a recycled row never opens the post it showed before.
        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSongDetailFragment(musicClipPostObj);
            }
        });

        // This fires on every bind of the last position, including rebinds; with 10 items, binding
        // position 9 calls it each time, so the listener must ignore repeats itself.
        if (position == mDataSet.size()-1 && onScrollableViewBottomReachedListener != null) {
            onScrollableViewBottomReachedListener.onBottomReached(position);
        }
    }

    @NonNull
    @Override
    public BaseMusicClipPostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_base_clip_post_rank, parent, false);

        // Passing the context selects the holder constructor that looks up the row's views.
        return new BaseMusicClipPostViewHolder<View>(parent.getContext(), itemLayoutView);
    }
}
