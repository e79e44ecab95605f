/*
 * Shows one Parse user's profile page: a collapsing header with avatar, name, bio, counts and a
 * cover image, above a tab strip and swipeable pages for that user's works, playlists and liked
 * songs. The user comes in through the fragment arguments. onCreate reads it and builds the page
 * list that both the pager adapter and the tab titles read by position. onCreateView wires every
 * view and ties the header's fade to the app bar's scroll offset. The follow button keeps a
 * followee-id set in preferences in step with the server after each successful follow or unfollow
 * call.
 */
package com.torlalix.voicemash.ui.user;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.home.BaseFragmentViewPagerAdapter;
import com.torlalix.voicemash.ui.home.FeatureSongListFragment;
import com.torlalix.voicemash.ui.home.HomeFragment;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.wasabeef.glide.transformations.BlurTransformation;
import jp.wasabeef.glide.transformations.ColorFilterTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserProfileFragment extends Fragment implements TabLayoutMediator.TabConfigurationStrategy {
    private static final String ARG_USER = "user";
    /**
     * Profile being shown, read from the arguments in onCreate; when it is null, onCreateView
     * stops right after finding the toolbar.
     */
    private ParseUser mUser;
    private Toolbar toolbar;
    private ViewPager2 viewPager;
    /**
     * One map per pager page with "title", "fragmentKlass" and "args" keys; list order is both the
     * page order and the tab order.
     */
    private List<Map<String, Object>> userPageAdapterSource;
    private TextView navTitleTextView;
    private ImageView userImageView;
    private TextView usernameTextView;
    private ImageView followButton;
    private ImageView inviteButton;
    private TextView bioTextView;
    private ImageView userSexImageView;
    private TextView followeeTextView;
    private TextView followerTextView;
    private TextView likesTextView;
    private LinearLayout buttonsWrapperView;
    private LinearLayout userInfoWrapperView;
    private ImageView userCoverBlurBGImageView;
    private ImageView userCoverImageView;

    /**
     * Object ids of users the current account follows, loaded from preferences; follow state is
     * shown by whether the shown user's id is in it.
     */
    private Set<String> followeeIdSet;

    /**
     * Builds three page descriptors in order: works, playlists, likes. Works and likes use the
     * same list fragment class and differ only by filterType, with the user under "refUser"; the
     * playlist page passes the user under "user". Must run after mUser is set, since each Bundle
     * takes the user as it is at this point.
     */
    private void buildAdapter() {
        Bundle workArgs = new Bundle();
        workArgs.putInt("filterType", HomeFragment.SONGLISTFILTER_USERWORK);
        workArgs.putParcelable("refUser", mUser);
        Map workPage = new HashMap() {{
            put("title", "作品");
            put("fragmentKlass", FeatureSongListFragment.class.getName());
            put("args", workArgs);
        }};

        Bundle playListArgs = new Bundle();
        playListArgs.putParcelable("user", mUser);
        Map playListPage = new HashMap() {{
            put("title", "歌单");
            put("fragmentKlass", UserProfileUserPlayListFragment.class.getName());
            put("args", playListArgs);
        }};
        Bundle likedArgs = new Bundle();
        likedArgs.putInt("filterType", HomeFragment.SONGLISTFILTER_ILIKED);
        likedArgs.putParcelable("refUser", mUser);
        Map likedPage = new HashMap() {{
            put("title", "喜欢");
            put("fragmentKlass", FeatureSongListFragment.class.getName());
            put("args", likedArgs);
        }};
        // The order of these adds fixes the tab order; onConfigureTab looks titles up by the same
        // index.
        userPageAdapterSource = new ArrayList<Map<String, Object>>() {{
            add(workPage);
            add(playListPage);
            add(likedPage);
        }};
    }

    public UserProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the user under ARG_USER so onCreate can read it back, including when the fragment is
     * recreated from saved state.
     */
    public static UserProfileFragment newInstance(ParseUser user) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Turns off swiping between pages when disable is true; viewPager is only set once
     * onCreateView has passed the null-user check.
     */
    public void disableViewPagerScroll(boolean disable) {
        viewPager.setUserInputEnabled(!disable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);

        // The title stays empty because navTitleTextView, faded in by the offset listener, shows
        // the name instead.
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
        // Called by TabLayoutMediator once per tab; position indexes userPageAdapterSource, so the
        // tab count and titles follow that list.
        Map data = userPageAdapterSource.get(position);
        tab.setText((String) data.get("title"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mUser stays null and no page list is built; onCreateView then returns
        // the bare layout before touching either.
        if (getArguments() != null) {
            mUser = getArguments().getParcelable(ARG_USER);
            buildAdapter();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Every item is hidden except the playing indicator. It is shown only while the global
        // ExoPlayer's isPlaying() returns true.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.menu_actionbar_playing_indicator) {
                if(AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().isPlaying())
                    item.setVisible(true);
                else
                    item.setVisible(false);
            } else
                item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        toolbar = view.findViewById(R.id.user_profile_toolbar);
        // The toolbar is looked up before this return because onActivityCreated uses it even when
        // no user is set.
        if(mUser == null) return view;
        final AppBarLayout mAppBarLayout;
        mAppBarLayout = view.findViewById(R.id.user_profile_appbar);
        // Fades the header as the app bar collapses. The listener uses view fields assigned
        // further down in this method, so those assignments must stay in onCreateView. Example: an
        // offset of 50 gives progress 0.25, content alpha (int)(255*0.75) = 191 and the blurred
        // cover 64.
        mAppBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            int offset = Math.abs(verticalOffset);
            int appbar_threshold = 200;
            // Past 200 px of scroll everything is pinned to its collapsed state: title fully
            // shown, header content hidden, blurred cover opaque.
            if (offset > appbar_threshold) {
                navTitleTextView.setAlpha(1);
                userImageView.setImageAlpha(0);
                usernameTextView.setAlpha(0f);
                userSexImageView.setImageAlpha(0);
                bioTextView.setAlpha(0f);
                userInfoWrapperView.setAlpha(0.0f);
                buttonsWrapperView.setAlpha(0.0f);
                userCoverBlurBGImageView.setImageAlpha(255);
            } else {
                // Linear within 0..200: offset 100 gives progress 0.5, so the title is half shown
                // and the content is at alpha 127.
                float progress = (float) offset / appbar_threshold;
                navTitleTextView.setAlpha(progress);

                int contentAlpha = (int) (255 * (1.0f - progress));
                userImageView.setImageAlpha(contentAlpha);
                usernameTextView.setAlpha(1.0f - progress);
                bioTextView.setAlpha(1.0f - progress);
                userSexImageView.setImageAlpha(contentAlpha);
                userInfoWrapperView.setAlpha(1.0f - progress);
                buttonsWrapperView.setAlpha(1.0f - progress);
                userCoverBlurBGImageView.setImageAlpha(255 - contentAlpha);
            }

            // The cover is loaded again with a blur radius that follows the blurred layer's alpha:
            // alpha 64 gives (int)(10*64/255.0f) = 2, and full alpha 255 gives 10.
            if(mUser.getParseFile("userpageCoverFile") != null) {
                BlurTransformation blurTransformation = new BlurTransformation(
                        (int)(10 * userCoverBlurBGImageView.getImageAlpha() / 255.0f), 3);
                ColorFilterTransformation colorFilterTransformation =
                        new ColorFilterTransformation(getResources().getColor(R.color.black26, null));
                MultiTransformation multi = new MultiTransformation<>(blurTransformation,
                        colorFilterTransformation);
                Glide.with(getContext())
                        .load(VMUtil.getThumbnailURLForFile(100, 100, mUser.getParseFile("userpageCoverFile")))
                        .placeholder(R.drawable.cd_placeholder).apply(RequestOptions.bitmapTransform(multi))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                                userCoverBlurBGImageView.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        });



        FrameLayout statusBar = view.findViewById(R.id.status_bar_framelayout);

        //up top a place for status bar
        statusBar.getLayoutParams().height = ViewUtil.getStatusBarSize();
        ((ViewGroup.MarginLayoutParams)statusBar.getLayoutParams()).topMargin = -ViewUtil.getStatusBarSize();
        ((ViewGroup.MarginLayoutParams)toolbar.getLayoutParams()).topMargin = ViewUtil.getStatusBarSize();

        usernameTextView = view.findViewById(R.id.user_profile_username_textview);
        usernameTextView.setText(mUser.getString("nickname"));

        userImageView = view.findViewById(R.id.user_profile_user_imageview);
        userCoverImageView = view.findViewById(R.id.user_profile_user_cover_imageview);
        navTitleTextView = view.findViewById(R.id.user_profile_nav_title_textview);
        navTitleTextView.setText(mUser.getString("nickname"));
        navTitleTextView.setAlpha(0);
        userInfoWrapperView = view.findViewById(R.id.user_profile_user_info_wrapper_view);
        userCoverBlurBGImageView = view.findViewById(R.id.user_profile_user_cover_blur_bg_imageview);
        userCoverBlurBGImageView.setImageAlpha(0);


        followeeTextView = view.findViewById(R.id.user_profile_user_info_followee_textview);
        // Reads the counts from the user's "userInfo" object, so that object has to be present on
        // the user passed in.
        followeeTextView.setText(getString(R.string.userinfo_followeecount_format, String.valueOf(mUser.getParseObject("userInfo").getInt("followeeCount"))));
        followeeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // UserListFragment gets 0 from the followee count and 1 from the follower count,
                // each with the shown user.
                UserListFragment fragment = UserListFragment.newInstance(0, mUser);
                ViewUtil.NavHelper.navigateToFragment(getContext(), fragment);
            }
        });
        followerTextView = view.findViewById(R.id.user_profile_user_info_follower_textview);
        followerTextView.setText(getString(R.string.userinfo_followercount_format, String.valueOf(mUser.getParseObject("userInfo").getInt("followerCount"))));
        followerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserListFragment fragment = UserListFragment.newInstance(1, mUser);
                ViewUtil.NavHelper.navigateToFragment(getContext(), fragment);
            }
        });
        likesTextView = view.findViewById(R.id.user_profile_user_info_likes_textview);
        likesTextView.setText(getString(R.string.userinfo_userworkliked_format, String.valueOf(mUser.getParseObject("userInfo").getInt("userworkLiked"))));
        buttonsWrapperView = view.findViewById(R.id.user_profile_buttons_wrapperview);

        bioTextView = view.findViewById(R.id.user_profile_bio_textview);
        // The bio is shown only when it is non-null and non-empty. Otherwise it is GONE, so it
        // takes no space in the header.
        if(mUser.getString("bio") != null && mUser.getString("bio").length() > 0) {
            bioTextView.setText(mUser.getString("bio"));
            bioTextView.setVisibility(View.VISIBLE);
        } else
            bioTextView.setVisibility(View.GONE);

        TabLayout tabLayout = view.findViewById(R.id.user_profile_tabLayout);
        viewPager = view.findViewById(R.id.user_profile_viewpager);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // The adapter is built from the same list onConfigureTab reads, so pages and tab titles
        // line up by index.
        BaseFragmentViewPagerAdapter pagerAdapter = new BaseFragmentViewPagerAdapter(UserProfileFragment.this, userPageAdapterSource);
        viewPager.setAdapter(pagerAdapter);

        // The false flag tells the mediator not to rebuild the tabs when the adapter's data
        // changes; tab text comes from onConfigureTab.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, false, UserProfileFragment.this);
        tabLayoutMediator.attach();

        // Both overrides only call super, so registering this callback changes no behavior.
        ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        };

        viewPager.registerOnPageChangeCallback(onPageChangeCallback);

        // Passes a factor of 2 to the helper that adjusts how far a horizontal drag must go before
        // the pager takes it.
        ViewUtil.reduceDragSensitivity(viewPager, 2);


        followButton = view.findViewById(R.id.user_profile_follow_button);
        // Works on a new HashSet built from the stored set, so edits to followeeIdSet do not touch
        // the set PrefsIoUtil returned.
        followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<>()));
        // Selected means the current account already follows this user; clicks branch on this
        // state.
        followButton.setSelected(followeeIdSet.contains(mUser.getObjectId()));
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unfollowing first asks for confirmation; the negative button's listener is
                // empty, so choosing it only closes the dialog.
                if(followButton.isSelected()) {
                    //取消关注
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("确定取消关注吗？");
                    DialogInterface.OnClickListener confirmUnfollowListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success the stored set is re-read rather than reusing the field,
                            // so other changes saved since the view was built are kept. Only the
                            // shown user's id is removed before writing back. On failure neither
                            // preferences nor the button change.
                            VMUtil.AccountHelper.followUnFollowUser(mUser, "unfollow", new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<>()));
                                        followeeIdSet.remove(mUser.getObjectId());
                                        PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);
                                        followButton.setSelected(false);
                                    }
                                }
                            });
                        }
                    };
                    builder.setPositiveButton("确定", confirmUnfollowListener);
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };
                    builder.setNegativeButton("点错了", cancelListener);
                    builder.show();
                } else if (!followButton.isSelected()) {
                    // Following yourself is refused with a snackbar, and no request is sent.
                    if(mUser.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                        VMUtil.showSnackBar(followButton, "这是你自己!", getContext());
                    } else {
                        // Mirrors the unfollow path: only after the server call succeeds is the id
                        // added to a fresh copy of the stored set, the set saved, the button
                        // selected and a snackbar shown.
                        VMUtil.AccountHelper.followUnFollowUser(mUser, "follow", new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if(e == null) {
                                    followeeIdSet = new HashSet<>(PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<>()));
                                    followeeIdSet.add(mUser.getObjectId());
                                    PrefsIoUtil.setStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), followeeIdSet);
                                    followButton.setSelected(true);
                                    VMUtil.showSnackBar(followButton, "已关注", getContext());
                                }
                            }
                        });
                    }
                }
            }
        });
        inviteButton = view.findViewById(R.id.user_profile_invite_button);


        // The avatar is a 150x150 thumbnail with corners rounded by 40 dp.
        Glide.with(getContext())
                .
                        load(VMUtil.getThumbnailURLForFile(150, 150, mUser.getParseFile("userHeadPic")))
                .transform(new RoundedCorners(AndroidUtilities.dp(40)))
                .into(userImageView);
        // Tapping opens the full-size image, wired only when a head picture exists so the click
        // handler never reads a missing file.
        if (mUser.getParseFile("userHeadPic") != null)
            userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VMUtil.showImage(getContext(), mUser.getParseFile("userHeadPic").getUrl());
                }
            });

        userSexImageView = view.findViewById(R.id.user_profile_user_sex_imageview);
        // Only a value of 1 gets the male sign; any other value gets the female sign.
        if(mUser.getInt("sex") == 1)
            userSexImageView.setImageResource(R.drawable.ic_male_sign_svg);
        else
            userSexImageView.setImageResource(R.drawable.ic_female_sign_svg);

        // With a cover file, the full image goes into the cover view and a blurred, darkened
        // 100x100 thumbnail (radius 25, sampling 3) into the layer the offset listener fades in.
        // That layer starts at alpha 0, so it shows only once the header scrolls.
        if(mUser.getParseFile("userpageCoverFile") != null) {
            Glide.with(getContext()).load(mUser.getParseFile("userpageCoverFile").getUrl())
                    .into(userCoverImageView);
            BlurTransformation blurTransformation = new BlurTransformation(25, 3);
            ColorFilterTransformation colorFilterTransformation =
                    new ColorFilterTransformation(getResources().getColor(R.color.black26, null));
            MultiTransformation multi = new MultiTransformation<>(blurTransformation,
                    colorFilterTransformation);
            Glide.with(getContext())
                    .load(VMUtil.getThumbnailURLForFile(100, 100, mUser.getParseFile("userpageCoverFile")))
                    .placeholder(R.drawable.cd_placeholder).apply(RequestOptions.bitmapTransform(multi))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                            userCoverBlurBGImageView.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        } else {
            // With no cover, a blurred, darkened avatar thumbnail becomes the cover view's
            // background. With neither file, no cover image is loaded.
            if(mUser.getParseFile("userHeadPic") != null) {
                BlurTransformation blurTransformation = new BlurTransformation(25, 1);
                ColorFilterTransformation colorFilterTransformation =
                        new ColorFilterTransformation(getResources().getColor(R.color.black26, null));
                MultiTransformation multi = new MultiTransformation<>(blurTransformation,
                        colorFilterTransformation);
                Glide.with(getContext())
                        .load(VMUtil.getThumbnailURLForFile(100, 100, mUser.getParseFile("userHeadPic")))
                        .placeholder(R.drawable.cd_placeholder).apply(RequestOptions.bitmapTransform(multi))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                                userCoverImageView.setBackground(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            }
        }

        return view;
    }

    /**
     * Updates both the field and the arguments so the user survives recreation. The page list is
     * built only in onCreate, so call this before the fragment is created. The Fragment contract
     * forbids setArguments once the fragment's state has been saved.
     */
    public void setUser(ParseUser user) {
        this.mUser = user;

        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        setArguments(args);
    }
}
