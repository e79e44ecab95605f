/*
 * Shows published posts that reference one base music clip, ten at a time, either from the last
 * month newest first or all of them by like count. onCreate reads the filter and clip from the
 * arguments and starts the first load before any view exists. onCreateView builds the list and
 * registers a bottom-reached callback that requests the next page, skipping the posts already
 * shown. The loading and outOfCloudData flags, both set and read on the UI thread, stop a page
 * from being requested twice or after the data has run out. Results either replace or extend
 * displayedPostList, which is shared with the adapter by reference.
 */
package com.torlalix.voicemash.ui.baseclip;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BaseMusicClipPostListFragment extends Fragment {

    public static final int FILTER_TYPE_RECENT = 0;
    public static final int FILTER_TYPE_ALL = 1;

    private static final String TAG = BaseMusicClipPostListFragment.class.getSimpleName();

    public static final String ARG_FILTER = "filter_type";
    public static final String ARG_BASE_CLIP = "base_clip";

    /**
     * Created at field initialisation with an empty list; onCreateView hands it displayedPostList.
     */
    public BaseMusicClipPostAdapter mAdapter = new BaseMusicClipPostAdapter(new ArrayList<ParseObject>(), this);
    private RecyclerView mainRecyclerView;

    /**
     * The same list object the adapter reads; a replacing load swaps the reference, so the adapter
     * has to be given the new one.
     */
    public List<ParseObject> displayedPostList = new ArrayList<>();

    private ParseObject mBaseMusicClipObj;

    /**
     * Stays RECENT when no arguments or no filter value are supplied.
     */
    private int filterType = FILTER_TYPE_RECENT;

    /**
     * Set once an appended page comes back empty and never cleared here, which ends paging for
     * this fragment instance.
     */
    private boolean outOfCloudData = false;
    private boolean loading = false;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param filterType the filter type.
     * @param baseClip the base music clip.
     * @return A new instance of fragment BaseMusicClipPostListFragment.
     */
    public static BaseMusicClipPostListFragment newInstance(int filterType, ParseObject baseClip) {
        BaseMusicClipPostListFragment fragment = new BaseMusicClipPostListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FILTER, filterType);
        // The clip is stored as a Parcelable so that onCreate can read it back with getParcelable.
        args.putParcelable(ARG_BASE_CLIP, baseClip);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * replaceData swaps the list for the results; atBottom skips as many posts as are already
     * shown, so with 20 shown the query returns the 21st to 30th in its ordering.
     */
    public void loadData(final boolean replaceData, boolean atBottom) {
        ParseQuery query = ParseQuery.getQuery("VM_MusicClipPost");
        // A not-equal match also keeps posts that have no del field at all.
        query.whereNotEqualTo("del",true);
        if (this.filterType == FILTER_TYPE_ALL) {
            query.orderByDescending("likeCount");
        } else if (this.filterType == FILTER_TYPE_RECENT) {
            // The window starts one calendar month before the moment of the query, in the device's
            // time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -1);
            query.whereGreaterThanOrEqualTo("createdAt", calendar.getTime());
            query.orderByDescending("createdAt");
        }

        query.whereEqualTo("refMusicClip", mBaseMusicClipObj);
        query.include("author");
        query.include("refMusicClip");
        query.whereEqualTo("publishStatus", "Published");
        // Only these keys come back, so other fields are absent on the listed objects, which is
        // why the adapter queries a post again when it is tapped.
        query.selectKeys(Arrays.asList("author.userHeadPic","author.nickname","desc","useAnonymous"));
        query.setLimit(10);
        if (atBottom) {
            // The skip count is taken when the query is built, so pages line up only if the
            // ordering stays stable between requests.
            query.setSkip(displayedPostList.size());
        }

        // Set before the request and cleared in the continuation, so the bottom callback sends no
        // second request while this one is pending.
        loading = true;
        query.findInBackground().continueWith(new Continuation<List<ParseObject>, Object>() {
            @Override
            public Object then(Task<List<ParseObject>> task) throws Exception {
                loading = false;
                // A failed task yields a null result, so only the loading flag changes.
                if (task.getResult() != null) {
                    if (replaceData) {
                        // This path never sets outOfCloudData, even when the result is empty.
                        displayedPostList = task.getResult();
                    } else {
                        displayedPostList.addAll(task.getResult());
                        // An empty appended page marks the end, and returns before redrawing
                        // because nothing was added.
                        if (task.getResult().isEmpty()) {
                            BaseMusicClipPostListFragment.this.outOfCloudData = true;
                            return null;
                        }
                    }
                    // The continuation runs on the UI thread, where the adapter reads the list; the
                    // adapter update is posted to the recycler view.
                    mainRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is given the current reference because a replacing load
                            // may have swapped the list; the post requires mainRecyclerView, which
                            // onCreateView assigns.
                            mAdapter.setmDataSet(displayedPostList);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR, null);
    }

    /**
     * The framework recreates fragments through this no-argument constructor and then restores
     * their arguments.
     */
    public BaseMusicClipPostListFragment() {
        // Required empty public constructor

    }

    public static BaseMusicClipPostListFragment newInstance(Bundle args) {
        BaseMusicClipPostListFragment fragment = new BaseMusicClipPostListFragment();
        if (args != null) {
            // With null args no arguments are set, so onCreate keeps the RECENT filter and a null
            // clip.
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filterType = getArguments().getInt(ARG_FILTER, FILTER_TYPE_RECENT);
            mBaseMusicClipObj = getArguments().getParcelable(ARG_BASE_CLIP);
        }
        // The first page is appended with no skip, and is requested before the view exists.
        loadData(false, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_base_music_clip_post_list, container, false);
        mainRecyclerView = view.findViewById(R.id.base_music_clip_post_list_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mainRecyclerView.setLayoutManager(mLayoutManager);
        // Hands over the current list, which a load that finished earlier may already have filled.
        mAdapter.setmDataSet(displayedPostList);
        mAdapter.setOnScrollableViewBottomReachedListener(new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // After an empty page, no more requests are sent, nor while a page is pending.
                if (BaseMusicClipPostListFragment.this.outOfCloudData || loading) {
                    return;
                }
                // Appends the next page, with the skip equal to the number of posts shown.
                loadData(false, true);
                Log.d(TAG, "onBottomReached: "+ position);
            }
        });
        mainRecyclerView.setAdapter(mAdapter);
        return view;

    }

}
