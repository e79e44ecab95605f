/*
 * Shows one music clip post in detail: a player bound to the app-wide ExoPlayer, a blurred cover
 * or video surface, lyrics that follow the player position, the author, mentioned users, related
 * playlists, and like, share, comment and record actions. newInstance and setMusicClipPostObj
 * store the post both in _musicClipPostObj and in the arguments. onCreate, onCreateView and
 * onCreateOptionsMenu read it back from the arguments, while click handlers read the field at
 * click time. onCreate starts the related-playlist query and loads liked and followed ids, and
 * onCreateView wires the views and starts a one-second lyric timer that onDestroyView and
 * onDestroy stop.
 */
package com.torlalix.voicemash.ui.song;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.button.MaterialButton;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.dialog.CommentDialogFragment;
import com.torlalix.voicemash.dialog.SharePostActionsDialog;
import com.torlalix.voicemash.ui.LyricView;
import com.torlalix.voicemash.ui.baseclip.BaseMusicClipRankFragment;
import com.torlalix.voicemash.ui.slideshowimageview.SlideshowImageView;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.ui.view.PostRelatePlayListView;
import com.torlalix.voicemash.ui.view.ReadMoreTextView;
import com.torlalix.voicemash.ui.view.UserImageAndNameCell;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SongDetailFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static SongDetailFragment sharedInstance;
    /**
     * The post being shown, kept in step with the "musicClipPostObj" argument by newInstance and
     * setMusicClipPostObj. Click handlers read this field when they fire, so they act on whatever
     * post is current at that moment rather than the one present when the view was built.
     */
    private ParseObject _musicClipPostObj;
    private String mParam1;
    private String mParam2;
    private Toolbar toolbar;
    private Context mContext;
    private LinearLayout postAtSBLinearLayout;
    private TextView atSBTextView;
    private LinearLayout postAtSBUserListLinearLayout;
    private ConstraintLayout relatePlayListScrollView;
    private LinearLayout relatePlayListLinearLayout;
    /**
     * Related playlists from the last successful query. Each successful query replaces the list as
     * a whole rather than appending to it, and updateRelatePlayListView draws one card per entry.
     */
    private ArrayList<ParseObject> relatePlayListArr = new ArrayList<>();
    /**
     * The menu click for the show-followsing item sets this and dialog before it calls
     * gotoFollowsingPost. That method dismisses the dialog and reuses this builder for its result
     * messages, so both must be set first.
     */
    private AlertDialog.Builder builder;
    private Dialog dialog;

    private PlayerControlView playerControlView;
    private PlayerView videoPlayerView;
    private MaterialButton likeButton, shareButton, commentButton, recordButton;
    private ImageButton videoLikeButton, videoShareButton, videoCommentButton;
    /**
     * Each related playlist card's size in pixels: 120dp wide and 120dp + 30dp = 150dp tall, which
     * leaves room below the square.
     */
    private int playListViewHeightInPixel = AndroidUtilities.dp(120);
    /**
     * One timer serves the fragment's whole life. Each view rebuild schedules a fresh task on it,
     * and only onDestroy cancels it, because a cancelled Timer accepts no more tasks.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    /**
     * Created with the fragment, so it posts to the looper of the thread that built the fragment.
     * The lyric task uses it to hand its work off the timer thread.
     */
    private Handler handler = new Handler();
    /**
     * Local copies of the stored liked-post and followed-user ids, read in onCreate. The like and
     * follow buttons change these copies and write them back to preferences.
     */
    private Set<String> likedPostIdSet, followeeIdSet;
    /**
     * Built in onCreateOptionsMenu and set only on the items it handles. For any other item id it
     * returns false.
     */
    private MenuItem.OnMenuItemClickListener menuItemClickListener;

    public SongDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Looks up the post this one follows in the background, then either shows why it can't be
     * opened or switches the fragment to it. When the post has no followSingPost it returns
     * without touching the loading dialog; the menu avoids that case by hiding the item.
     */
    private void gotoFollowsingPost() {

        if (_musicClipPostObj.getParseObject("followSingPost") != null) {
            ParseObject followSingPostObj = _musicClipPostObj.getParseObject("followSingPost");
            // The query matches by objectId and includes mv, refMusicClip and author, so the
            // rebuilt view can read those from the result.
            ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicClipPost");
            query.whereEqualTo("objectId", followSingPostObj.getObjectId());
            query.include("mv");
            query.include("refMusicClip");
            query.include("author");
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    // A missing post (OBJECT_NOT_FOUND) and a post with the del flag share one
                    // message. Any other error falls to the next branch's retry message.
                    if ((e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) || (e == null && object.getBoolean("del"))) {
                        dialog.dismiss();
                        builder.setMessage("跟唱的作品已删除");
                        // builder.show() creates and shows a new dialog that takes the place of
                        // the dismissed loading one, and it shows the message set just before.
                        dialog = builder.show();
                        dialog.show();
                    } else if (e != null) {
                        dialog.dismiss();
                        builder.setMessage("稍后重试");
                        dialog = builder.show();
                        dialog.show();
                    } else if (!(Objects.equals(object.getString("publishStatus"), "Published") || object.getParseUser("author").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {
                        dialog.dismiss();
                        builder.setMessage("跟唱的作品私密，无法查看");
                        dialog = builder.show();
                        dialog.show();
                    } else {
                        // detach and re-attach this fragment so its view is rebuilt
                        FragmentManager fm = getParentFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.detach(SongDetailFragment.this);
                        fragmentTransaction.attach(SongDetailFragment.this);
                        // commit only schedules the transaction, so setMusicClipPostObj below
                        // still runs before the rebuilt view reads the arguments.
                        fragmentTransaction.commit();

                        // Replaces the field, the arguments and the player item. The rebuilt view
                        // and menu read the post from the arguments, so they show the followed
                        // post, and its related playlists are loaded again.
                        setMusicClipPostObj(object);
                        loadAdditionalContentIfNeeded();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Without a post there is nothing to load. Otherwise loads up to 10 related playlists. They
     * come from three queries joined with OR: lists that contain this post, lists that contain its
     * base clip, and lists that contain any post on the same base clip. Lists with public == false
     * are left out. Results are sorted by likeCount, then by newest.
     */
    private void loadAdditionalContentIfNeeded() {
        if (_musicClipPostObj == null) {
            return;
        }
        ParseQuery<ParseObject> playListSBClipQuery = ParseQuery.getQuery("VM_MusicPlayList");
        ParseQuery<ParseObject> playListSBPOSTQuery = ParseQuery.getQuery("VM_MusicPlayList");
        ParseQuery<ParseObject> otherRelatePlayListsQuery = ParseQuery.getQuery("VM_MusicPlayList");
        ParseQuery<ParseObject> musicClipPostQuery = ParseQuery.getQuery("VM_MusicClipPost");
        // The inner post query feeds whereMatchesQuery, so the third playlist query matches any
        // list whose posts hold a post on the same base clip.
        musicClipPostQuery.whereEqualTo("refMusicClip", _musicClipPostObj.getParseObject("refMusicClip"));
        otherRelatePlayListsQuery.whereMatchesQuery("posts", musicClipPostQuery);
        playListSBPOSTQuery.whereEqualTo("posts", _musicClipPostObj);
        playListSBClipQuery.whereEqualTo("posts", _musicClipPostObj.getParseObject("refMusicClip"));
        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        queries.add(playListSBPOSTQuery);
        queries.add(playListSBClipQuery);
        queries.add(otherRelatePlayListsQuery);
        ParseQuery<ParseObject> orQuery = ParseQuery.or(queries);
        // whereNotEqualTo keeps lists where public is true or not set at all; only an explicit
        // false is dropped.
        orQuery.whereNotEqualTo("public", false);
        orQuery.orderByDescending("likeCount");
        orQuery.addDescendingOrder("createdAt");
        // The limit applies after sorting, so the 10 most-liked lists are kept, and ties go to the
        // newer list.
        orQuery.setLimit(10);
        orQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On error the previous list and its cards are left as they were.
                if (e == null) {
                    relatePlayListArr.clear();
                    relatePlayListArr.addAll(objects);
                    updateRelatePlayListView();

                }

            }
        });
    }

    /**
     * Logs a "listen" for a post unless it, compared by objectId, is already the current playing
     * object. The post goes into the arguments so it can be read again after the fragment is
     * recreated.
     */
    public static SongDetailFragment newInstance(ParseObject _musicClipPostObj) {
        // When nothing is playing yet, the listen is always logged. Otherwise it is logged only
        // when the ids differ, so reopening the post that is already playing logs nothing.
        if (_musicClipPostObj != null && AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject() == null) {
            VMUtil.loglisten("listen", null, _musicClipPostObj);
        } else if (_musicClipPostObj != null) {
            if (!(AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject().getObjectId().equals(_musicClipPostObj.getObjectId()))) {
                VMUtil.loglisten("listen", null, _musicClipPostObj);
            }
        }
        SongDetailFragment fragment = new SongDetailFragment();
        // With a null post the fragment gets no arguments. onCreateView then sets up only the bare
        // layout, and the menu keeps its default items.
        if (_musicClipPostObj != null) {
            fragment._musicClipPostObj = _musicClipPostObj;
            Bundle bundle = new Bundle();
            bundle.putParcelable("musicClipPostObj", _musicClipPostObj);
            fragment.setArguments(bundle);
        }
        return fragment;

    }

    /**
     * Fills the mentioned-users strip from the post's "at" list, and does nothing until
     * onCreateView has found atSBTextView. For a list of 3 users the label shows the count 3,
     * switching to the mentions-me text if the current user is one of them. An empty but present
     * list still shows the strip with a count of 0.
     */
    private void updateAtSBView() {
        if ((_musicClipPostObj != null) && (atSBTextView != null)) {

            if (_musicClipPostObj.getList("at") != null) {
                // Old cells are removed first, so running this again doesn't duplicate them.
                postAtSBUserListLinearLayout.removeAllViews();
                postAtSBLinearLayout.setVisibility(View.VISIBLE);
                atSBTextView.setText("@ 提到了" + _musicClipPostObj.getList("at").size() + "人");
                for (Object _p : _musicClipPostObj.getList("at")) {


                    if (_p instanceof ParseUser) {
                        if (((ParseUser) _p).getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                            atSBTextView.setText("@ 提到了我");
                        }
                    }

                    // Every entry is cast to ParseUser for its cell; only the mentions-me check
                    // tests the type first.
                    UserImageAndNameCell u = new UserImageAndNameCell(getContext(), ((ParseUser) _p));

                    postAtSBUserListLinearLayout.addView(u);
                    // Each cell is 96dp wide (postATSBUserCellWidthInPixel). The 8 passed to
                    // setMargins is in raw pixels, not dp.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(postATSBUserCellWidthInPixel, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The right and bottom margins give 8 px of space after each cell.
                    layoutParams.setMargins(0, 0, 8, 8);
                    u.setLayoutParams(layoutParams);
                }
                postAtSBUserListLinearLayout.requestLayout();

            } else {
                // When the post has no "at" list, the whole strip is hidden.
                postAtSBLinearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This is declared after its use in updateAtSBView, which works for an instance field: it is
     * set when the fragment is constructed, before any method runs.
     */
    private final int postATSBUserCellWidthInPixel = AndroidUtilities.dp(96);

    /**
     * Rebuilds the related-playlist row from relatePlayListArr, clearing old cards first. Each
     * playlist gets one PostRelatePlayListView of 120dp by 150dp with an 8dp gap to its right, so
     * the query limit caps the row at 10 cards. An empty list hides the wrapper.
     */
    private void updateRelatePlayListView() {
        if (relatePlayListArr.size() > 0) {
            relatePlayListScrollView.setVisibility(View.VISIBLE);
            relatePlayListLinearLayout.removeAllViews();
            for (ParseObject _o : relatePlayListArr) {
                PostRelatePlayListView u = new PostRelatePlayListView(getContext(), _o);
                relatePlayListLinearLayout.addView(u);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(playListViewHeightInPixel, playListViewHeightInPixel + AndroidUtilities.dp(30));
                layoutParams.setMargins(0, 0, AndroidUtilities.dp(8), 0);
                u.setLayoutParams(layoutParams);

            }

        } else {
            relatePlayListScrollView.setVisibility(View.GONE);

        }

    }

    /**
     * Called at the end of onCreateView to draw whatever mention and playlist data the fragment
     * holds at that point.
     */
    private void updateView() {
        updateAtSBView();
        updateRelatePlayListView();

    }

    public ParseObject getMusicClipPostObj() {
        return _musicClipPostObj;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Assumes the host is an AppCompatActivity. Making the toolbar its action bar is what lets
        // the items from onCreateOptionsMenu appear in it.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow behaves like the system back key.
                getActivity().onBackPressed();
            }
        });

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);


        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // A recreated fragment gets its post back from here. The same key is written by
            // newInstance and setMusicClipPostObj.
            _musicClipPostObj = getArguments().getParcelable("musicClipPostObj");
        }


        // The stored sets are copied into new HashSets, so add and remove work on private copies.
        // The stored sets change only through PrefsIoUtil.setStringSet.
        likedPostIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserLikedPostIdKey(), new HashSet<>()));
        followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<>()));

        // Starting the query here rather than in onCreateView means a detach/attach rebuild does
        // not query again; gotoFollowsingPost reloads the list itself.
        loadAdditionalContentIfNeeded();

    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Each branch reads _musicClipPostObj when the item is clicked. The follow-sing branch
        // passes both the base clip and this post to RecordActivity, whereas the record button
        // passes only the clip.
        menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_songdetail_action_followsing) {
                    startActivity(RecordActivity.newIntent(requireContext(), _musicClipPostObj.getParseObject("refMusicClip"), _musicClipPostObj));
                    return true;
                }
                if (item.getItemId() == R.id.menu_songdetail_action_reflyricwork) {
                    // Even when the fetch fails, a snackbar appears and the click still counts as
                    // handled.
                    try {
                        // fetchIfNeeded runs on the calling thread, so this click waits for the
                        // lyric work if it is not loaded yet. On failure a snackbar says so, and the
                        // item still reports handled.
                        _musicClipPostObj.getParseObject("refLyricWork").fetchIfNeeded();

                        VMUtil.showAlert("改编歌词", _musicClipPostObj.getParseObject("refLyricWork").getString("lyric"), getContext());

                    } catch (ParseException e) {
                        e.printStackTrace();
                        VMUtil.showSnackBar(getView(), "出错了，稍后重试", getContext());

                    }
                    return true;
                }
                if (item.getItemId() == R.id.menu_songdetail_action_baseclip) {
                    BaseMusicClipRankFragment rankFragment = BaseMusicClipRankFragment.newInstance(_musicClipPostObj.getParseObject("refMusicClip"));
                    ViewUtil.NavHelper.navigateToFragment(getContext(), rankFragment);
                    return true;
                }
                if (item.getItemId() == R.id.menu_songdetail_action_show_followsing) {

                    // builder and dialog are set here, before gotoFollowsingPost runs, because
                    // that method uses both to swap messages.
                    builder = new AlertDialog.Builder(mContext);
                    builder.setMessage("加载中");
                    dialog = builder.create();

                    dialog.show();

                    gotoFollowsingPost();
                    return true;
                }
                return false;
            }
        };

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_songdetail_action_item, menu);
        // First pass: only the more item and the base clip item are visible. With no post in the
        // arguments, the menu stays this way.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.songdetail_action_more || menu.getItem(i).getItemId() == R.id.menu_songdetail_action_baseclip) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }

        // Second pass, based on the post: the lyric item shows only when refLyricWork is set. The
        // follow-sing and base clip items are hidden for mv posts. The show-followsing item shows
        // only when followSingPost is set.
        if (getArguments() != null && getArguments().getParcelable("musicClipPostObj") != null) {
            ParseObject object = getArguments().getParcelable("musicClipPostObj");
            MenuItem reflyric = menu.findItem(R.id.menu_songdetail_action_reflyricwork);
            MenuItem followsing = menu.findItem(R.id.menu_songdetail_action_followsing);
            MenuItem baseclip = menu.findItem(R.id.menu_songdetail_action_baseclip);
            MenuItem showFollowsingItm = menu.findItem(R.id.menu_songdetail_action_show_followsing);

            if (object.getParseObject("refLyricWork") != null) {
                reflyric.setVisible(true);
                // The lyric item gets the listener only when it is shown; the other three items
                // always get it.
                reflyric.setOnMenuItemClickListener(menuItemClickListener);

            } else {
                reflyric.setVisible(false);
            }
            if (object.getParseObject("mv") != null) {
                followsing.setVisible(false);
                baseclip.setVisible(false);
            } else {
                followsing.setVisible(true);
                baseclip.setVisible(true);
            }
            if (object.getParseObject("followSingPost") != null) {
                showFollowsingItm.setVisible(true);
            } else {
                showFollowsingItm.setVisible(false);
            }
            showFollowsingItm.setOnMenuItemClickListener(menuItemClickListener);
            baseclip.setOnMenuItemClickListener(menuItemClickListener);
            followsing.setOnMenuItemClickListener(menuItemClickListener);


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_songdetail, container, false);
        playerControlView = view.findViewById(R.id.player_control);
        // The control view and videoPlayerView both use the app-wide ExoPlayer from
        // AudioPlayerManager, so this screen controls whatever that player holds.
        playerControlView.setPlayer(AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer());
        playerControlView.addVisibilityListener(new PlayerControlView.VisibilityListener() {

            @Override
            public void onVisibilityChange(int visibility) {
                // The toolbar follows the controls. INVISIBLE keeps its space, so the layout below
                // doesn't shift.
                if (visibility != View.VISIBLE) {
                    toolbar.setVisibility(View.INVISIBLE);
                } else {
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
        toolbar = view.findViewById(R.id.toolbar_songdetail);
        atSBTextView = view.findViewById(R.id.song_detail_at_textview);
        postAtSBUserListLinearLayout = view.findViewById(R.id.song_detail_post_at_sb_users_linearlayout);
        postAtSBLinearLayout = view.findViewById(R.id.song_detail_at_linearlayout);
        // Both sections start hidden; updateView shows them when there is data.
        postAtSBLinearLayout.setVisibility(View.GONE);
        relatePlayListScrollView = view.findViewById(R.id.song_detail_relate_playlist_wrapper_view);
        relatePlayListScrollView.setVisibility(View.GONE);
        relatePlayListLinearLayout = view.findViewById(R.id.song_detail_relate_play_list_linerlayout);

        videoPlayerView = view.findViewById(R.id.video_player_view);

        videoPlayerView.setPlayer(AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer());
        // The video view's own controls are off. playerControlView handles playback, and tapping
        // the video only reveals it.
        videoPlayerView.setUseController(false);


        videoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        // Set on the shared player, so this scaling mode applies wherever that player renders
        // video.
        AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        SlideshowImageView slideshowImageView = view.findViewById(R.id.songdetail_slide_show_image);
        slideshowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only brings back hidden controls and never hides them; hiding is left to
                // the control view itself.
                if (!playerControlView.isVisible()) {
                    playerControlView.show();
                    toolbar.setVisibility(View.VISIBLE);

                }
            }

        });
        videoPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playerControlView.isVisible()) {
                    playerControlView.show();
                    toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
        if (getArguments() != null) {
            ParseObject musicClipPost = getArguments().getParcelable("musicClipPostObj");

            try {
                // fetchIfNeeded runs on the calling thread, so building the view can wait for the
                // base clip to load.
                ParseFile _p = musicClipPost.getParseObject("refMusicClip").fetchIfNeeded().getParseFile("songCoverFile");
                BlurTransformation blurTransformation = new BlurTransformation(25, 3);
                ColorFilterTransformation colorOverlay = new ColorFilterTransformation(getResources().getColor(R.color.black26, null));
                MultiTransformation multiTransformation = new MultiTransformation<>(blurTransformation, colorOverlay);
                // A 100x100 thumbnail of the clip cover, blurred and tinted with black26, becomes
                // the background of both the slideshow and the video view.
                Glide.with(view).load(VMUtil.getThumbnailURLForFile(100, 100, _p)).apply(RequestOptions.bitmapTransform(multiTransformation)).into(new CustomTarget<Drawable>() {


                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {

                        slideshowImageView.setBackground(resource);
                        videoPlayerView.setBackground(resource);

                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            } catch (ParseException e) {
                // On failure the error is logged with the user id and a tag for this method, and
                // the activity is closed. The view is returned without listeners, and updateView
                // is skipped.
                VMUtil.ParseHelper.logError(e.getMessage(), "_u_" + ParseUser.getCurrentUser().getObjectId() + "_func_songdetail_onCreateView", VMUtil.ErrorGrade_Error);
                VMUtil.showSnackBar(view, "出错了，稍后重试", getContext());
                getActivity().finish();
                return view;
            }
            ArrayList<String> coverPicUrls = new ArrayList<>();
            // coverPics can mix ParseFiles, which become 400x400 thumbnail URLs, and plain URL
            // strings; other entries are skipped. A missing or empty list leaves the slideshow
            // without images.
            if (musicClipPost.getList("coverPics") != null && musicClipPost.getList("coverPics").size() > 0) {
                for (Object _o : musicClipPost.getList("coverPics")) {
                    if (_o instanceof ParseFile) {
                        coverPicUrls.add(VMUtil.getThumbnailURLForFile(400, 400, ((ParseFile) _o)));

                    } else if (_o instanceof String) {
                        coverPicUrls.add((String) _o);
                    }
                }
                slideshowImageView.addImages(coverPicUrls);
            }


            ImageView authorHeadImageView = view.findViewById(R.id.song_detail_author_imageview);

            int cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.corner_radius_songdetail_authorhead);

            ParseFile headPicFile = musicClipPost.getParseObject("author").getParseFile("userHeadPic");
            // Anonymous posts always get the anonymous icon. A named author without userHeadPic
            // gets nothing loaded, so the layout's own image stays.
            if (headPicFile != null && !musicClipPost.getBoolean("useAnonymous")) {

                Glide.with(this)
                        .load(VMUtil.getThumbnailURLForFile(100, 100, headPicFile))
                        .transform(new RoundedCorners(cornerRadius)).into(authorHeadImageView);
            } else if (musicClipPost.getBoolean("useAnonymous")) {

                Glide.with(this)
                        .load(R.drawable.ic_anonymous)
                        .transform(new RoundedCorners(cornerRadius)).into(authorHeadImageView);
            }
            if (musicClipPost.getBoolean("useAnonymous")) {
                authorHeadImageView.setOnClickListener(null);
            } else {
                authorHeadImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click fetches a detailed user by id before opening the profile,
                        // rather than passing the author pointer as stored. On error it shows a
                        // snackbar on the tapped view.
                        ParseQuery<ParseUser> query = VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(musicClipPost.getParseUser("author").getObjectId());
                        query.getFirstInBackground(new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser object, ParseException e) {
                                if (e == null) {
                                    ViewUtil.NavHelper.navigateToFragment(getContext(), UserProfileFragment.newInstance(object));
                                } else {
                                    VMUtil.showSnackBar(v, "出错了，稍后重试", getContext());
                                }
                            }
                        });
                    }
                });
            }
            TextView authorNameTextView = view.findViewById(R.id.song_detail_authorname_text);
            authorNameTextView.setText(musicClipPost.getBoolean("useAnonymous") ? "匿名" : musicClipPost.getParseUser("author").getString("nickname"));
            ReadMoreTextView descTextView = view.findViewById(R.id.song_detail_post_desc_text);
            LinearLayout descWrapperView = view.findViewById(R.id.song_detail_post_desc_wrapper_view);
            descWrapperView.setVisibility(View.GONE);
            // The wrapper shows only for a non-empty desc. The hashtag callback only passes the
            // click to the base listener.
            if (musicClipPost.getString("desc") != null && musicClipPost.getString("desc").length() > 0) {
                descWrapperView.setVisibility(View.VISIBLE);
                descTextView.setText(musicClipPost.getString("desc"));
                descTextView.setHashTagClickCallback(new ReadMoreTextView.HashTagOnClickListener() {
                    @Override
                    public void onClick(View widget) {
                        super.onClick(widget);
                    }
                });
            }
            MaterialButton followBtn = view.findViewById(R.id.song_detail_author_follow_button);
            followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Follow acts on the field, not on the local musicClipPost. Both hold the same
                    // post after newInstance or setMusicClipPostObj.
                    VMUtil.AccountHelper.followUnFollowUser(_musicClipPostObj.getParseUser("author"), "follow", new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                // The stored set is read again before adding, so ids followed
                                // elsewhere since onCreate are kept on write-back. On error
                                // nothing changes and the button stays.
                                followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<>()));
                                followeeIdSet.add(_musicClipPostObj.getParseUser("author").getObjectId());
                                PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);
                                followBtn.setVisibility(View.GONE);
                                VMUtil.showSnackBar(followBtn, "已关注", getContext());
                            }
                        }
                    });
                }
            });
            // The button is hidden when the author is already followed, the post is anonymous, or
            // the current user is the author.
            if (followeeIdSet.contains(_musicClipPostObj.getParseUser("author").getObjectId()) || _musicClipPostObj.getBoolean("useAnonymous") || (_musicClipPostObj.getParseUser("author").getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {
                followBtn.setVisibility(View.GONE);
            } else {
                followBtn.setVisibility(View.VISIBLE);
            }
            Button fullScreenEnterButton = playerControlView.findViewById(R.id.exo_full_screen_enter);

            // For audio posts the toolbar shows the clip title and singer, and the video view is
            // INVISIBLE, so it keeps its space. For mv posts the titles are empty and the video is
            // visible. In both cases the full-screen button is shrunk to 1dp wide.
            if (musicClipPost.getParseObject("mv") == null) {
                toolbar.setTitle(musicClipPost.getParseObject("refMusicClip").getString("clipOriginalSongName"));
                toolbar.setSubtitle(musicClipPost.getParseObject("refMusicClip").getString("clipOriginalSingerName"));
                fullScreenEnterButton.getLayoutParams().width = AndroidUtilities.dp(1);

                videoPlayerView.setVisibility(View.INVISIBLE);
                fullScreenEnterButton.requestLayout();
            } else {
                toolbar.setTitle("");
                toolbar.setSubtitle("");

                videoPlayerView.setVisibility(View.VISIBLE);

                fullScreenEnterButton.getLayoutParams().width = AndroidUtilities.dp(1);
                fullScreenEnterButton.requestLayout();
            }
            LyricView lyricView = view.findViewById(R.id.songdetail_lyric_view);
            lyricView.reset();
            // inpos and bzLength are multiplied by 1000, so they are treated as seconds and passed
            // as milliseconds: inpos 30 and bzLength 45 give 30000 and 45000. A missing lyric
            // falls back to a one-line lyric at time zero.
            lyricView.setLyricString(musicClipPost.getParseObject("refMusicClip").getString("lyric") == null ? "[00:00:00]没有歌词" : musicClipPost.getParseObject("refMusicClip").getString("lyric"), musicClipPost.getParseObject("refMusicClip").getLong("inpos") * 1000, musicClipPost.getParseObject("refMusicClip").getLong("bzLength") * 1000);

            // Runs on the timer thread every 1000 ms from now, and posts the real update 10 ms
            // later through handler. Lyric time is the clip start plus the player position: with
            // inpos 30 and the player at 5000 ms, the view is set to 35000 ms.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lyricView.setCurrentTimeMillis(musicClipPost.getParseObject("refMusicClip").getLong("inpos") * 1000 + AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().getCurrentPosition());
                        }
                    }, 10);
                }
            };

            timer.schedule(timerTask, 0L, 1000L);
            likeButton = view.findViewById(R.id.songdetail_like_image_button);
            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection flips first, and everything after reads the new state.
                    // Selected adds the id and logs a like; unselected removes it and logs an
                    // unlike.
                    likeButton.setSelected(!likeButton.isSelected());

                    if (likeButton.isSelected()) {
                        likedPostIdSet.add(_musicClipPostObj.getObjectId());
                        VMUtil.loglisten("like", null, _musicClipPostObj);
                    } else {
                        likedPostIdSet.remove(_musicClipPostObj.getObjectId());
                        VMUtil.loglisten("unlike", null, _musicClipPostObj);
                    }
                    // The whole set is written back, then likePost is called with pid, the new
                    // like state and share set to true. The local set and the button keep their
                    // new state whether or not the call succeeds.
                    PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserLikedPostIdKey(), likedPostIdSet);
                    Map<String, Object> params = new HashMap<>();
                    params.put("pid", _musicClipPostObj.getObjectId());
                    params.put("like", likeButton.isSelected());
                    params.put("share", true);

                    ParseCloud.callFunctionInBackground("likePost", params, new FunctionCallback<Boolean>() {
                        @Override
                        public void done(Boolean object, ParseException e) {
                            // the result is not used
                        }
                    });

                }
            });
            // The initial state comes from the local liked set, not from the server.
            likeButton.setSelected(likedPostIdSet.contains(_musicClipPostObj.getObjectId()));
            recordButton = view.findViewById(R.id.songdetail_record_image_button);
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(RecordActivity.newIntent(requireContext(), musicClipPost.getParseObject("refMusicClip")));
                }
            });
            // As with the follow-sing menu item, recording is offered only for posts without an
            // mv.
            if (musicClipPost.getParseObject("mv") != null) {
                recordButton.setVisibility(View.GONE);
            }
            shareButton = view.findViewById(R.id.songdetail_share_image_button);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share is logged when the dialog opens, before the user picks any action
                    // in it.
                    VMUtil.loglisten("share", null, _musicClipPostObj);
                    SharePostActionsDialog.newInstance(_musicClipPostObj).show(getParentFragmentManager(), null);
                }
            });
            commentButton = view.findViewById(R.id.songdetail_comment_image_button);
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentDialogFragment.newInstance(_musicClipPostObj).show(getParentFragmentManager(), null);

                }
            });
            videoLikeButton = view.findViewById(R.id.video_like_button);
            videoLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works like likeButton but keeps its own selected state. Both buttons read
                    // and write the shared likedPostIdSet.
                    videoLikeButton.setSelected(!videoLikeButton.isSelected());
                    if (videoLikeButton.isSelected()) {

                        likedPostIdSet.add(_musicClipPostObj.getObjectId());
                        VMUtil.loglisten("like", null, _musicClipPostObj);
                    } else {
                        likedPostIdSet.remove(_musicClipPostObj.getObjectId());
                        VMUtil.loglisten("unlike", null, _musicClipPostObj);

                    }
                    PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserLikedPostIdKey(), likedPostIdSet);

                    Map<String, Object> params = new HashMap<>();
                    params.put("pid", _musicClipPostObj.getObjectId());
                    params.put("like", videoLikeButton.isSelected());
                    params.put("share", true);

                    ParseCloud.callFunctionInBackground("likePost", params, new FunctionCallback<Boolean>() {
                        @Override
                        public void done(Boolean object, ParseException e) {
                            // the result is not used
                        }
                    });

                }
            });

            // Like likeButton, its state is set from likedPostIdSet when the view is built.
            videoLikeButton.setSelected(likedPostIdSet.contains(_musicClipPostObj.getObjectId()));
            videoCommentButton = view.findViewById(R.id.video_comment_button);
            videoCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentDialogFragment.newInstance(_musicClipPostObj).show(getParentFragmentManager(), null);

                }
            });
            videoShareButton = view.findViewById(R.id.video_share_button);
            videoShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VMUtil.loglisten("share", null, _musicClipPostObj);
                    SharePostActionsDialog.newInstance(_musicClipPostObj).show(getParentFragmentManager(), null);
                }
            });
        }
        // Also runs when there are no arguments, after only the bare layout has been set up.
        updateView();

        return view;


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The lyric view goes with the view; a rebuilt view schedules its own task.
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this the Timer accepts no tasks, so this instance can't start lyric updates again.
        timer.cancel();

        mContext = null;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the toolbar's top margin to the status bar height on every resume, which places the
        // toolbar below the status bar.
        ConstraintLayout.LayoutParams toolBarLayoutParams = (ConstraintLayout.LayoutParams) toolbar.getLayoutParams();
        toolBarLayoutParams.topMargin = ViewUtil.getStatusBarSize();

    }

    /**
     * Replaces the arguments with a new bundle holding only this post and asks the shared player
     * to switch to it. The current view is not updated; gotoFollowsingPost pairs this call with a
     * detach/attach so the view is rebuilt.
     */
    public void setMusicClipPostObj(ParseObject _obj) {
        _musicClipPostObj = _obj;
        Bundle bundle = new Bundle();
        bundle.putParcelable("musicClipPostObj", _musicClipPostObj);
        setArguments(bundle);
        AudioPlayerManager.sharedAudioPlayerManager().replaceItem(_musicClipPostObj);
    }

}
