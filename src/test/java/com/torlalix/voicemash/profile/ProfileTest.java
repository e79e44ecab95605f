package com.torlalix.voicemash.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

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
        user.setUsername("profile_" + UUID.randomUUID());
        user.setPassword("pw");
        user.put("nickname", nickname);
        await(user.signUpInBackground());
        ParseObject info = new ParseObject("VM_UserInfo");
        info.put("user", user);
        user.put("userInfo", info);
        await(user.saveInBackground());
        return user;
    }

    static ParseUser detailed(ParseUser user) throws Exception {
        return await(VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(user.getObjectId()).getFirstInBackground());
    }

    static ParseUser onServer(ParseUser user) {
        try {
            return detailed(user);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void follow(ParseUser user) throws Exception {
        final boolean[] done = {false};
        VMUtil.AccountHelper.followUnFollowUser(user, "follow", e -> done[0] = e == null);
        waitFor(() -> done[0]);
    }

    static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_container);
    }

    static MyProfileFragment myProfile(MainActivity activity) {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentByTag("bottomNavigation#2");
        return (MyProfileFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static String alertTitle() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    static void post(ParseUser author, boolean del) throws Exception {
        ParseObject post = new ParseObject("VM_MusicClipPost");
        post.put("author", author);
        post.put("refMusicClip", ParseObject.createWithoutData("BaseMusicClip", "seedclip01"));
        post.put("publishStatus", "Published");
        post.put("del", del);
        await(post.saveInBackground());
    }

    @Test
    public void myProfileShowsCountsAndOwnWorks() throws Exception {
        ParseUser other = signUp("other");
        ParseUser me = signUp("我");
        follow(other);
        post(me, false);
        post(me, false);
        post(me, true);
        post(other, false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = myProfile(activity).getView();
        RecyclerView works = root.findViewById(R.id.recycleview_mywork);
        waitFor(() -> works.getAdapter().getItemCount() == 2 && text(root, R.id.my_profile_text_followeecount).equals("1"));
        assertEquals("0", text(root, R.id.my_profile_text_followercount));
        assertEquals("我", text(root, R.id.my_profile_text_nickname));
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        signUp("bye");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        myProfile(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_my_actionbar_logoutmenu);
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    public static class ImageProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void settingsChangeNicknameAndHeadPicture() throws Exception {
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
        waitFor(() -> "新名字".equals(onServer(me).getString("nickname")));

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Robolectric.setupContentProvider(ImageProvider.class, "profile.test");
        Uri picked = Uri.parse("content://profile.test/head.png");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        await(ParseCloud.callFunctionInBackground("qnupToken", new HashMap<String, Object>()));
        shadowOf(Looper.getMainLooper()).idle();

        settings.findPreference("headpic").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor(() -> onServer(me).getParseFile("userHeadPic") != null);

        String url = onServer(me).getParseFile("userHeadPic").getUrl();
        assertTrue(url, url.startsWith("http://media.example/"));
        try (InputStream in = new URL(url).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(8, served.getWidth());
            assertEquals(Color.RED, served.getPixel(4, 4));
        }
    }

    static int counter(ParseUser user, String key) throws Exception {
        return detailed(user).getParseObject("userInfo").getInt(key);
    }

    @Test
    public void followAndUnfollowFromProfileMoveBothCounters() throws Exception {
        ParseUser other = signUp("别人");
        ParseUser me = signUp("我");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewUtil.NavHelper.navigateToFragment(activity, UserProfileFragment.newInstance(detailed(other)));
        shadowOf(Looper.getMainLooper()).idle();
        View button = top(activity).getView().findViewById(R.id.user_profile_follow_button);

        button.performClick();
        waitFor(button::isSelected);
        assertEquals(1, counter(other, "followerCount"));
        assertEquals(1, counter(me, "followeeCount"));

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !button.isSelected());
        assertEquals(0, counter(other, "followerCount"));
        assertEquals(0, counter(me, "followeeCount"));
    }

    @Test
    public void followingOneselfIsRefused() throws Exception {
        ParseUser me = signUp("自己");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewUtil.NavHelper.navigateToFragment(activity, UserProfileFragment.newInstance(detailed(me)));
        shadowOf(Looper.getMainLooper()).idle();
        View root = top(activity).getView();
        root.findViewById(R.id.user_profile_follow_button).performClick();
        waitFor(() -> shows(root, "这是你自己!"));
        assertFalse(root.findViewById(R.id.user_profile_follow_button).isSelected());
        assertEquals(0, (int) await(ParseQuery.getQuery("Followee").whereEqualTo("user", me).countInBackground()));
    }

    @Test
    public void followeeListShowsTheFollowedUserAndOpensTheirProfile() throws Exception {
        ParseUser other = signUp("被关注的人");
        signUp("我");
        follow(other);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        myProfile(activity).getView().findViewById(R.id.my_profile_followee_linearlayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UserListFragment list = (UserListFragment) top(activity);
        RecyclerView users = list.getView().findViewById(R.id.user_list_recycler_view);
        waitFor(() -> users.getAdapter().getItemCount() == 1);

        RecyclerView.ViewHolder row = users.getAdapter().createViewHolder(users, 0);
        users.getAdapter().bindViewHolder(row, 0);
        assertEquals("被关注的人", text(row.itemView, R.id.cell_user_list_username_textview));
        row.itemView.performClick();
        waitFor(() -> top(activity) instanceof UserProfileFragment);
        assertEquals(other.getObjectId(), ((ParseUser) top(activity).getArguments().getParcelable("user")).getObjectId());
    }
}
