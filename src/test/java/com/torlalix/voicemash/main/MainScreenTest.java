/*
 * Tests MainActivity against the server: the bottom tabs and their back stacks, searching base
 * clips, the message list built from VM_Notification rows with its mark-read and delete actions,
 * the app-update dialog and the install notification. Each test signs up fresh users, so server
 * rows left by other runs do not match them. search, noti and row are the shared steps. row
 * switches to the message tab on every call and binds rows until one has the wanted text. Timing
 * runs through the main looper by idle, waitFor and settle.
 */
package com.torlalix.voicemash.main;

import static com.torlalix.voicemash.TestSupport.alertTitle;
import static com.torlalix.voicemash.TestSupport.await;
import static com.torlalix.voicemash.TestSupport.bind;
import static com.torlalix.voicemash.TestSupport.chooseMenuItem;
import static com.torlalix.voicemash.TestSupport.clip;
import static com.torlalix.voicemash.TestSupport.confirm;
import static com.torlalix.voicemash.TestSupport.post;
import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.startMain;
import static com.torlalix.voicemash.TestSupport.tabScreen;
import static com.torlalix.voicemash.TestSupport.text;
import static com.torlalix.voicemash.TestSupport.top;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.message.MessageListFragment;
import com.torlalix.voicemash.ui.search.SearchFragment;
import com.torlalix.voicemash.ui.song.SongDetailFragment;
import com.torlalix.voicemash.ui.viewholder.MessageListCellViewHolder;
import com.torlalix.voicemash.util.VMUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void signedInUserGetsThreeTabsThatKeepTheirScreens() throws Exception {
        signUp("tabs");
        MainActivity activity = startMain();
        // setup leaves the navigation's posted work queued, and idling lets the tab hosts appear
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // Three items, in the order home, messages, me, which match the indexes tabScreen takes.
        assertEquals(3, nav.getMenu().size());
        assertEquals("com.torlalix.voicemash.ui.home.HomeFragment", tabScreen(activity, 0).getClass().getName());
        // The action bar's search item pushes SearchFragment onto the home tab's stack.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actionbar_search));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment search = top(activity);
        assertTrue(search instanceof SearchFragment);

        nav.setSelectedItemId(R.id.navigation_message);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment messages = tabScreen(activity, 1);
        assertTrue(messages instanceof MessageListFragment);
        // Selecting the message tab makes its host primary, so the messages screen is on top while
        // search, still on home's stack, is hidden.
        assertSame(messages, top(activity));
        assertTrue(messages.isVisible());
        assertFalse(search.isVisible());

        nav.setSelectedItemId(R.id.navigation_me);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.torlalix.voicemash.ui.myprofile.MyProfileFragment", tabScreen(activity, 2).getClass().getName());
        // After the switch to me, the messages screen may be detached or merely hidden; either way
        // it must not be visible.
        assertFalse(messages.isAdded() && messages.isVisible());

        nav.setSelectedItemId(R.id.navigation_message);
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back yields the same fragment instance, which shows the tab kept its screen.
        assertSame(messages, tabScreen(activity, 1));
        assertTrue(messages.isVisible());

        // Back from the messages tab returns to home with search still on top; a second back pops
        // search and leaves home's first screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertSame(search, top(activity));
        assertTrue(search.isVisible());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(tabScreen(activity, 0), top(activity));
    }

    /** Opens the search screen, types the query and waits for results; returns the result list. */
    static RecyclerView search(MainActivity activity, String query) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actionbar_search));
        shadowOf(Looper.getMainLooper()).idle();
        View root = ((SearchFragment) top(activity)).getView();
        RecyclerView list = root.findViewById(R.id.search_result_recyclerview);
        ((SearchView) root.findViewById(R.id.searchView)).setQuery(query, false);
        // Waits for at least one row, so a query with no hits fails after 60 s instead of
        // returning an empty list.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void traditionalQueryFindsSeededClipAndItsRowOpensRecorder() throws Exception {
        signUp("search");
        MainActivity activity = startMain();
        // The query is typed in traditional characters, and the row is expected to show the clip's
        // name in simplified ones.
        RecyclerView.ViewHolder row = bind(search(activity, "後來的風"), 0);
        assertEquals("后来的风", text(row.itemView, R.id.search_result_base_clip_songname_textview));
        row.itemView.findViewById(R.id.search_result_base_clip_record_button).performClick();
        // The start is not immediate, so the test polls with peek and only then takes the intent
        // off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecordTapOutlivedByTheSearchScreenOpensNothing() throws Exception {
        signUp("search");
        MainActivity activity = startMain();
        RecyclerView.ViewHolder row = bind(search(activity, "後來的風"), 0);
        row.itemView.findViewById(R.id.search_result_base_clip_record_button).performClick();
        // Back right after the tap pops the search screen, and 1.5 s later still nothing may have
        // started.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(1500);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptySearchClearsTheList() throws Exception {
        signUp("empty");
        MainActivity activity = startMain();
        RecyclerView list = search(activity, "晚安");
        ((SearchView) top(activity).getView().findViewById(R.id.searchView)).setQuery("", false);
        // Clearing the field must empty the list after a single idle, with no wait on the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void searchShowsOnlyTheFieldsTextAndSaysWhenAQueryFails() throws Exception {
        signUp("late");
        MainActivity activity = startMain();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_actionbar_search));
        shadowOf(Looper.getMainLooper()).idle();
        View root = top(activity).getView();
        SearchView field = root.findViewById(R.id.searchView);
        RecyclerView list = root.findViewById(R.id.search_result_recyclerview);
        // A query followed at once by a clear: the three seconds of settle give a late reply to
        // the first query time to arrive, and the list must still be empty with the progress bar
        // hidden.
        field.setQuery("後來的風", false);
        field.setQuery("", false);
        settle(3000);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, root.findViewById(R.id.search_progressBar).getVisibility());

        // the typed text is the pattern, and "(" is not a valid one
        field.setQuery("(", false);
        // The refused query shows the error toast, and the progress bar must be hidden again
        // afterwards.
        waitFor(() -> "出错了，稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, root.findViewById(R.id.search_progressBar).getVisibility());
    }

    static ParseObject noti(String type, ParseUser from, ParseUser to, String key, ParseObject target) throws Exception {
        // from is left out when null, as for Featured, and key names the pointer field the
        // notification uses, onPost or onInvite.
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
        // The list is looked up again on each call and every row is bound fresh, so the returned
        // holder reflects the adapter's current data.
        final RecyclerView list = tabScreen(activity, 1).getView().findViewById(R.id.message_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            MessageListCellViewHolder holder = bind(list, i);
            if (text(holder.itemView, R.id.noti_message_user_textview).equals(text)) return holder;
        }
        // fail throws, so the return after it is never reached.
        fail("no row " + text);
        return null;
    }

    @Test
    public void everyNotificationKindRendersAndOpensItsTarget() throws Exception {
        ParseUser from = signUp("阿明");
        ParseUser me = signUp("me");
        ParseObject post = post(me, "del", false);
        // The invite is not saved here; saving the notification that points at it saves it too.
        ParseObject invite = new ParseObject("VM_Invite");
        invite.put("onBaseMusicClip", clip("seedclip01"));
        invite.put("attachNote", "来唱");
        Map<String, String> expected = new HashMap<>();
        expected.put("CommentOnPost", "阿明 评论了你的作品《后来的风》");
        expected.put("ReplyComment", "阿明 回复了你的评论");
        expected.put("FollowSingPost", "阿明 跟唱了你的作品《后来的风》");
        expected.put("LikePost", "阿明 赞了你的作品《后来的风》");
        expected.put("Featured", "你的作品《后来的风》被推荐了");
        expected.put("PostAtSB", "阿明 在作品中提到了你");
        // Six kinds point at the post, and Featured is saved without a sender. HashMap order is
        // unspecified, but every entry gets a row.
        for (String type : expected.keySet()) noti(type, type.equals("Featured") ? null : from, me, "onPost", post);
        noti("NewInvite", from, me, "onInvite", invite);
        expected.put("NewInvite", "阿明 邀请你演唱《后来的风》");

        MainActivity activity = startMain();
        // row fails when any expected text is missing, so this loop checks every kind renders.
        for (String text : expected.values()) row(activity, text);

        // An invite row starts the recorder, while a like row pushes the song detail screen with
        // the post passed under musicClipPostObj.
        row(activity, expected.get("NewInvite")).itemView.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        row(activity, expected.get("LikePost")).itemView.performClick();
        waitFor(() -> top(activity) instanceof SongDetailFragment);
        assertEquals(post.getObjectId(), ((ParseObject) top(activity).getArguments().getParcelable("musicClipPostObj")).getObjectId());
    }

    @Test
    public void anInviteTappedJustBeforeLeavingTheAppOpensNothing() throws Exception {
        ParseUser from = signUp("阿明");
        ParseUser me = signUp("me");
        ParseObject invite = new ParseObject("VM_Invite");
        invite.put("onBaseMusicClip", clip("seedclip01"));
        noti("NewInvite", from, me, "onInvite", invite);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The tap is followed at once by pause, stop and destroy, and 1.5 s later nothing may have
        // been started.
        row(main.get(), "阿明 邀请你演唱《后来的风》").itemView.performClick();
        main.pause().stop().destroy();
        settle(1500);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * Row text for a like sent by the user signed up with the nickname from.
     */
    static final String LIKE = "from 赞了你的作品《后来的风》";

    @Test
    public void deletedPostsNotificationSaysSo() throws Exception {
        ParseUser from = signUp("from");
        ParseUser me = signUp("me");
        // The liked post is saved with del set to true, so the tap must show an alert titled for a
        // deleted post instead of opening it.
        noti("LikePost", from, me, "onPost", post(me, "del", true));
        MainActivity activity = startMain();
        row(activity, LIKE).itemView.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("作品已删除", alertTitle());
    }

    @Test
    public void markReadAndDeleteChangeTheRowAndTheServer() throws Exception {
        ParseUser from = signUp("from");
        ParseUser me = signUp("me");
        ParseObject noti = noti("LikePost", from, me, "onPost", post(me, "del", false));
        MainActivity activity = startMain();

        MessageListCellViewHolder holder = row(activity, LIKE);
        // unreadView is visible before marking read and GONE on a freshly bound row once the
        // server reports read.
        assertEquals(View.VISIBLE, holder.unreadView.getVisibility());
        holder.actionButton.performClick();
        chooseMenuItem(R.id.menu_message_action_markread);
        // Polls the server and treats a failed fetch as not yet read.
        waitFor(() -> {
            try {
                return await(ParseQuery.getQuery("VM_Notification").getInBackground(noti.getObjectId())).getBoolean("read");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(View.GONE, row(activity, LIKE).unreadView.getVisibility());

        final RecyclerView list = tabScreen(activity, 1).getView().findViewById(R.id.message_list_recycler_view);
        // The count before the delete, so the wait ends when exactly one row has gone.
        int before = list.getAdapter().getItemCount();
        row(activity, LIKE).actionButton.performClick();
        chooseMenuItem(R.id.menu_message_action_handleDelete);
        confirm();
        waitFor(() -> list.getAdapter().getItemCount() == before - 1);
        // The fetch still finds the notification, now with del set to true, so a delete marks the
        // row instead of removing it.
        assertTrue(await(ParseQuery.getQuery("VM_Notification").getInBackground(noti.getObjectId())).getBoolean("del"));
    }

    @Test
    public void twoDeletesEachTakeTheirOwnRowAndOneTheServerRefusesStays() throws Exception {
        ParseUser from = signUp("from");
        ParseUser me = signUp("me");
        ParseObject post = post(me, "del", false);
        ParseObject gone = noti("CommentOnPost", from, me, "onPost", post);
        noti("LikePost", from, me, "onPost", post);
        MainActivity activity = startMain();
        String comment = "from 评论了你的作品《后来的风》";
        MessageListCellViewHolder commentRow = row(activity, comment);
        MessageListCellViewHolder likeRow = row(activity, LIKE);
        // Deleting the comment's notification on the server after both rows are shown makes its
        // later save fail while the like's succeeds.
        await(gone.deleteInBackground()); // gone from the server meanwhile, so its save fails

        // Like first, then comment, each confirmed before the next menu opens, so both deletes are
        // in flight together.
        for (MessageListCellViewHolder holder : new MessageListCellViewHolder[] {likeRow, commentRow}) {
            holder.actionButton.performClick();
            chooseMenuItem(R.id.menu_message_action_handleDelete);
            confirm();
        }
        RecyclerView list = tabScreen(activity, 1).getView().findViewById(R.id.message_list_recycler_view);
        // && short-circuits, so the latest dialog's title is read only after the count has dropped
        // below two.
        waitFor(() -> list.getAdapter().getItemCount() < 2 && alertTitle().equals("删除失败"));
        assertEquals(1, list.getAdapter().getItemCount());
        // The one row left is the comment whose save the server refused.
        assertEquals(comment, text(bind(list, 0).itemView, R.id.noti_message_user_textview));
    }

    @Test
    public void newerAppVersionShowsTheUpdateDialog() throws Exception {
        signUp("update");
        ParseObject version = new ParseObject("AppVersion");
        version.put("platform", "android");
        // Version code 99 is used as the newer version the test name describes; forceUpdate is
        // false.
        version.put("versionCode", 99);
        version.put("updateDesc", "新版本说明");
        version.put("forceUpdate", false); // and no patch field: the full package is downloaded
        // fullDown is copied from the seeded version row, so the download comes from the seeded
        // package.
        version.put("fullDown", await(ParseQuery.getQuery("AppVersion").getInBackground("seedappv01")).getMap("fullDown"));
        await(version.saveInBackground());
        // finally deletes the row even when the test fails, so MainActivity starts in later tests
        // see no update.
        try {
            startMain();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("新版本说明", text(dialog.getWindow().getDecorView(), R.id.dialog_app_update_desc_textview));
            // the download passes its MD5 check; the package is not signed like this app, so it is refused
            Button update = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            update.performClick();
            // The button's text changes to the failure text once the downloaded package is
            // refused.
            waitFor(() -> update.getText().toString().equals("更新失败"));
        } finally {
            await(version.deleteInBackground());
        }
    }

    @Test
    public void tappingTheInstallNotificationOpensTheInstaller() throws Exception {
        signUp("install");
        MainActivity activity = startMain();
        // Only the notification's intent is checked, so the file never has to exist.
        File apk = new File(activity.getFilesDir(), "downloadUpdate/new.apk");
        VMUtil.showInstallPackageNotification("更新", "点此安装", apk.getPath(), activity);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unwraps the first notification's PendingIntent to the intent it would send.
        Intent tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("application/vnd.android.package-archive", tap.getType());
        // The flags are compared as a whole, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, tap.getFlags());
    }
}
