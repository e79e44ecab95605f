/*
 * Helpers shared by the Robolectric tests: loops that run the main looper while Parse work
 * finishes on other threads, builders for server rows (users, clips, posts), finders for
 * MainActivity's tab and top screens, view and dialog helpers, and an image content URI. The
 * helpers that save or fetch wrap a Bolts task in await, which polls through waitFor, so they
 * belong on the test thread and not inside a looper callback. signUp leaves the new user signed
 * in, so later saves run as that user.
 */
package com.torlalix.voicemash;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.VMUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import bolts.Task;

/** What the tests share: waiting on the main looper and the server, server data, screens and views. */
public class TestSupport {

    /** Runs the main looper (its clock 50 ms on each time) until done, failing after 60 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The wall clock bounds the wait, while idleFor moves the looper's own clock so delayed
        // posts come due. done is checked after each step, so even a condition that is already
        // true costs one 50 ms step.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }

    /** Lets the main looper run for about millis, for checks that something does not happen. */
    public static void settle(long millis) throws InterruptedException {
        // millis / 50 rounds down: settle(1500) runs 30 steps, and any value under 50 runs none.
        for (int i = 0; i < millis / 50; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    public static <T> T await(Task<T> task) throws Exception {
        waitFor(task::isCompleted);
        // A faulted task rethrows its error, so a server refusal fails the test; a cancelled task
        // is neither faulted nor holding a result, so it returns null.
        if (task.isFaulted()) throw task.getError();
        return task.getResult();
    }

    /** Signs up (and so in) a fresh user with a VM_UserInfo, as the first login leaves it. */
    public static ParseUser signUp(String nickname) throws Exception {
        ParseUser user = new ParseUser();
        // A random username keeps every user distinct on a server shared across runs. Every such
        // user has the password pw, which deleteAccount relies on.
        user.setUsername("test_" + UUID.randomUUID());
        user.setPassword("pw");
        user.put("nickname", nickname);
        await(user.signUpInBackground());
        // Signing up comes first, so the user already has an id when the VM_UserInfo points at it;
        // saving the user then also saves the new unsaved info object.
        ParseObject info = new ParseObject("VM_UserInfo");
        info.put("user", user);
        user.put("userInfo", info);
        await(user.saveInBackground());
        return user;
    }

    /** Deletes the account of a user signed up here, as that user, then signs the current user in again. */
    public static void deleteAccount(ParseUser user) throws Exception {
        // The current name is read first, because logging in as the other user replaces the
        // current user.
        String current = ParseUser.getCurrentUser().getUsername();
        // The inner await logs in and yields that user, and the outer await deletes it.
        await(await(ParseUser.logInInBackground(user.getUsername(), "pw")).deleteInBackground());
        // Logs the previous user back in with pw, so that user must also have been made by signUp.
        await(ParseUser.logInInBackground(current, "pw"));
    }

    public static void follow(ParseUser user) throws Exception {
        // A one-slot array lets the callback set a flag the lambda can read. done becomes true
        // only when no error comes back, so a failed follow ends in waitFor's timeout.
        boolean[] done = {false};
        VMUtil.AccountHelper.followUnFollowUser(user, "follow", e -> done[0] = e == null);
        waitFor(() -> done[0]);
    }

    /** How many listeners the shared player holds (ExoPlayerImpl keeps them in a ListenerSet). */
    public static int playerListeners() throws Exception {
        Object o = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer();
        // Reads three private fields in turn: the shared player's player field, then that object's
        // listeners field, then the listeners set inside it. getDeclaredField only looks at the
        // runtime class itself, so a renamed or inherited field throws NoSuchFieldException.
        for (String name : new String[] {"player", "listeners", "listeners"}) {
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            o = field.get(o);
        }
        return ((Set<?>) o).size();
    }

    public static ParseObject clip(String id) throws Exception {
        // A missing object id faults the fetch, and await rethrows the error.
        return await(ParseQuery.getQuery("BaseMusicClip").getInBackground(id));
    }

    /** A new base clip with seedclip01's name, files and lyric, so no other test's posts or playlists refer to it. */
    public static ParseObject newClip() throws Exception {
        ParseObject seed = clip("seedclip01");
        ParseObject clip = new ParseObject("BaseMusicClip");
        // Only these seven keys are copied, so nothing else on the seed clip shows up on the new
        // one.
        for (String key : new String[]{"clipOriginalSongName", "clipOriginalSingerName", "songCoverFile", "originalAudioFile", "lyric", "inpos", "bzLength"}) {
            clip.put(key, seed.get(key));
        }
        return save(clip);
    }

    public static ParseObject save(ParseObject o, Object... keyValues) throws Exception {
        // keyValues are key then value pairs, for example ("del", false). A later put replaces a
        // default set by post, an odd count throws ArrayIndexOutOfBoundsException, and a key that
        // is not a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        await(o.saveInBackground());
        return o;
    }

    /** A published post on seedclip01; keyValues add fields or replace these. */
    public static ParseObject post(ParseUser author, Object... keyValues) throws Exception {
        ParseObject post = new ParseObject("VM_MusicClipPost");
        post.put("author", author);
        // A pointer to the seeded clip by id, built without fetching it.
        post.put("refMusicClip", ParseObject.createWithoutData("BaseMusicClip", "seedclip01"));
        post.put("publishStatus", "Published");
        post.put("desc", "我的第一首歌");
        return save(post, keyValues);
    }

    public static MainActivity startMain() {
        // setup leaves the activity resumed, but work it posted on the looper still needs the
        // caller to idle.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The screen on top of the selected tab. */
    public static Fragment top(MainActivity activity) {
        // The primary navigation fragment is the selected tab's host, and its child manager holds
        // the screen now on top.
        Fragment host = activity.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host.getChildFragmentManager().findFragmentById(R.id.nav_host_container);
    }

    public static Fragment tabScreen(MainActivity activity, int index) {
        // Tab hosts are found by the tag bottomNavigation# plus the index. A host's primary
        // navigation fragment is that tab's current screen even while another tab is selected.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentByTag("bottomNavigation#" + index);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @SuppressWarnings("unchecked")
    public static <T extends RecyclerView.ViewHolder> T bind(RecyclerView list, int position) {
        // The holder is made and bound outside the list's own layout, so its views hold the row's
        // data without being attached; the cast is to whatever holder type the caller expects.
        T holder = (T) list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static boolean shows(View view, String text) {
        // A match needs the exact text on a view that is shown; children are searched depth-first
        // and the first hit ends the search.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown()) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static String alertTitle() {
        // The latest dialog must be an AppCompat alert, since its title is looked up by
        // AppCompat's alertTitle id.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    public static void chooseMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the chosen item, as a tap on it would,
        // without showing the popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    public static void confirm() {
        // Idling first lets a dialog posted by the menu action get shown before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** content://test.images/name: an 8x8 red PNG, as a picker returns it. */
    public static Uri image(String name) {
        // Registering the provider makes the test.images authority resolve; the bytes themselves
        // come from the supplier registered below.
        Robolectric.setupContentProvider(ImageProvider.class, "test.images");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.images/" + name);
        // Each open gets a fresh stream over the same bytes, so the URI can be read more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri;
    }

    public static class ImageProvider extends ContentProvider {
        /**
         * Only onCreate and getType answer anything; queries return null and writes change
         * nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/png"; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
