/*
 * Shows a paged list of the users that a reference user follows, or of the users who follow that
 * user, queried from Parse and displayed in a RecyclerView. newInstance packs the display type and
 * reference user into arguments; onCreate unpacks them and starts the first query, and
 * onCreateView builds the toolbar and the adapter. A bottom-reached listener on the adapter
 * requests further pages. The query callbacks, the listener and the adapter share one list and the
 * loading and outOfCloudData flags.
 */
package com.torlalix.voicemash.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.UserListCellViewAdapter;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserListFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate, so both must use the same
     * constants.
     */
    private static final String ARG_REFUSER = "ref_user";
    private static final String ARG_USER_DISPLAY_TYPE = "display_type";

    private RecyclerView recyclerView;
    private UserListCellViewAdapter mAdapter;
    private Toolbar toolbar;
    private ParseUser mRefUser;
    // 0: users the ref user follows; otherwise: users following the ref user
    private int mUserDisplayType;
    /**
     * The adapter is handed this same list instance, so callbacks edit it in place. Its size also
     * serves as the skip offset for the next page.
     */
    private List<ParseUser> displayedUserLists = new ArrayList<>();
    /**
     * Set only when a query succeeds with zero rows. The bottom-reached listener checks it to stop
     * paging.
     */
    private boolean outOfCloudData = false;
    private boolean loading = false;

    /**
     * Loads one page of up to 20 users; refresh is unused and loadMore appends the page instead of
     * replacing the list. loading is set until the page arrives.
     */
    private void loadUserData(boolean refresh, boolean loadMore){
        loading = true;
        // Both branches are identical apart from the class queried ("Followee" or "Follower") and
        // the pointer key that is included and read back.
        if (mUserDisplayType == 0) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Followee");
            query.whereEqualTo("user", mRefUser);
            query.include("followee");
            // selectKeys limits the included user to its head picture, nickname and bio fields
            // rather than fetching the whole user object.
            query.selectKeys(Arrays.asList("followee.userHeadPic", "followee.nickname", "followee.bio"));
            query.setLimit(20);
            if (loadMore) {
                // Example: after two full pages the list holds 40 users, so skip 40 with limit 20
                // returns rows 41 to 60 in the same createdAt-descending order.
                query.setSkip(displayedUserLists.size());
            }
            query.orderByDescending("createdAt");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    // Cleared before the error check, so a failed request still lets the next
                    // scroll to the bottom retry.
                    loading = false;
                    if (e == null && objects.size() == 0){
                        outOfCloudData = true;
                    }
                    if (e != null || objects == null){
                        return;
                    }
                    // A first load replaces any existing rows, while a load-more keeps them and
                    // appends.
                    if (!loadMore){
                        displayedUserLists.clear();
                    }
                    for (ParseObject object : objects) {
                        ParseUser followee = object.getParseUser("followee");
                        displayedUserLists.add(followee);
                    }
                    // Hands the adapter the same shared list again, then forces a full redraw
                    // because rows may have been both cleared and added.
                    mAdapter.setmDataSet(displayedUserLists);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }else{
            // Mirror of the branch above, reading the "follower" pointer of Follower rows.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Follower");
            query.whereEqualTo("user", mRefUser);
            query.include("follower");
            query.selectKeys(Arrays.asList("follower.userHeadPic", "follower.nickname", "follower.bio"));
            query.setLimit(20);
            if (loadMore) {
                query.setSkip(displayedUserLists.size());
            }
            query.orderByDescending("createdAt");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    loading = false;
                    if (e == null && objects.size() == 0){
                        outOfCloudData = true;
                    }
                    if (e != null || objects == null){
                        return;
                    }
                    if (!loadMore){
                        displayedUserLists.clear();
                    }
                    for (ParseObject object : objects) {
                        ParseUser follower = object.getParseUser("follower");
                        displayedUserLists.add(follower);
                    }
                    mAdapter.setmDataSet(displayedUserLists);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Preferred way to create the fragment, because onCreate only loads data when these arguments
     * are present.
     */
    public static UserListFragment newInstance(int display_type, ParseUser refUser) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_DISPLAY_TYPE, display_type);
        args.putParcelable(ARG_REFUSER, refUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView runs before this method, so toolbar is already assigned when it is
        // installed as the support action bar here.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow simply delegates to the host activity's normal back handling.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mRefUser stays null and no query is started.
        if (getArguments() != null) {
            mRefUser = getArguments().getParcelable(ARG_REFUSER);
            mUserDisplayType = getArguments().getInt(ARG_USER_DISPLAY_TYPE);
            // The first page is requested before the view exists, and its callback runs later on
            // completion.
            loadUserData(false, false);
        }
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        // Walks the menu items already supplied by the host and leaves only the playing-indicator
        // item visible.
        for (int i = 0; i < menu.size(); i ++){
            if (menu.getItem(i).getItemId() == R.id.menu_actionbar_playing_indicator){
                menu.getItem(i).setVisible(true);
            }else{
                menu.getItem(i).setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);

        toolbar = view.findViewById(R.id.user_list_toolbar);
        ViewGroup.MarginLayoutParams toolbarMarginLayoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Pushes the toolbar down by the status bar height so it sits below the status bar.
        toolbarMarginLayoutParams.topMargin = ViewUtil.getStatusBarSize();

        // The title wording depends on the display type and on whether the reference user's object
        // id matches the current user's. For another user, the title includes that user's
        // nickname.
        if (mUserDisplayType== 0){

            if (mRefUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
                toolbar.setTitle("我关注的人");
            }else{
                toolbar.setTitle(mRefUser.getString("nickname") + "关注的人");
            }
        }else {
            if (mRefUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
                toolbar.setTitle("关注我的人");
            }else{
                toolbar.setTitle("关注" + mRefUser.getString("nickname") + "的人");
            }
        }

        recyclerView = view.findViewById(R.id.user_list_recycler_view);

        // Set RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is built with a throwaway empty list and then immediately pointed at
        // displayedUserLists. It also receives this fragment, the display type and the reference
        // user.
        mAdapter = new UserListCellViewAdapter(new ArrayList<ParseUser>(), this, mUserDisplayType, mRefUser);
        mAdapter.setmDataSet(displayedUserLists);

        mAdapter.setOnScrollableViewBottomReachedListener(new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int currentPage) {
                // Once an empty page has arrived, the listener removes itself and no further
                // queries are sent. Nothing is sent while a page is pending.
                if (outOfCloudData){
                    mAdapter.setOnScrollableViewBottomReachedListener(null);
                    return;
                }
                if (loading){
                    return;
                }
                // loadMore is true, so the next page is appended after the rows already shown.
                loadUserData(false, true);
            }
        });
        recyclerView.setAdapter(mAdapter);

        return view;
    }
}
