package com.torlalix.voicemash.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.login.LoginActivity;
import com.torlalix.voicemash.ui.message.MessageListFragment;
import com.torlalix.voicemash.ui.search.SearchFragment;
import com.torlalix.voicemash.ui.song.SongDetailFragment;
import com.torlalix.voicemash.ui.viewholder.MessageListCellViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(50);
        }
    }

    static <T> T await(Task<T> task) throws Exception {
        waitFor(task::isCompleted);
        if (task.isFaulted()) throw task.getError();
        return task.getResult();
    }

    static ParseUser signUp(String nickname) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("main_" + UUID.randomUUID());
        user.setPassword("pw");
        user.put("nickname", nickname);
        await(user.signUpInBackground());
        ParseObject info = new ParseObject("VM_UserInfo");
        info.put("user", user);
        user.put("userInfo", info);
        await(user.saveInBackground());
        return user;
    }

    static MainActivity startMain() throws Exception {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_container);
    }

    static Fragment tabScreen(MainActivity activity, int index) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentByTag("bottomNavigation#" + index);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void signedInUserGetsThreeTabsThatKeepTheirScreens() throws Exception {
        signUp("tabs");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(3, nav.getMenu().size());
        assertEquals("com.torlalix.voicemash.ui.home.HomeFragment", tabScreen(activity, 0).getClass().getName());

        nav.setSelectedItemId(R.id.navigation_message);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment messages = tabScreen(activity, 1);
        assertTrue(messages instanceof MessageListFragment);
        assertTrue(messages.isVisible());

        nav.setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.torlalix.voicemash.ui.myprofile.MyProfileFragment", tabScreen(activity, 2).getClass().getName());
        assertFalse(messages.isAdded() && messages.isVisible());

        nav.setSelectedItemId(R.id.navigation_message);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(messages, tabScreen(activity, 1));
        assertTrue(messages.isVisible());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
    }

    static SearchFragment openSearch(MainActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actionbar_search));
        shadowOf(Looper.getMainLooper()).idle();
        return (SearchFragment) top(activity);
    }

    @Test
    public void traditionalQueryFindsSeededClipAndItsRowOpensRecorder() throws Exception {
        signUp("search");
        MainActivity activity = startMain();
        SearchFragment search = openSearch(activity);
        final RecyclerView list = search.getView().findViewById(R.id.search_result_recyclerview);
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery("後來的風", false);
        waitFor(() -> list.getAdapter().getItemCount() > 0);

        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals("后来的风", ((TextView) row.itemView.findViewById(R.id.search_result_base_clip_songname_textview)).getText().toString());
        row.itemView.findViewById(R.id.search_result_base_clip_record_button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptySearchClearsTheList() throws Exception {
        signUp("empty");
        MainActivity activity = startMain();
        SearchFragment search = openSearch(activity);
        final RecyclerView list = search.getView().findViewById(R.id.search_result_recyclerview);
        SearchView searchView = search.getView().findViewById(R.id.searchView);
        searchView.setQuery("晚安", false);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        searchView.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    static ParseObject clip() throws Exception {
        return await(ParseQuery.getQuery("BaseMusicClip").getInBackground("seedclip01"));
    }

    static ParseObject post(ParseUser author, boolean del) throws Exception {
        ParseObject post = new ParseObject("VM_MusicClipPost");
        post.put("author", author);
        post.put("refMusicClip", clip());
        post.put("publishStatus", "Published");
        post.put("del", del);
        await(post.saveInBackground());
        return post;
    }

    static ParseObject noti(String type, ParseUser from, ParseUser to, String key, ParseObject target) throws Exception {
        ParseObject noti = new ParseObject("VM_Notification");
        noti.put("notiType", type);
        if (from != null) noti.put("fromUser", from);
        noti.put("toUser", to);
        noti.put(key, target);
        await(noti.saveInBackground());
        return noti;
    }

    static MessageListCellViewHolder row(MainActivity activity, String text) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_message);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = tabScreen(activity, 1).getView().findViewById(R.id.message_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            MessageListCellViewHolder holder = (MessageListCellViewHolder) adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            if (((TextView) holder.itemView.findViewById(R.id.noti_message_user_textview)).getText().toString().equals(text)) {
                return holder;
            }
        }
        fail("no row " + text);
        return null;
    }

    @Test
    public void everyNotificationKindRendersAndOpensItsTarget() throws Exception {
        ParseUser from = signUp("阿明");
        ParseUser me = signUp("me");
        ParseObject post = post(me, false);
        ParseObject invite = new ParseObject("VM_Invite");
        invite.put("onBaseMusicClip", clip());
        invite.put("attachNote", "来唱");
        Map<String, String> expected = new HashMap<>();
        expected.put("CommentOnPost", "阿明 评论了你的作品《后来的风》");
        expected.put("ReplyComment", "阿明 回复了你的评论");
        expected.put("FollowSingPost", "阿明 跟唱了你的作品《后来的风》");
        expected.put("LikePost", "阿明 赞了你的作品《后来的风》");
        expected.put("Featured", "你的作品《后来的风》被推荐了");
        expected.put("PostAtSB", "阿明 在作品中提到了你");
        for (String type : expected.keySet()) noti(type, type.equals("Featured") ? null : from, me, "onPost", post);
        noti("NewInvite", from, me, "onInvite", invite);
        expected.put("NewInvite", "阿明 邀请你演唱《后来的风》");

        MainActivity activity = startMain();
        for (String text : expected.values()) row(activity, text);

        row(activity, expected.get("NewInvite")).itemView.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(activity, expected.get("LikePost")).itemView.performClick();
        waitFor(() -> top(activity) instanceof SongDetailFragment);
        assertEquals(post.getObjectId(), ((ParseObject) top(activity).getArguments().getParcelable("musicClipPostObj")).getObjectId());
    }

    static final String LIKE = "from 赞了你的作品《后来的风》";

    @Test
    public void deletedPostsNotificationSaysSo() throws Exception {
        ParseUser from = signUp("from");
        ParseUser me = signUp("me");
        noti("LikePost", from, me, "onPost", post(me, true));
        MainActivity activity = startMain();
        row(activity, LIKE).itemView.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("作品已删除", ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void markReadAndDeleteChangeTheRowAndTheServer() throws Exception {
        ParseUser from = signUp("from");
        ParseUser me = signUp("me");
        ParseObject noti = noti("LikePost", from, me, "onPost", post(me, false));
        MainActivity activity = startMain();

        MessageListCellViewHolder holder = row(activity, LIKE);
        assertEquals(View.VISIBLE, holder.unreadView.getVisibility());
        holder.actionButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_message_action_markread));
        waitFor(() -> {
            try {
                return await(ParseQuery.getQuery("VM_Notification").getInBackground(noti.getObjectId())).getBoolean("read");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(View.GONE, row(activity, LIKE).unreadView.getVisibility());

        final RecyclerView list = tabScreen(activity, 1).getView().findViewById(R.id.message_list_recycler_view);
        int before = list.getAdapter().getItemCount();
        row(activity, LIKE).actionButton.performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_message_action_handleDelete));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == before - 1);
        assertTrue(await(ParseQuery.getQuery("VM_Notification").getInBackground(noti.getObjectId())).getBoolean("del"));
    }

    @Test
    public void newerAppVersionShowsTheUpdateDialog() throws Exception {
        signUp("update");
        ParseObject version = new ParseObject("AppVersion");
        version.put("platform", "android");
        version.put("versionCode", 99);
        version.put("updateDesc", "新版本说明");
        version.put("forceUpdate", false);
        version.put("patch", new HashMap<String, Object>());
        version.put("fullDown", await(ParseQuery.getQuery("AppVersion").getInBackground("seedappv01")).getMap("fullDown"));
        await(version.saveInBackground());
        try {
            startMain();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("新版本说明", ((TextView) dialog.findViewById(R.id.dialog_app_update_desc_textview)).getText().toString());
            // the download passes its MD5 check; the package is not signed like this app, so it is refused
            Button update = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            update.performClick();
            waitFor(() -> update.getText().toString().equals("更新失败"));
        } finally {
            await(version.deleteInBackground());
        }
    }
}
