/*
 * Robolectric tests, with native graphics, of the profile area: the me tab's counts and works,
 * paging of works and playlists, logout online and offline, the settings screen's nickname and
 * picture uploads, following from a profile or a user list, and tapping rows whose server object
 * has gone. Tests seed users, posts, playlists and follows through TestSupport and Parse, open
 * screens through the bottom navigation, NavHelper or a SettingsActivity, then drive clicks and
 * check both the views and fresh server reads made through detailed.
 */
package com.torlalix.voicemash.profile;

import static com.torlalix.voicemash.TestSupport.alertTitle;
import static com.torlalix.voicemash.TestSupport.await;
import static com.torlalix.voicemash.TestSupport.bind;
import static com.torlalix.voicemash.TestSupport.confirm;
import static com.torlalix.voicemash.TestSupport.follow;
import static com.torlalix.voicemash.TestSupport.image;
import static com.torlalix.voicemash.TestSupport.post;
import static com.torlalix.voicemash.TestSupport.save;
import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.shows;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.startMain;
import static com.torlalix.voicemash.TestSupport.tabScreen;
import static com.torlalix.voicemash.TestSupport.text;
import static com.torlalix.voicemash.TestSupport.top;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.login.LoginActivity;
import com.torlalix.voicemash.ui.myprofile.MyProfileFragment;
import com.torlalix.voicemash.ui.settings.SettingsActivity;
import com.torlalix.voicemash.ui.user.UserListFragment;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.ui.user.UserProfileUserPlayListFragment;
import com.torlalix.voicemash.ui.viewholder.UserListCellViewHolder;
import com.torlalix.voicemash.util.PrefsIoUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Fetches the user again through the app's detailed user query, so checks see server values
     * rather than the local object passed in; counter relies on the result carrying the userInfo
     * object.
     */
    static ParseUser detailed(ParseUser user) throws Exception {
        return await(VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(user.getObjectId()).getFirstInBackground());
    }

    /**
     * Selects the me tab and idles the main looper so the tab's fragment exists before it is cast
     * from the third tab screen.
     */
    static MyProfileFragment myProfile(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        return (MyProfileFragment) tabScreen(activity, 2);
    }

    @Test
    public void myProfileShowsCountsAndOwnWorks() throws Exception {
        // me follows other once. Of three posts by me, one has del set, and one more post is by
        // other; the works list must show 2, the followee count 1, the follower count 0, and the
        // nickname given at sign-up.
        ParseUser other = signUp("other");
        ParseUser me = signUp("我");
        follow(other);
        post(me, "del", false);
        post(me, "del", false);
        post(me, "del", true);
        post(other, "del", false);

        MainActivity activity = startMain();
        View root = myProfile(activity).getView();
        RecyclerView works = root.findViewById(R.id.recycleview_mywork);
        waitFor(() -> works.getAdapter().getItemCount() == 2 && text(root, R.id.my_profile_text_followeecount).equals("1"));
        assertEquals("0", text(root, R.id.my_profile_text_followercount));
        assertEquals("我", text(root, R.id.my_profile_text_nickname));
    }

    @Test
    public void myWorksLoadMoreAfterAPullToRefresh() throws Exception {
        // Twelve works load ten; binding the last row appends the other two once, and after row 11
        // is bound outOfCloudData must become true. A pull to refresh must reset paging: the list
        // returns to 10 and binding row 9 loads the last 2 again, so the end-of-data flag does not
        // block loading after a refresh.
        ParseUser me = signUp("多产");
        for (int i = 0; i < 12; i++) post(me, "del", false);
        MyProfileFragment profile = myProfile(startMain());
        RecyclerView works = profile.getView().findViewById(R.id.recycleview_mywork);
        waitFor(() -> works.getAdapter().getItemCount() == 10);
        RecyclerView.ViewHolder last = bind(works, 9);
        works.getAdapter().bindViewHolder(last, 9);
        // the page comes meanwhile; the list the adapter reads changes on the main thread only, and once
        Thread.sleep(2000);
        // Ten right after the sleep and twelve after settling: the two extra works arrive in one
        // append on the main thread.
        assertEquals(10, works.getAdapter().getItemCount());
        settle(2000);
        assertEquals(12, works.getAdapter().getItemCount());
        bind(works, 11);
        waitFor(() -> profile.outOfCloudData);

        // SwipeRefreshLayout keeps its refresh listener in the private field mListener; calling it
        // directly runs the refresh a pull would, without simulating the gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(profile.swipeRefreshLayout)).onRefresh();
        waitFor(() -> works.getAdapter().getItemCount() == 10);
        bind(works, 9);
        waitFor(() -> works.getAdapter().getItemCount() == 12);
    }

    @Test
    public void userPlaylistsAppendAPendingPageOnce() throws Exception {
        // Playlists page by twenty: 21 user playlists load 20, and binding the last row twice must
        // append the 21st once, checked again after settling so a late second append would show as
        // a larger count.
        ParseUser me = signUp("歌单多");
        List<ParseObject> lists = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            ParseObject playlist = new ParseObject("VM_MusicPlayList");
            playlist.put("creator", me);
            playlist.put("desc", "歌单" + i);
            playlist.put("type", "User");
            lists.add(playlist);
        }
        await(ParseObject.saveAllInBackground(lists));
        MainActivity activity = startMain();
        UserProfileUserPlayListFragment playlists = UserProfileUserPlayListFragment.newInstance(me);
        ViewUtil.NavHelper.navigateToFragment(activity, playlists);
        waitFor(() -> playlists.getView() != null);
        RecyclerView list = playlists.getView().findViewById(R.id.user_profile_user_play_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        RecyclerView.ViewHolder last = bind(list, 19);
        list.getAdapter().bindViewHolder(last, 19);
        waitFor(() -> list.getAdapter().getItemCount() > 20);
        settle(2000);
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        // The logout menu item must clear the current user at once, start LoginActivity and finish
        // the main activity.
        signUp("bye");
        MainActivity activity = startMain();
        myProfile(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_my_actionbar_logoutmenu);
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineLogoutStillSavesItsRecord() throws Exception {
        // With the cached publicIP cleared and outside hosts unreachable, logging out must still
        // save a VM_Login record with action logout and ip 0.0.0.0. Logging back in with pw, the
        // password the signed-up user has here, gives a session to query that record.
        ParseUser me = signUp("offline");
        // publicIP is static, so it is read and set with a null target; clearing it keeps a value
        // stored earlier from reaching the record.
        Field cachedIP = VMUtil.class.getDeclaredField("publicIP");
        cachedIP.setAccessible(true);
        cachedIP.set(null, null);
        // offline: outside hosts go through a proxy that nothing serves (the Parse server is local)
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        try {
            MainActivity activity = startMain();
            myProfile(activity);
            shadowOf(activity).clickMenuItem(R.id.menu_my_actionbar_logoutmenu);
            await(ParseUser.logInInBackground(me.getUsername(), "pw"));
            ParseQuery<ParseObject> record = ParseQuery.getQuery("VM_Login").whereEqualTo("user", me).whereEqualTo("action", "logout");
            waitFor(() -> await(record.countInBackground()) == 1);
            assertEquals("0.0.0.0", await(record.getFirstInBackground()).getString("ip"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void settingsChangeNicknameAndHeadPicture() throws Exception {
        // The nickname preference starts with the sign-up nickname. Its change listener must
        // refuse the first value and a 21-character value, each with its own alert title, and
        // accept a three-character name that the server then holds. The head picture opens a
        // GET_CONTENT picker, and the picked image must end up stored and served as userHeadPic.
        ParseUser me = signUp("old");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        EditTextPreference nickname = settings.findPreference("nickname");
        assertEquals("old", nickname.getText());

        assertFalse(nickname.callChangeListener("我是匿名"));
        assertEquals("包含不合规字符", alertTitle());
        assertFalse(nickname.callChangeListener("一二三四五六七八九十一二三四五六七八九十一"));
        assertEquals("昵称最长20字", alertTitle());
        assertTrue(nickname.callChangeListener("新名字"));
        waitFor(() -> "新名字".equals(detailed(me).getString("nickname")));

        Uri picked = image("head.png");
        await(ParseCloud.callFunctionInBackground("qnupToken", new HashMap<String, Object>()));
        shadowOf(Looper.getMainLooper()).idle();

        settings.findPreference("headpic").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // receiveResult hands back the picked image's Uri as if the picker returned it, which
        // starts the upload.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> detailed(me).getParseFile("userHeadPic") != null);

        String url = detailed(me).getParseFile("userHeadPic").getUrl();
        assertTrue(url, url.startsWith("http://media.example/"));
        // Decoding the served file checks that the uploaded bytes are the picked image, not just
        // that a URL was stored.
        try (InputStream in = new URL(url).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(8, served.getWidth());
            assertEquals(Color.RED, served.getPixel(4, 4));
        }
    }

    @Test
    public void aFailedPictureUploadClosesItsDialogWithAnAlert() throws Exception {
        // With the upload token cleared, picking a cover picture must fail: the progress dialog it
        // showed is dismissed, an upload-failure alert appears and userpageCoverFile stays unset
        // on the server.
        ParseUser me = signUp("我");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // the picture is picked before the upload token has come back
        Field token = SettingsActivity.SettingsFragment.class.getDeclaredField("qnUploadToken");
        token.setAccessible(true);
        // Waiting for a non-null token first keeps the token fetch from answering after it is
        // cleared and undoing the setup.
        waitFor(() -> token.get(settings) != null);
        token.set(settings, null);

        settings.findPreference("usercover").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image("cover.png")));
        shadowOf(Looper.getMainLooper()).idle();
        // get throws if no ProgressDialog was ever shown, so this also checks that the upload
        // started one.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(progress.isShowing());
        assertEquals("上传失败", alertTitle());
        assertNull(detailed(me).getParseFile("userpageCoverFile"));
    }

    /**
     * Reads one integer counter from the userInfo object of the user as the server holds it.
     */
    static int counter(ParseUser user, String key) throws Exception {
        return detailed(user).getParseObject("userInfo").getInt(key);
    }

    @Test
    public void followAndUnfollowFromProfileMoveBothCounters() throws Exception {
        // Clicking follow on another user's profile selects the button and raises other's
        // followerCount and my followeeCount to 1; clicking again asks for confirmation, and once
        // confirmed both return to 0.
        ParseUser other = signUp("别人");
        ParseUser me = signUp("我");
        MainActivity activity = startMain();
        ViewUtil.NavHelper.navigateToFragment(activity, UserProfileFragment.newInstance(detailed(other)));
        shadowOf(Looper.getMainLooper()).idle();
        View button = top(activity).getView().findViewById(R.id.user_profile_follow_button);

        button.performClick();
        waitFor(button::isSelected);
        assertEquals(1, counter(other, "followerCount"));
        assertEquals(1, counter(me, "followeeCount"));

        button.performClick();
        confirm();
        waitFor(() -> !button.isSelected());
        assertEquals(0, counter(other, "followerCount"));
        assertEquals(0, counter(me, "followeeCount"));
    }

    @Test
    public void followingOneselfIsRefused() throws Exception {
        // Following one's own profile must show a refusal message, leave the button unselected and
        // store no Followee row for the user.
        ParseUser me = signUp("自己");
        MainActivity activity = startMain();
        ViewUtil.NavHelper.navigateToFragment(activity, UserProfileFragment.newInstance(detailed(me)));
        shadowOf(Looper.getMainLooper()).idle();
        View root = top(activity).getView();
        root.findViewById(R.id.user_profile_follow_button).performClick();
        waitFor(() -> shows(root, "这是你自己!"));
        assertFalse(root.findViewById(R.id.user_profile_follow_button).isSelected());
        assertEquals(0, (int) await(ParseQuery.getQuery("Followee").whereEqualTo("user", me).countInBackground()));
    }

    @Test
    public void aPlaylistDeletedSinceTheListLoadedDoesNotOpen() throws Exception {
        // The row is bound first, then its playlist is deleted on the server; tapping the row must
        // leave the list fragment on top rather than open the playlist.
        ParseUser me = signUp("歌单主");
        ParseObject playlist = save(new ParseObject("VM_MusicPlayList"), "creator", me, "type", "User", "desc", "夏天");
        MainActivity activity = startMain();
        ViewUtil.NavHelper.navigateToFragment(activity, UserProfileUserPlayListFragment.newInstance(me));
        waitFor(() -> top(activity) instanceof UserProfileUserPlayListFragment && top(activity).getView() != null);
        RecyclerView list = top(activity).getView().findViewById(R.id.user_profile_user_play_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder row = bind(list, 0);
        await(playlist.deleteInBackground());

        row.itemView.performClick();
        // settle gives any navigation time to happen, so the check cannot pass just by looking too
        // early.
        settle(1500);
        assertTrue(top(activity) instanceof UserProfileUserPlayListFragment);
    }

    @Test
    public void aFollowAnsweredAfterItsRowShowsAnotherUserLeavesThatRowAlone() throws Exception {
        // Two fans follow me, then me logs in again. Clicking follow on row 0 and rebinding that
        // holder to position 1 at once models a scroll before the answer. Once one followee id is
        // stored, the holder now showing the second fan must stay unselected, while a fresh bind
        // of position 0 shows the first fan selected.
        ParseUser me = signUp("我");
        signUp("粉丝一");
        follow(me);
        signUp("粉丝二");
        follow(me);
        // follow acts as the current user, so each fan signs up and follows in turn, and me must
        // log back in before the app starts.
        await(ParseUser.logInInBackground(me.getUsername(), "pw"));
        MainActivity activity = startMain();
        myProfile(activity).getView().findViewById(R.id.my_profile_follower_linearlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView users = top(activity).getView().findViewById(R.id.user_list_recycler_view);
        waitFor(() -> users.getAdapter().getItemCount() == 2);

        UserListCellViewHolder row = bind(users, 0);
        row.followButton.performClick();
        users.getAdapter().bindViewHolder(row, 1); // scrolled on: the holder shows the other fan
        waitFor(() -> PrefsIoUtil.getStringSet(VMUtil.AccountHelper.getCurrentUserFolloweeIdKey(), new HashSet<>()).size() == 1);
        assertFalse(row.followButton.isSelected());
        assertTrue(((UserListCellViewHolder) bind(users, 0)).followButton.isSelected());
    }

    @Test
    public void followeeListShowsTheFollowedUserAndOpensTheirProfile() throws Exception {
        // The followee list opened from the me tab must show the one followed user by nickname,
        // and tapping the row opens UserProfileFragment whose user argument is that user.
        ParseUser other = signUp("被关注的人");
        signUp("我");
        follow(other);
        MainActivity activity = startMain();
        myProfile(activity).getView().findViewById(R.id.my_profile_followee_linearlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserListFragment list = (UserListFragment) top(activity);
        RecyclerView users = list.getView().findViewById(R.id.user_list_recycler_view);
        waitFor(() -> users.getAdapter().getItemCount() == 1);

        RecyclerView.ViewHolder row = bind(users, 0);
        assertEquals("被关注的人", text(row.itemView, R.id.cell_user_list_username_textview));
        row.itemView.performClick();
        waitFor(() -> top(activity) instanceof UserProfileFragment);
        assertEquals(other.getObjectId(), ((ParseUser) top(activity).getArguments().getParcelable("user")).getObjectId());
    }
}
