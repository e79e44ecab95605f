/*
 * Shows one playlist, passed in as a ParseObject argument, with a blurred cover header, the cover
 * itself, the creator name, the description, a like button and a list of its posts. onCreate reads
 * the argument and starts a background query for the posts. That query's callback fills the
 * adapter that onCreateView creates, and onActivityCreated then installs the toolbar found in
 * onCreateView as the action bar. Liking changes the playlist's count and liker relation on the
 * server and, once saved, the set of liked playlist ids kept through PrefsIoUtil. That same set
 * decides the like button's starting state.
 */
package com.torlalix.voicemash.ui.playlist;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.PlayListItemCellViewAdapter;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayListFragment extends Fragment
{

    /**
     * Bundle key under which newInstance stores the playlist and onCreate reads it back.
     */
    private static final String ARG_PLAYLIST = "playlist";
    private ParseObject mPlayListObj;

    private PlayListItemCellViewAdapter mAdapter;

    private FloatingActionButton likeButton;
    /**
     * Copy of the stored liked-playlist ids for the current user, or an empty set when none are
     * stored. It is built when the fragment is constructed, read in onCreateView for the button's
     * starting state, and replaced with a fresh copy after each successful save.
     */
    private Set<String> likedPlayListIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserLikedPlayListIdKey(), new HashSet<>()));

    public PlayListFragment()
    {
        // Required empty public constructor
    }

    /**
     * Applies a like (true) or an unlike (false): the count moves by one and the current user is
     * added to or removed from relateLikers, then both go to the server in one background save.
     * Example: with the button unselected the click passes true, so likeCount goes from 4 to 5
     * and, once saved, the id joins the stored set and the button turns selected.
     */
    private void likePlayList(boolean like)
    {
        mPlayListObj.increment("likeCount", like ? 1 : -1);
        ParseRelation<ParseUser> relation = mPlayListObj.getRelation("relateLikers");
        if(like) relation.add(ParseUser.getCurrentUser());
        else relation.remove(ParseUser.getCurrentUser());
        mPlayListObj.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                // Re-enabled after success and failure alike, because the click handler disabled
                // it while this save was pending.
                likeButton.setEnabled(true);
                if (e == null)
                {
                    // Starts from the stored set as it is now rather than from the field's older
                    // copy, so ids stored elsewhere since construction are kept when the set is
                    // written back.
                    likedPlayListIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserLikedPlayListIdKey(), new HashSet<>()));
                    if (like) likedPlayListIdSet.add(mPlayListObj.getObjectId());
                    else likedPlayListIdSet.remove(mPlayListObj.getObjectId());
                    PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserLikedPlayListIdKey(), likedPlayListIdSet);
                    // Flipping the selection here rather than on click keeps the button showing
                    // the last saved state.
                    likeButton.setSelected(!likeButton.isSelected());
                }
                else
                {
                    // Drops the unsaved count and liker change, so the next click does not add
                    // them a second time.
                    mPlayListObj.revert();
                }
            }
        });
    }


    /**
     * Fetches this playlist again by object id, pulling in each post's refMusicClip, author and mv
     * pointers but only the listed keys, and hands the posts to the adapter. The cache is used
     * when it is present and no older than 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
     * On an error nothing changes and the list stays as it was.
     */
    private void loadPlayListItemList()
    {
        ParseQuery<ParseObject> playlistQuery = ParseQuery.getQuery("VM_MusicPlayList");
        playlistQuery.whereEqualTo("objectId", mPlayListObj.getObjectId());
        playlistQuery.include("posts.refMusicClip");
        playlistQuery.include("posts.author");
        playlistQuery.include("posts.mv");
        playlistQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        playlistQuery.setMaxCacheAge(24 * 60 * 60 * 1000);
        playlistQuery.selectKeys(Arrays.asList("posts.clipOriginalSongName", "posts.clipOriginalSingerName", "posts.refMusicClip.clipOriginalSongName", "posts.refMusicClip.clipOriginalSingerName", "posts.author.nickname", "posts.useAnonymous", "posts.mv.objectId"));
        playlistQuery.getFirstInBackground(new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject object, ParseException e)
            {
                if (e == null)
                {
                    // Replaces the whole list; the adapter here is the one created in
                    // onCreateView.
                    displayLists = object.getList("posts");
                    mAdapter.setmDataSet(displayLists);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Posts shown in the list; this stays empty until the first load succeeds.
     */
    private List<ParseObject> displayLists = new ArrayList<>();


    /**
     * The playlist travels as a Parcelable in the arguments bundle, so onCreate can read it back,
     * including when the fragment is recreated.
     */
    public static PlayListFragment newInstance(ParseObject playList)
    {
        PlayListFragment fragment = new PlayListFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PLAYLIST, playList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // This runs after onCreateView, so toolbar is already set, and the host context must be an
        // AppCompatActivity for the cast below.
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setTitle("歌单");
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Back navigation is left to the host activity's own back handling.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are expected from newInstance, because both the load below and onCreateView
        // read mPlayListObj.
        if (getArguments() != null)
        {
            mPlayListObj = getArguments().getParcelable(ARG_PLAYLIST);
        }
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);

        // Started before the view exists; the result reaches the screen through the adapter that
        // onCreateView sets up.
        loadPlayListItemList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Walks every item the host put in the menu. Only the playing indicator can show, and only
        // if the shared player is playing when the menu is built.
        for (int i = 0; i < menu.size(); ++i)
        {
            if (menu.getItem(i).getItemId() == R.id.menu_actionbar_playing_indicator)
            {
                menu.getItem(i).setVisible(AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().isPlaying());
            }
            else
            {
                menu.getItem(i).setVisible(false); // any other menu items aren't visible
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private RecyclerView recyclerView;
    public Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) inflater.inflate(R.layout.fragment_play_list, container, false);
        ImageView coverImageView;


        final ImageView appbarImageView = coordinatorLayout.findViewById(R.id.playlist_app_bar_image);

        toolbar = coordinatorLayout.findViewById(R.id.playlist_toolbar);
        // The status bar gap is handled by the margins set below, so the toolbar must not add its
        // own inset as well.
        toolbar.setFitsSystemWindows(false);

        likeButton = coordinatorLayout.findViewById(R.id.playlist_floating_action_like_button);
        likeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Disabled until likePlayList's save callback answers, so repeated taps cannot
                // send overlapping saves. The requested state is the opposite of what the button
                // currently shows.
                likeButton.setEnabled(false);
                likePlayList(!likeButton.isSelected());
            }
        });
        // The starting state comes from the locally stored ids, not from the server's
        // relateLikers.
        likeButton.setSelected(likedPlayListIdSet.contains(mPlayListObj.getObjectId()));


        FrameLayout statusBarRegionFrameLayout = coordinatorLayout.findViewById(R.id.status_bar_framelayout);
        // The frame is made as tall as the status bar and pulled up by the same amount so that it
        // sits behind it, while the toolbar is pushed down by that amount to start just below it.
        statusBarRegionFrameLayout.getLayoutParams().height = ViewUtil.getStatusBarSize();
        ((ViewGroup.MarginLayoutParams) statusBarRegionFrameLayout.getLayoutParams()).topMargin = -ViewUtil.getStatusBarSize();
        ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin = ViewUtil.getStatusBarSize();

        // blurred and darkened cover as the app bar background
        MultiTransformation multiTransformation = new MultiTransformation<>(new BlurTransformation(25, 3), new ColorFilterTransformation(getResources().getColor(R.color.black26, null)));
        // A 100×100 thumbnail is enough here because it is blurred (radius 25, downsampled by 3)
        // and tinted with black26. The result is set as the header view's background, not as its
        // image.
        Glide.with(getContext()).load(VMUtil.getThumbnailURLForFile(100, 100, mPlayListObj.getParseFile("coverFile"))).placeholder(R.drawable.cd_placeholder).apply(RequestOptions.bitmapTransform(multiTransformation)).into(new CustomTarget<Drawable>()
        {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition)
            {
                appbarImageView.setBackground(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder)
            {

            }
        });
        coverImageView = coordinatorLayout.findViewById(R.id.playlist_cover_imageview);
        // A sharper 200×200 thumbnail with 5dp rounded corners is used for the visible cover.
        Glide.with(getContext()).load(VMUtil.getThumbnailURLForFile(200, 200, mPlayListObj.getParseFile("coverFile"))).placeholder(R.drawable.cd_placeholder).transform(new RoundedCorners(AndroidUtilities.dp(5))).into(coverImageView);

        TextView creatorTextView = coordinatorLayout.findViewById(R.id.playlist_creator_textview);
        creatorTextView.setText(getString(R.string.playlist_creator_name_format, mPlayListObj.getParseUser("creator").getString("nickname")));
        creatorTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The creator is fetched again by id through the detailed user query before the
                // profile opens; if the query fails, nothing happens.
                VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(mPlayListObj.getParseUser("creator").getObjectId()).getFirstInBackground(new GetCallback<ParseUser>()
                {
                    @Override
                    public void done(ParseUser object, ParseException e)
                    {
                        if (e == null)
                            ViewUtil.NavHelper.navigateToFragment(getContext(), UserProfileFragment.newInstance(object));
                    }
                });
            }
        });

        TextView descTextView = coordinatorLayout.findViewById(R.id.playlist_desc_textview);
        descTextView.setText(mPlayListObj.getString("desc"));

        // Starts empty; loadPlayListItemList later swaps in the posts.
        mAdapter = new PlayListItemCellViewAdapter(new ArrayList<>(), this);

        recyclerView = coordinatorLayout.findViewById(R.id.playlist_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);


        return coordinatorLayout;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        Log.d("Playlist", "onHiddenChanged: ");
    }
}
