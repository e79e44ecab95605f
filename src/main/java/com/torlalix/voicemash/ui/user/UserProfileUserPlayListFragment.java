package com.torlalix.voicemash.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.UserPlayListCellViewAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the playlists a user created or liked, 20 per page, and loads the next page when the list
 * is scrolled to the bottom.
 */
public class UserProfileUserPlayListFragment extends Fragment {

    public static final String ARG_USER = "user";

    private ParseUser mUser;
    private List<ParseObject> displayPlaylistList = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private UserPlayListCellViewAdapter mAdapter;
    private boolean mNomoredataToLoad = false;
    private boolean loading = false;

    public UserProfileUserPlayListFragment() {
        // Required empty public constructor
    }

    /**
     * loadMore true appends the next page, and false replaces the list with the first page. The
     * list and the end flag change only in the async callback. On error, nothing changes. While a
     * request is pending, loading is set.
     */
    private void loadPlayList(final boolean loadMore) {
        ParseQuery<ParseObject> playListQuery = ParseQuery.getQuery("VM_MusicPlayList");
        playListQuery.whereEqualTo("creator", mUser);
        playListQuery.whereNotEqualTo("del", true);

        ParseQuery<ParseObject> playListLiker = ParseQuery.getQuery("VM_MusicPlayList");
        playListLiker.whereEqualTo("relateLikers", mUser);
        playListLiker.whereNotEqualTo("del", true);

        List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
        queries.add(playListQuery);
        queries.add(playListLiker);
        // OR of both queries gives playlists the user created plus playlists the user liked. Each
        // side excludes rows whose "del" is true.
        ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
        mainQuery.setMaxCacheAge(60 * 1000);
        // A cached result younger than 60 seconds (60 * 1000 ms) is used if there is one.
        // Otherwise the query goes to the network.
        mainQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        // Someone viewing another user's profile sees only that user's public playlists. The owner
        // sees all of them.
        if (!ParseUser.getCurrentUser().getObjectId().equals(mUser.getObjectId())) {
            mainQuery.whereEqualTo("public", true);
        }

        mainQuery.setLimit(20);

        mainQuery.orderByDescending("updatedAt");

        if (loadMore) {
            // Skip equals the number of rows already shown. For example, with 40 loaded the next
            // request starts at the 41st row.
            mainQuery.setSkip(displayPlaylistList.size());
        }

        loading = true;
        mainQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                loading = false;
                if (e == null){
                    // A page shorter than the limit of 20 means the server has no more rows. If
                    // the last page is exactly 20 rows, one more request returns empty before
                    // loading stops.
                    if (objects.size() < 20) {
                        mNomoredataToLoad = true;
                    }else{
                        mNomoredataToLoad = false;
                    }

                    if(!loadMore) {
                        displayPlaylistList.clear();
                    }

                    displayPlaylistList.addAll(objects);

                    mAdapter.setmDataSet(displayPlaylistList);
                    mAdapter.notifyDataSetChanged();

                }
            }
        });
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param user User Param.
     * @return A new instance of fragment UserProfileUserPlayListFragment.
     */
    public static UserProfileUserPlayListFragment newInstance(ParseUser user) {
        UserProfileUserPlayListFragment fragment = new UserProfileUserPlayListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Another factory method taking a prepared arguments bundle.
     *
     * @param params fragment arguments
     * @return UserProfileUserPlayListFragment
     */
    public static UserProfileUserPlayListFragment newInstance(Bundle params) {
        UserProfileUserPlayListFragment fragment = new UserProfileUserPlayListFragment();

        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUser = getArguments().getParcelable(ARG_USER);

            mAdapter = new UserPlayListCellViewAdapter(displayPlaylistList,this, mUser);
        }

        loadPlayList(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_user_profile_user_play_list, container, false);

        mRecyclerView = view.findViewById(R.id.user_profile_user_play_list_recycler_view);

        mAdapter.setmDataSet(displayPlaylistList);

        mAdapter.setOnScrollableViewBottomReachedListener(new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // After a short page the listener removes itself, so reaching the bottom no longer
                // sends requests. Nothing is sent while a page is pending.
                if (loading) {
                    return;
                }
                if (!mNomoredataToLoad) {
                    loadPlayList(true);
                } else {
                    mAdapter.setOnScrollableViewBottomReachedListener(null);
                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }
}
