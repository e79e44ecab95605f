/*
 * Pages posts from "VM_MusicClipPost" into a list the adapter shares by reference. refresh resets
 * the end-of-data flag and reloads the first page; on the featured filter it also reloads the ten
 * most-liked posts into hotPostList. Reaching the bottom loads the next page, skipping as many
 * rows as are already shown. Both lists are changed in place and followed by notifyDataSetChanged.
 */
package com.torlalix.voicemash.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.Refreshable;
import com.torlalix.voicemash.adapter.SongCellViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of posts, 10 at a time: the featured ones (headed by the most liked), a user's works or
 * the works a user liked, as "filterType" and "refUser" in the arguments say.
 */
public class FeatureSongListFragment extends Fragment implements Refreshable {
    private int filterType = HomeFragment.SONGLISTFILTER_FEATURED;
    private ParseUser refUser;
    /**
     * The adapter holds this very list, so it is cleared and refilled in place and never
     * reassigned.
     */
    private final List<ParseObject> displayedPostList = new ArrayList<>();
    private final List<ParseObject> hotPostList = new ArrayList<>();
    private SongCellViewAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set when an appended page comes back empty, and cleared only by refresh.
     */
    private boolean outOfCloudData = false;
    /**
     * True while a page query is in flight. It gates bottom-reached loads only, not refresh.
     */
    private boolean loading = false;

    public static FeatureSongListFragment newInstance(Bundle args) {
        FeatureSongListFragment fragment = new FeatureSongListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filterType = getArguments().getInt("filterType", HomeFragment.SONGLISTFILTER_FEATURED);
            refUser = getArguments().getParcelable("refUser");
        }
        // Built in onCreate, so the adapter and its data outlive the fragment's view.
        mAdapter = new SongCellViewAdapter(displayedPostList, this, hotPostList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feature_song_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.feature_song_list_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this::refresh);
        RecyclerView recyclerView = view.findViewById(R.id.feature_song_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter.setOnScrollableViewBottomReachedListener(position -> {
            // Callbacks that arrive while a page is loading, or after the data has run out, are
            // dropped.
            if (!outOfCloudData && !loading) {
                loadData(false);
            }
        });
        recyclerView.setAdapter(mAdapter);
        // When the view is recreated with rows already loaded, they are shown without a new query.
        if (displayedPostList.isEmpty()) {
            refresh();
        }
        return view;
    }

    @Override
    public void refresh() {
        outOfCloudData = false;
        loadData(true);
        if (filterType == HomeFragment.SONGLISTFILTER_FEATURED) {
            // Uses the same published filter but without the featured condition, ranked by likes.
            ParseQuery<ParseObject> hotQuery = publishedPostQuery();
            hotQuery.orderByDescending("likeCount");
            hotQuery.setLimit(10);
            hotQuery.findInBackground((objects, e) -> {
                // On error the previous hot list stays.
                if (e == null) {
                    hotPostList.clear();
                    hotPostList.addAll(objects);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private ParseQuery<ParseObject> publishedPostQuery() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicClipPost");
        // whereNotEqualTo also matches posts that have no "del" field at all.
        query.whereNotEqualTo("del", true);
        query.whereEqualTo("publishStatus", "Published");
        // The included pointers come back as fetched objects, so cells can read the author, clip
        // and tagged users without further queries.
        query.include("author");
        query.include("refMusicClip");
        query.include("at");
        return query;
    }

    private void loadData(boolean replaceData) {
        ParseQuery<ParseObject> query = publishedPostQuery();
        if (filterType == HomeFragment.SONGLISTFILTER_USERWORK) {
            query.whereEqualTo("author", refUser);
        } else if (filterType == HomeFragment.SONGLISTFILTER_ILIKED) {
            // Matches posts whose relateLikers contains refUser.
            query.whereEqualTo("relateLikers", refUser);
        } else {
            query.whereEqualTo("featured", true);
        }
        query.orderByDescending("createdAt");
        query.setLimit(10);
        if (!replaceData) {
            // With 20 rows shown, skip 20 fetches rows 21 to 30.
            query.setSkip(displayedPostList.size());
        }
        loading = true;
        query.findInBackground((objects, e) -> {
            loading = false;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // On error the spinner still stops and the list stays as it was.
            if (e != null) {
                return;
            }
            if (replaceData) {
                // The list is cleared only when the new page arrives, so old rows stay visible
                // during a refresh.
                displayedPostList.clear();
            } else if (objects.isEmpty()) {
                // A short but non-empty page does not set this; the next bottom-reached load
                // returns empty and sets it then.
                outOfCloudData = true;
            }
            displayedPostList.addAll(objects);
            mAdapter.notifyDataSetChanged();
        });
    }
}
