/*
 * Shows mixed search results, made up of playlists, users and base music clips, in one
 * RecyclerView with one view type per kind. getItemViewType classifies each ParseObject,
 * onCreateViewHolder picks the layout and holder class for that code, and onBindViewHolder
 * dispatches on the holder's runtime class. Clip cells get two handlers. Each handler re-queries
 * BaseMusicClip by objectId, reading the cache first, and then either starts RecordActivity or
 * navigates to the clip's rank fragment. The list is held by reference and can be replaced with
 * setmDataSet.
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
import com.torlalix.voicemash.ui.viewholder.BaseViewHolder;
import com.torlalix.voicemash.ui.viewholder.search.SearchResultBaseClipCellViewHolder;
import com.torlalix.voicemash.ui.viewholder.search.SearchResultPlayListCellViewHolder;
import com.torlalix.voicemash.ui.viewholder.search.SearchResultUserCellViewHolder;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/** limit the object to BaseMusicClip/Playlist/UserParseObject */
public class SearchResultCellViewAdapter extends RecyclerView.Adapter<BaseViewHolder>{

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; the three
     * values must stay distinct.
     */
    private static final int CELL_TYPE_PLAYLIST = 0;
    private static final int CELL_TYPE_BASECLIP = 1;
    private static final int CELL_TYPE_USER = 2;

    private List<ParseObject> mDataSet;
    private Fragment mFragmentContext;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    public SearchResultCellViewAdapter(List<ParseObject> dataSet, Fragment fContext){
        mDataSet = dataSet;
        mFragmentContext = fContext;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        final ParseObject parseObject = mDataSet.get(position);
        // The class name is checked first, then ParseUser; every other object, whatever its class,
        // falls through to the clip type.
        if (parseObject.getClassName().equals("VM_MusicPlayList")) {
            return CELL_TYPE_PLAYLIST;
        } else if (parseObject instanceof ParseUser){
            return CELL_TYPE_USER;
        } else{
            return CELL_TYPE_BASECLIP;
        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The last else covers every code other than playlist and user, so a holder is returned
        // for any viewType.
        BaseViewHolder baseViewHolder = null;
        if (viewType == CELL_TYPE_PLAYLIST) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_playlist_item, parent, false);
            baseViewHolder = new SearchResultPlayListCellViewHolder(parent.getContext(), view);
        } else if (viewType == CELL_TYPE_USER) {
            //Borrow the playlistviewholder layout
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_playlist_item, parent, false);
            // The user holder is built over the playlist cell layout.
            baseViewHolder = new SearchResultUserCellViewHolder(parent.getContext(), view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_search_result_base_clip_item, parent, false);
            baseViewHolder = new SearchResultBaseClipCellViewHolder(parent.getContext(), view);
        }
        return baseViewHolder;
    }

    public void setOnScrollableViewBottomReachedListener(
            OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter so row counts and view types
     * are read again.
     */
    public void setmDataSet(List<ParseObject> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        final ParseObject parseObject = mDataSet.get(position);
        // Dispatch follows the view type mapping, so the ParseUser cast in the user branch holds
        // because only ParseUser objects were routed to that holder.
        if (holder instanceof SearchResultPlayListCellViewHolder) {
            ((SearchResultPlayListCellViewHolder) holder).setPlayListParseObject(parseObject);
        } else if (holder instanceof SearchResultUserCellViewHolder) {
            ((SearchResultUserCellViewHolder) holder).setParseUserObject((ParseUser) parseObject);
        } else {
            ((SearchResultBaseClipCellViewHolder) holder).setBaseClipParseObject(parseObject);
            ((SearchResultBaseClipCellViewHolder) holder).recordButton
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the clip from BaseMusicClip by objectId instead of using the bound
                    // object. If the query fails, or the screen has been left meanwhile, nothing
                    // opens.
                    ParseQuery<ParseObject> parseQuery
                            = ParseQuery.getQuery("BaseMusicClip");
                    // Looks the clip up by the bound object's objectId, so the callback works with
                    // whatever record the query returns.
                    parseQuery.whereEqualTo("objectId", parseObject.getObjectId());
                    // CACHE_ELSE_NETWORK returns a cached result if one exists and goes to the
                    // network otherwise.
                    parseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    // Cached results count only while younger than 120000 ms, which is two
                    // minutes.
                    parseQuery.setMaxCacheAge(120000L);
                    parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            if (e == null && mFragmentContext.getActivity() != null) {
                                // The intent is built from the fetched object and the fragment's
                                // Context.
                                mFragmentContext.getActivity().startActivity(RecordActivity
                                        .newIntent(mFragmentContext.getContext(), object));
                            }
                        }
                    });
                }
            });
            ((SearchResultBaseClipCellViewHolder) holder).getView()
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the record button's lookup, with the same cache policy and age, for
                    // a tap on the whole cell.
                    ParseQuery<ParseObject> parseQuery
                            = ParseQuery.getQuery("BaseMusicClip");
                    parseQuery.whereEqualTo("objectId", parseObject.getObjectId());
                    parseQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    parseQuery.setMaxCacheAge(120000L);
                    parseQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // On success, opens the rank screen for the fetched clip through the
                            // fragment's Context; on error nothing happens.
                            if (e == null) {
                                //jump to base music clip relevant fragment
                                ViewUtil.NavHelper.navigateToFragment(mFragmentContext.getContext(),
                                        BaseMusicClipRankFragment.newInstance(object));
                            }
                        }
                    });

                }
            });
        }
    }
}
