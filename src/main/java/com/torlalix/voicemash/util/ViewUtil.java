package com.torlalix.voicemash.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.parse.ParseObject;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.torlalix.voicemash.ui.song.SongDetailFragment;

import java.lang.reflect.Field;

public class ViewUtil {

    public static int getStatusBarSize() {
        Resources res = VoicemashApp.applicationContext.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Raises the pager's touch slop by factor, so a mostly vertical drag no longer turns the page.
     */
    public static void reduceDragSensitivity(ViewPager2 viewPager, int factor) {
        try {
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);
            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            touchSlopField.set(recyclerView, (int) touchSlopField.get(recyclerView) * factor);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }

    /**
     * Shows and animates the playing indicator of the shared menu while the global player plays.
     */
    public static void updatePlayingIndicatorState(Menu menu) {
        if (menu == null) return;
        MenuItem item = menu.findItem(R.id.menu_actionbar_playing_indicator);
        if (item == null) return;
        boolean playing = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().isPlaying();
        item.setVisible(playing);
        Drawable icon = item.getIcon();
        if (icon instanceof AnimationDrawable) {
            if (playing) ((AnimationDrawable) icon).start();
            else ((AnimationDrawable) icon).stop();
        }
    }

    public static class NavHelper {

        /**
         * Adds the fragment on top in the selected tab's host (the activity's primary navigation
         * fragment), hiding the screen below, and puts the change on that host's back stack, so the
         * screen stays with its tab and Back returns to the one below.
         */
        public static void navigateToFragment(Context context, Fragment fragment) {
            while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (!(context instanceof FragmentActivity)) return;
            FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
            Fragment host = fm.getPrimaryNavigationFragment();
            if (host != null) fm = host.getChildFragmentManager();
            if (fm.isStateSaved()) return;
            Fragment below = fm.findFragmentById(R.id.nav_host_container);
            FragmentTransaction ft = fm.beginTransaction();
            if (below != null) ft.hide(below);
            ft.add(R.id.nav_host_container, fragment)
                    .addToBackStack(null)
                    .commit();
        }

        /**
         * Opens the post's detail screen and plays the post.
         */
        public static void navigateToSongDetailFragment(Context context, ParseObject post) {
            SongDetailFragment fragment = SongDetailFragment.newInstance(post);
            AudioPlayerManager.sharedAudioPlayerManager().replaceItem(post);
            navigateToFragment(context, fragment);
        }
    }
}
