/*
 * Shows the signed-in user's profile: follower, followee and like counts from the user's linked
 * userInfo object, the nickname and head picture, and a tab that switches one RecyclerView between
 * the user's cloud posts and local Realm drafts. Posts are fetched from Parse ten at a time,
 * newest first, into displayedLists. A pull-to-refresh replaces that list, and reaching the bottom
 * of the adapter appends the next page, using the list size as the skip. The loading and
 * outOfCloudData flags are shared by the bottom-reached listener, the refresh listener and the
 * query callback, and they stop repeated or endless page requests. User info and drafts are read
 * again on every resume.
 */
package com.torlalix.voicemash.ui.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.material.tabs.TabLayout;
import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.torlalix.voicemash.adapter.DraftSongCellViewAdapter;
import com.torlalix.voicemash.adapter.SongCellViewAdapter;
import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;
import com.torlalix.voicemash.ui.login.LoginActivity;
import com.torlalix.voicemash.ui.settings.SettingsActivity;
import com.torlalix.voicemash.ui.user.UserListFragment;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.FeedbackUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import bolts.Continuation;
import bolts.Task;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class MyProfileFragment extends Fragment {
    /**
     * Created with the fragment rather than with the view, so it outlives view recreation;
     * onCreateView points it at displayedLists.
     */
    public SongCellViewAdapter mAdapter = new SongCellViewAdapter(new ArrayList<>(),this,null);
    private DraftSongCellViewAdapter mDraftAdapter = new  DraftSongCellViewAdapter(new ArrayList<>(),this);

    private MyProfileViewModel myProfileViewModel;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Null until onCreateOptionsMenu runs, and onResume passes it to ViewUtil either way.
     */
    private Menu mOptionsMenu;
    public TabLayout tabLayout;

    public TextView followeeCountTextView;
    public TextView followerCountTextView;
    public TextView likeCountTextView;
    public ImageButton userHeadImageButton;
    public TextView nicknameTextView;
    public LinearLayout followeeLinearLayout;
    public LinearLayout followerLinearLayout;

    private RecyclerView.LayoutManager layoutManager;

    private void updateToolBarAppearance()
    {
        ViewUtil.updatePlayingIndicatorState(mOptionsMenu);
    }

    /**
     * Reads the counts from the current user's userInfo pointer and fetches that object only if
     * its data isn't loaded yet. A user without userInfo is logged out and sent to the login
     * screen, posted through the app handler, and the method returns before touching any view.
     */
    private void updateUserInfoView()
    {
        ParseObject parseObject = ParseUser.getCurrentUser().getParseObject("userInfo");
        if(parseObject == null){
            VoicemashApp.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    ParseUser.logOut();
                    startActivity(new Intent(getContext(), LoginActivity.class));
                }
            });
            return;
        }
        parseObject.fetchIfNeededInBackground(new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject object, ParseException e)
            {
                if (e == null) {
                    // Each count falls back to "0" when the field is missing, so a userInfo with
                    // no counters shows zeros instead of failing on toString.
                    followerCountTextView.setText(object.getNumber("followerCount") != null? object.getNumber("followerCount").toString() : "0");
                    followeeCountTextView.setText(object.getNumber("followeeCount") != null? object.getNumber("followeeCount").toString() : "0");
                    likeCountTextView.setText(object.getNumber("userworkLiked") != null? object.getNumber("userworkLiked").toString() : "0");
                    // set imagebutton img to current user headpic
                    ParseFile parseFile = ParseUser.getCurrentUser().getParseFile("userHeadPic");
                    // With no head picture Glide isn't called, so the button keeps its current
                    // image.
                    if (parseFile != null) {
                        // get thumbnail image for user head pic
                        Glide.with(MyProfileFragment.this.getContext())
                                .load(VMUtil.getThumbnailURLForFile(200, 200, parseFile))
                                .placeholder(R.drawable.ic_user_profile_24dp)
                                .transform(new RoundedCorners(AndroidUtilities.dp(40)))
                                .into(userHeadImageButton);
                    }
                    // The nickname is read from the cached current user, not from the fetched
                    // userInfo object.
                    nicknameTextView.setText(ParseUser.getCurrentUser().getString("nickname"));
                }
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Casting getContext() requires an AppCompatActivity host. The toolbar was found in
        // onCreateView, which runs before this method, and invalidating the menu makes
        // onCreateOptionsMenu run against that toolbar.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
        appCompatActivity.setSupportActionBar(this.toolbar);
        appCompatActivity.supportInvalidateOptionsMenu();
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // getViewModelStore is the fragment's own store, so this lookup and the one in
        // onCreateView return the same instance.
        this.myProfileViewModel = new ViewModelProvider(getViewModelStore(),
                getDefaultViewModelProviderFactory()).get(MyProfileViewModel.class);
    }

    /**
     * Set when a page comes back empty; it blocks further load-more requests until a
     * pull-to-refresh clears it.
     */
    public boolean outOfCloudData = false;
    /**
     * Set while a page is pending, so a bottom-reached event does not request the same page again.
     */
    private boolean loading = false;
    /**
     * Posts for the works tab, newest first. A refresh replaces this reference, so the adapter has
     * to be handed the new list again, which the query callback does.
     */
    public List<ParseObject> displayedLists = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the first page as soon as the fragment is created, so the result can arrive while
        // the view is still being built.
        loadData(false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // These items must already exist in the menu passed in, since nothing is inflated here;
        // findItem would return null otherwise.
        menu.findItem(R.id.menu_actionbar_search).setVisible(false);
        menu.findItem(R.id.menu_my_actionbar_settings).setVisible(true);
        menu.findItem(R.id.menu_actionbar_playing_indicator).setVisible(true);
        menu.findItem(R.id.menu_my_actionbar_logoutmenu).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so that onResume can refresh the playing indicator later.
        mOptionsMenu = menu;
        updateToolBarAppearance();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @NonNull ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.myProfileViewModel =
                new ViewModelProvider(getViewModelStore(),getDefaultViewModelProviderFactory()).get(MyProfileViewModel.class);

        View root = inflater.inflate(R.layout.fragment_myprofile, container, false);

        this.tabLayout = root.findViewById(R.id.myprofile_tabLayout);
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs are told apart by their displayed text, so changing a tab title breaks the
                // switch. The drafts tab reads Realm again each time it is selected.
                if (tab.getText().equals("草稿")){
                    mDraftAdapter.setmDataSet(getDrafts());
                    recyclerView.setAdapter(mDraftAdapter);
                    mDraftAdapter.notifyDataSetChanged();
                }
                else if (tab.getText().equals("我的作品")){
                    // The works tab reuses the posts already in displayedLists; switching to it
                    // fetches nothing.
                    recyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        this.toolbar = root.findViewById(R.id.myprofile_toolbar);
        this.toolbar.setTitle("");
        this.followerCountTextView = root.findViewById(R.id.my_profile_text_followercount);
        this.followeeCountTextView = root.findViewById(R.id.my_profile_text_followeecount);
        this.likeCountTextView = root.findViewById(R.id.my_profile_text_likecount);
        this.nicknameTextView = root.findViewById(R.id.my_profile_text_nickname);
        this.userHeadImageButton = root.findViewById(R.id.my_profile_imagebutton_userhead);
        this.followeeLinearLayout = root.findViewById(R.id.my_profile_followee_linearlayout);
        this.followeeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The followee block passes 0 and the follower block below passes 1, both for the
                // current user.
                UserListFragment userListFragment = UserListFragment.newInstance(0, ParseUser.getCurrentUser());
                ViewUtil.NavHelper.navigateToFragment(getContext(),userListFragment);
            }
        });
        this.followerLinearLayout = root.findViewById(R.id.my_profile_follower_linearlayout);
        this.followerLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserListFragment userListFragment = UserListFragment.newInstance(1, ParseUser.getCurrentUser());
                ViewUtil.NavHelper.navigateToFragment(getContext(),userListFragment);
            }
        });
        Button editButton = root.findViewById(R.id.my_profile_editbutton);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go the settings page
                startActivity(new Intent(getContext(), SettingsActivity.class));
            }
        });

        FrameLayout statusBarLayout = root.findViewById(R.id.status_bar_framelayout);
        // The status-bar spacer is sized to the status bar and pulled up by the same amount
        // through a negative top margin, so it covers the area above the layout.
        statusBarLayout.getLayoutParams().height = ViewUtil.getStatusBarSize();
        ((ViewGroup.MarginLayoutParams)statusBarLayout.getLayoutParams()).topMargin = -ViewUtil.getStatusBarSize();


        recyclerView = root.findViewById(R.id.recycleview_mywork);

            // 减少recyclerview itemchanged时的动画
            ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter shares this same list object, so appends made in the query callback reach it
        // directly; a refresh replaces it instead.
        this.mAdapter.setmDataSet(displayedLists);
        this.mAdapter.setOnScrollableViewBottomReachedListener(new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
            // Ignores bottom hits while a page is pending or after an empty page. Otherwise it
            // loads the next page: with 20 posts shown, the query skips 20 and asks for 10 more.
            if(outOfCloudData || loading){
                return;
            }else {
                loadData(false,true);
                Log.d("TAG", "onBottomReached: " + position);
            }

                }
        });
        recyclerView.setAdapter(this.mAdapter);
        // Drafts are loaded here, but the works adapter is the one shown first.
        mDraftAdapter.setmDataSet(getDrafts());


        this.swipeRefreshLayout = root.findViewById(R.id.myprofile_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary, null));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the end-of-data flag lets paging resume once the list has been
                // replaced.
                outOfCloudData = false;
                loadData(true);

            }
        });
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Logout pauses global playback, records the event while the user is still current, logs
        // out, opens the login screen and finishes the activity so that Back doesn't return here.
        if (item.getItemId() == R.id.menu_my_actionbar_logoutmenu) {
            AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().setPlayWhenReady(false);
            VMUtil.logLogout(ParseUser.getCurrentUser()); //log user logout event
            ParseUser.logOut(); //logout from parse
            startActivity(new Intent(getContext(), LoginActivity.class));
            getActivity().finish();
        }
        else if (item.getItemId() == R.id.menu_my_actionbar_settings) {
            // open settings page
            startActivity(new Intent(getContext(), SettingsActivity.class));
        }
        // Returned even when the item was handled above, so the item also reaches the default
        // handling.
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolBarAppearance();
        // Drafts are read again on each resume, so drafts saved while the user was away appear.
        mDraftAdapter.setmDataSet(getDrafts());
        mDraftAdapter.notifyDataSetChanged();
        updateUserInfoView();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Also called from onResume, so on first display the user info is requested twice.
        updateUserInfoView();
    }

    private void loadData(boolean isRefresh) {
        loadData(isRefresh, false);
    }

    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Queries the current user's posts that are not deleted, newest first and ten per page, with
     * the author, refMusicClip and at pointers included so that cells can read them without extra
     * fetches. Only isLoadMore sets a skip, equal to the number of posts already shown; other
     * calls start at the top.
     */
    private void loadData(boolean isRefresh,boolean isLoadMore) {
        ParseQuery<ParseObject> mQuery = ParseQuery.getQuery("VM_MusicClipPost");
        // whereNotEqualTo also keeps posts whose del field is unset. handleDelete sets it to true,
        // so a deleted post drops out on the next load.
        mQuery.whereNotEqualTo("del", true);
        mQuery.whereEqualTo("author", ParseUser.getCurrentUser());
        mQuery.include("author");
        mQuery.include("refMusicClip");
        mQuery.include("at");
        mQuery.orderByDescending("createdAt");
        mQuery.setLimit(10);
        if (isLoadMore){
            mQuery.setSkip(displayedLists.size());
        }

        // The continuation runs on the UI thread, where the adapter reads displayedLists.
        loading = true;
        mQuery.findInBackground().continueWith(new Continuation<List<ParseObject>, Object>() {
            @Override
            public Object then(Task<List<ParseObject>> task) throws Exception {
                loading = false;
                if (task.getResult() != null) {
                    if (isRefresh) {
                        // A refresh swaps in the fresh first page. Other calls append: both the
                        // initial load from onCreate, which has no skip, and a load-more, which
                        // skips by size.
                        displayedLists = task.getResult();
                    } else {
                        displayedLists.addAll(task.getResult());
                    }
                    // An empty page marks the end, for example skip 30 when only 30 posts exist,
                    // and later bottom hits are then ignored.
                    if(task.getResult().isEmpty()){
                        outOfCloudData = true;
                    }
                    // refresh the list on the UI thread
                    recyclerView.post(() -> {
                        // setmDataSet is needed after a refresh because displayedLists now points
                        // at a new list.
                        mAdapter.setmDataSet(displayedLists);
                        mAdapter.notifyDataSetChanged();
                        swipeRefreshLayout.setRefreshing(false);
                    });
                } else {
                    // A failed query leaves the result null; the spinner stops, a retry snackbar
                    // is shown, and displayedLists stays as it was.
                    swipeRefreshLayout.setRefreshing(false);
                    FeedbackUtil.makeSnackbar(requireActivity(), "出错了，稍后重试", FeedbackUtil.LENGTH_DEFAULT);
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR,null);

    }
    /**
     * Returns every Realm draft, newest first, as detached copies. copyFromRealm is needed because
     * the Realm closes when the try block ends, and managed objects can't be read after that. An
     * empty table gives an empty list.
     */
    private List<RLMUserMusicPostWorkDraft> getDrafts(){
        List<RLMUserMusicPostWorkDraft> drafts = new ArrayList<>();
        try (Realm realm = Realm.getDefaultInstance()) {
            drafts = realm.copyFromRealm(realm.where(RLMUserMusicPostWorkDraft.class)
                    .sort("draftedAt", Sort.DESCENDING)
                    .findAll());
        }
        return drafts;
    }
    // Handle anonymous action
    private void handleAnonymous(ParseObject object, boolean anonymous) {
        // The value is changed on the local object before saving. Only a successful save shows a
        // snackbar; a failed one shows nothing.
        object.put("useAnonymous", anonymous);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    FeedbackUtil.makeSnackbar(requireActivity(), "操作完成", FeedbackUtil.LENGTH_DEFAULT);
                }
            }
        });
    }

    // Handle delete action
    private void handleDelete(ParseObject object) {
        // Soft delete: the post stays on the server with del set to true, which loadData's query
        // filters out. The list on screen isn't changed here.
        object.put("del", true);
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    FeedbackUtil.makeSnackbar(requireActivity(), "已删除", FeedbackUtil.LENGTH_DEFAULT);

                }
            }
        });
    }
}
