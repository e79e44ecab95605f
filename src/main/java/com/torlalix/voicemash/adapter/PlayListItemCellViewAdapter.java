/*
 * Lists the entries of a playlist, numbered from 1. Tapping a post entry shows its playing
 * indicator, fetches the detailed post and opens its detail screen. Tapping any other entry opens
 * its rank screen directly. Each row's record button fetches the entry again and opens the record
 * screen with it. Binding the last row calls the bottom-reached listener so more entries can be
 * loaded.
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
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.baseclip.BaseMusicClipRankFragment;
import com.torlalix.voicemash.ui.viewholder.PlayListItemCellViewHolder;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class PlayListItemCellViewAdapter extends RecyclerView.Adapter<PlayListItemCellViewHolder> {
    private List<ParseObject> mDataSet;
    private Fragment mFragmentContext;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    public PlayListItemCellViewAdapter(@NonNull List<ParseObject> dataSet, Fragment context) {
        mDataSet = dataSet;
        mFragmentContext = context;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }

    public void setmDataSet(List<ParseObject> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull final PlayListItemCellViewHolder holder, final int position) {
        final ParseObject parseObject = mDataSet.get(position);
        // Numbers rows from 1, so position 0 shows 1.
        holder.setParseObject(parseObject, position + 1);

        holder.getView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The class name decides the target: post entries go to detail, and everything
                // else is treated as a clip for the rank screen.
                if (parseObject.getClassName().equals("VM_MusicClipPost")) {
                    // The indicator appears at once, before the post loads. Both outcomes then
                    // redraw all rows, which resets it.
                    holder.currentPlayingIndicatorView.setVisibility(View.VISIBLE);
                    ParseQuery<ParseObject> query = VMUtil.ParseHelper.getOneDetailedPostQueryWithPostId(parseObject.getObjectId());
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            //handle error/successful
                            if (e == null) {
                                //pass in post & navigate to detail fragment
                                ViewUtil.NavHelper.navigateToSongDetailFragment(mFragmentContext.getContext(), object);
                                // Redraws after navigating so each row's indicator is rebound from
                                // the holder's own state.
                                notifyDataSetChanged();
                            } else {
                                // Rebinding takes the indicator back to what is playing.
                                notifyDataSetChanged();
                                VMUtil.showAlert("打开失败", e.getMessage(), mFragmentContext.getContext());
                            }
                        }
                    });
                } else {
                    // Non-post entries are passed as they are, with no fetch first.
                    BaseMusicClipRankFragment rankFragment = BaseMusicClipRankFragment.newInstance(parseObject);
                    ViewUtil.NavHelper.navigateToFragment( mFragmentContext.getContext(), rankFragment);
                }
            }
        });


        holder.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The object is fetched again before recording. On error, or when the screen
                // has been left meanwhile, nothing opens.
                parseObject.fetchInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject object, ParseException e) {
                        if (e == null && mFragmentContext.getActivity() != null) {
                            mFragmentContext.getActivity().startActivity(RecordActivity.newIntent(mFragmentContext.getContext(), object));
                        }
                    }
                });
            }
        });

        // Fires on every bind of the last row, rebinds included.
        if (position == mDataSet.size() - 1 && onScrollableViewBottomReachedListener != null) {
            onScrollableViewBottomReachedListener.onBottomReached(position);
        }
    }

    @NonNull
    @Override
    public PlayListItemCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        //read from playlist item cell xml
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_playlist_item, parent, false);
        // All rows use this one layout whatever viewType is passed.
        return new PlayListItemCellViewHolder(parent.getContext(), view);
    }
}
