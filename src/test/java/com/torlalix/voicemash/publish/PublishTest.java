/*
 * Robolectric tests that drive the record-and-publish flow end to end against a Parse backend and
 * the default Realm. A take is either recorded and exported into the publish screen, or seeded as
 * a draft row in Realm and opened there directly. Covers and @-users are then picked, publish is
 * pressed, and the resulting VM_MusicClipPost, its files and its notification are read back from
 * the server. The screen helpers share the recordActivity field, so exportTake or openDraft must
 * run before publishFragment, picker, pickImages or publish. Further tests cover saving a draft on
 * back, deleting and playing drafts from the profile tab, failed uploads that leave the screen
 * retryable, and the cover-image limit.
 */
package com.torlalix.voicemash.publish;

import static com.torlalix.voicemash.TestSupport.await;
import static com.torlalix.voicemash.TestSupport.bind;
import static com.torlalix.voicemash.TestSupport.chooseMenuItem;
import static com.torlalix.voicemash.TestSupport.clip;
import static com.torlalix.voicemash.TestSupport.confirm;
import static com.torlalix.voicemash.TestSupport.follow;
import static com.torlalix.voicemash.TestSupport.image;
import static com.torlalix.voicemash.TestSupport.playerListeners;
import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.shows;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.startMain;
import static com.torlalix.voicemash.TestSupport.text;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.NativeInterface;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;
import com.torlalix.voicemash.dialog.AtUserSelectionDialogFragment;
import com.torlalix.voicemash.ui.record.PublishFragment;
import com.torlalix.voicemash.ui.record.RecordFragment;
import com.torlalix.voicemash.ui.viewholder.DraftSongCellViewHolder;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.VMUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.realm.Realm;

/**
 * Runs under Robolectric in native graphics mode, so views are laid out and drawn by real graphics
 * code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishTest {
    /**
     * Set by exportTake or openDraft; every screen helper below reaches the publish fragment
     * through this activity.
     */
    private RecordActivity recordActivity;
    /**
     * Only exportTake sets this controller, so only tests that start from a recorded take can
     * recreate the activity.
     */
    private ActivityController<RecordActivity> recordController;

    /** Signs up and makes the user the app's account, as the login does. */
    static ParseUser signIn(String nickname) throws Exception {
        // Each call replaces the current account, so tests sign in the friend first and then the
        // acting user, who stays signed in.
        ParseUser user = signUp(nickname);
        VMUtil.AccountHelper.changeAccountToUser(user);
        return user;
    }

    /**
     * Polls until the newest dialog's view shows the given title, then confirms it and drains the
     * main looper so the dialog's result has been handled before the caller asserts.
     */
    static void clickAlert(String title) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title));
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole body behind the URL, so files stored on the server can be compared byte for
     * byte with local ones.
     */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Resolves the fragment on top of the record nav host and returns null while another
     * destination such as RecordFragment is shown, so waitFor can poll it until navigation reaches
     * publish.
     */
    private PublishFragment publishFragment() {
        NavHostFragment host = (NavHostFragment) recordActivity.getSupportFragmentManager().findFragmentById(R.id.record_nav_host_fragment);
        Fragment top = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return top instanceof PublishFragment ? (PublishFragment) top : null;
    }

    /**
     * Searches the publish fragment's parent manager, where the @-user dialog is added, and
     * returns null when the dialog is not open; it throws if the publish screen is not on top,
     * because publishFragment() is then null.
     */
    private AtUserSelectionDialogFragment picker() {
        for (Fragment f : publishFragment().getParentFragmentManager().getFragments()) {
            if (f instanceof AtUserSelectionDialogFragment) return (AtUserSelectionDialogFragment) f;
        }
        return null;
    }

    /** Records a second over the seeded clip and exports it, which opens the publish screen. */
    private File exportTake() throws Exception {
        ParseObject clip = clip("seedclip03");
        // The permission is granted before setup, so the activity finds it already held and no
        // runtime request has to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        recordController = Robolectric.buildActivity(RecordActivity.class, RecordActivity.newIntent(RuntimeEnvironment.getApplication(), clip)).setup();
        recordActivity = recordController.get();
        NavHostFragment host = (NavHostFragment) recordActivity.getSupportFragmentManager().findFragmentById(R.id.record_nav_host_fragment);
        RecordFragment record = (RecordFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
        // Recording is only possible once the record button is enabled.
        waitFor(() -> record.recordButton.isEnabled());
        record.recordButton.performClick();
        // getBzCurrent reports seconds, so this records about one second; the next click stops the
        // take and the publish click exports it.
        waitFor(() -> NativeInterface.INSTANCE.getBzCurrent() >= 1f);
        record.recordButton.performClick();
        record.publishButton.performClick();
        // Export ends by navigating to the publish destination; the wait also requires that
        // fragment's view to exist, because callers read widgets from it.
        waitFor(() -> publishFragment() != null && publishFragment().getView() != null);
        // Export wrote master.mp3 and vocal.mp3 into this directory, and the tests compare them
        // with the uploaded files.
        return new File(record.outputDirPath);
    }

    private void openDraft(String draftId) throws Exception {
        // Builds a fresh activity that opens straight on the publish screen for the stored draft;
        // recordController is not updated, so recreate must not be used after this.
        recordActivity = Robolectric.buildActivity(RecordActivity.class, RecordActivity.newIntentFromDraftToPublishFragment(RuntimeEnvironment.getApplication(), draftId)).setup().get();
        waitFor(() -> publishFragment() != null);
    }

    /**
     * Publishing ends with a success alert; once it is accepted the activity must be finishing,
     * which is how callers know the post was saved.
     */
    private void publish() throws Exception {
        View button = publishFragment().getView().findViewById(R.id.publish_button);
        waitFor(button::isEnabled);
        button.performClick();
        clickAlert("好了");
        assertTrue(recordActivity.isFinishing());
    }

    /**
     * Taps the add-image cell and answers the ACTION_GET_CONTENT request the way a system picker
     * would.
     */
    private void pickImages(Uri... uris) {
        publishFragment().getDefaultAddAttachImageCell().imageView.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(recordActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Intent result = new Intent();
        // One URI travels in the result's data; several travel as ClipData, whose first item is
        // uris[0] with the rest appended, so five URIs give five items.
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            ClipData clipData = ClipData.newRawUri(null, uris[0]);
            for (int i = 1; i < uris.length; i++) clipData.addItem(new ClipData.Item(uris[i]));
            result.setClipData(clipData);
        }
        // The result is delivered to the activity, and idling lets the resulting UI work finish
        // before callers count cells.
        shadowOf(recordActivity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String seedDraft() {
        // The bounce audio is the plain bytes of "master bytes", which the draft-publish test
        // reads back from the uploaded medium audio file.
        return seedDraft("master bytes".getBytes());
    }

    /**
     * Writes a draft for seedclip03 straight into the default Realm under a fresh random id and
     * returns that id, so repeated calls add separate rows rather than updating one.
     */
    static String seedDraft(byte[] bounce) {
        RLMUserMusicPostWorkDraft draft = new RLMUserMusicPostWorkDraft();
        draft.setId(UUID.randomUUID().toString());
        draft.setBaseMusicClipObjectId("seedclip03");
        draft.setSongName("草稿歌");
        draft.setDraftedAt(new Date());
        draft.setBounceAudio(bounce);
        draft.setVocalAudio("vocal bytes".getBytes());
        draft.setDuration(8f);
        // A pitch of -2 is later expected as the post's refPitch.
        draft.setPostRefPitch(-2f);
        // Try-with-resources closes this Realm instance after the commit.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(draft);
            realm.commitTransaction();
        }
        return draft.getId();
    }

    /**
     * Returns a detached copy made before the Realm closes, so callers can still read it
     * afterwards; returns null once the row is gone.
     */
    static RLMUserMusicPostWorkDraft stored(String id) {
        try (Realm realm = Realm.getDefaultInstance()) {
            RLMUserMusicPostWorkDraft draft = realm.where(RLMUserMusicPostWorkDraft.class).equalTo("id", id).findFirst();
            return draft == null ? null : realm.copyFromRealm(List.of(draft)).get(0);
        }
    }

    /** My Profile's drafts tab, with its first row bound. */
    static RecyclerView.ViewHolder firstDraftRow(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_me);
        // Idling lets the profile screen be created before its tab layout is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.myprofile_tabLayout);
        // Index 1 selects the drafts tab, whose list is recycleview_mywork.
        tabs.getTabAt(1).select();
        RecyclerView list = main.findViewById(R.id.recycleview_mywork);
        // With no drafts the method returns null instead of binding a row that does not exist.
        if (list.getAdapter().getItemCount() == 0) return null;
        return bind(list, 0);
    }

    static List<ParseObject> postsBy(ParseUser author) throws Exception {
        // Blocks on the background query for every post whose author pointer is this user.
        return await(ParseQuery.getQuery("VM_MusicClipPost").whereEqualTo("author", author).findInBackground());
    }

    @Test
    public void publishesATakeWithACoverAndAnAtUser() throws Exception {
        ParseUser friend = signIn("朋友");
        ParseUser me = signIn("我");
        // The acting user follows only the friend, so the picker is expected to list exactly one
        // user.
        follow(friend);
        File work = exportTake();
        PublishFragment publish = publishFragment();
        View root = publish.getView();

        pickImages(image("cover.png"));
        // Two children: the picked cover plus the add cell, which is still offered below the
        // limit.
        assertEquals(2, ((LinearLayout) root.findViewById(R.id.attachimages_linear_layout)).getChildCount());

        root.findViewById(R.id.publish_at_wrapper_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AtUserSelectionDialogFragment picker = picker();
        RecyclerView users = picker.getView().findViewById(R.id.at_user_selection_recyclerview);
        // The picker's list fills asynchronously; one row is the followed friend.
        waitFor(() -> users.getAdapter().getItemCount() == 1);
        bind(users, 0).itemView.performClick();
        assertEquals("已选1人", text(picker.getView(), R.id.at_user_selection_title_textview));
        picker.getView().findViewById(R.id.at_user_selection_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@朋友 等1人", text(root, R.id.publish_at_desc_textview));

        publish();
        ParseObject post = postsBy(me).get(0);
        assertEquals("seedclip03", post.getParseObject("refMusicClip").getObjectId());
        assertEquals(friend.getObjectId(), ((ParseUser) post.getList("at").get(0)).getObjectId());
        assertEquals(1, post.getList("coverPics").size());
        // The medium audio and the dry voice on the server must equal the exported master and
        // vocal files exactly.
        assertArrayEquals(Files.readAllBytes(new File(work, "master.mp3").toPath()), download(post.getParseFile("attachedAudioFileMedium").getUrl()));
        assertArrayEquals(Files.readAllBytes(new File(work, "vocal.mp3").toPath()), download(post.getParseFile("dryVoiceFile").getUrl()));
        // The @-mention must produce exactly one notification to the friend on this post, of type
        // PostAtSB and sent from the acting user.
        ParseQuery<ParseObject> notes = ParseQuery.getQuery("VM_Notification").whereEqualTo("toUser", friend).whereEqualTo("onPost", post);
        List<ParseObject> found = await(notes.findInBackground());
        assertEquals(1, found.size());
        assertEquals("PostAtSB", found.get(0).getString("notiType"));
        assertEquals(me.getObjectId(), found.get(0).getParseUser("fromUser").getObjectId());
    }

    @Test
    public void atUserPickerComesBackWhenTheScreenIsRecreated() throws Exception {
        ParseUser friend = signIn("朋友");
        signIn("我");
        follow(friend);
        exportTake();
        publishFragment().getView().findViewById(R.id.publish_at_wrapper_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView users = picker().getView().findViewById(R.id.at_user_selection_recyclerview);
        waitFor(() -> users.getAdapter().getItemCount() == 1);
        bind(users, 0).itemView.performClick();

        // the system builds the screen again, with the picker and the arguments it was given
        recordActivity = recordController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation picker() searches the new publish fragment's manager, and the restored
        // dialog must load its list again and accept a selection.
        AtUserSelectionDialogFragment restored = picker();
        RecyclerView restoredUsers = restored.getView().findViewById(R.id.at_user_selection_recyclerview);
        waitFor(() -> restoredUsers.getAdapter().getItemCount() == 1);
        bind(restoredUsers, 0).itemView.performClick();
        assertEquals("已选1人", text(restored.getView(), R.id.at_user_selection_title_textview));
    }

    @Test
    public void backSavesADraftShownInTheDraftsTab() throws Exception {
        signIn("我");
        File work = exportTake();
        // Back on the publish screen asks before leaving; confirming the alert saves the take as a
        // draft and finishes the activity.
        recordActivity.getOnBackPressedDispatcher().onBackPressed();
        clickAlert("要退出吗？");
        waitFor(recordActivity::isFinishing);

        MainActivity main = startMain();
        View row = firstDraftRow(main).itemView;
        // The row shows the clip's song name, and its button still offers publishing.
        assertEquals("晚安月亮", text(row, R.id.cell_draft_textview_songname));
        assertEquals("去发布", text(row, R.id.cell_draft_publish_button));
        try (Realm realm = Realm.getDefaultInstance()) {
            // findFirst with no filter relies on this being the only draft stored during the test.
            RLMUserMusicPostWorkDraft draft = realm.where(RLMUserMusicPostWorkDraft.class).findFirst();
            assertArrayEquals(Files.readAllBytes(new File(work, "vocal.mp3").toPath()), draft.getVocalAudio());
            assertEquals("seedclip03", draft.getBaseMusicClipObjectId());
        }
    }

    @Test
    public void publishingFromADraftMarksItPublished() throws Exception {
        ParseUser me = signIn("我");
        String id = seedDraft();
        // The controller is kept so the main activity can be paused and resumed later in the test.
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        firstDraftRow(main.get()).itemView.findViewById(R.id.cell_draft_publish_button).performClick();
        // Robolectric records started activities without launching them, so the test checks the
        // draft_id extra and then opens the draft itself.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(id, started.getStringExtra("draft_id"));

        openDraft(id);
        assertEquals("草稿歌", text(publishFragment().getView(), R.id.songname_textview));
        publish();
        ParseObject post = postsBy(me).get(0);
        assertEquals("seedclip03", post.getParseObject("refMusicClip").getObjectId());
        // The medium audio uploaded from a draft is the draft's bounce audio, here the seeded text
        // bytes.
        assertEquals("master bytes", new String(download(post.getParseFile("attachedAudioFileMedium").getUrl())));
        assertEquals(-2f, post.getNumber("refPitch").floatValue(), 0f);
        assertTrue(stored(id).isUploaded());

        // After a pause and resume the row is bound again and must now show the draft as
        // published, with its button disabled.
        main.pause().resume();
        View button = firstDraftRow(main.get()).itemView.findViewById(R.id.cell_draft_publish_button);
        assertEquals("已发布", ((TextView) button).getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void deletingADraftRemovesItFromTheTabAndTheDatabase() throws Exception {
        signIn("我");
        String id = seedDraft();
        MainActivity main = startMain();
        // The row's action button opens a menu; delete is chosen and its confirmation accepted.
        firstDraftRow(main).itemView.findViewById(R.id.cell_draft_imagebutton_action).performClick();
        chooseMenuItem(R.id.menu_draft_action_handleDelete);
        clickAlert("确定删除吗?");

        // Both the list and the Realm row must be gone afterwards.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycleview_mywork)).getAdapter().getItemCount());
        assertNull(stored(id));
    }

    /** Publishing fails with the alert, and the screen is ready to try again. */
    private void publishFailsAndCanBeTriedAgain() throws Exception {
        View root = publishFragment().getView();
        View button = root.findViewById(R.id.publish_button);
        waitFor(button::isEnabled);
        button.performClick();
        clickAlert("保存出错");
        // After the failure the button is enabled again, the progress overlay is hidden and the
        // activity stays open.
        assertTrue(button.isEnabled());
        assertEquals(View.INVISIBLE, root.findViewById(R.id.progress_wrapper).getVisibility());
        assertFalse(recordActivity.isFinishing());
    }

    @Test
    public void aRejectedAudioUploadSavesNoPost() throws Exception {
        ParseUser me = signIn("我");
        exportTake();
        // The upload token is only read once the publish button has enabled.
        waitFor(() -> publishFragment().getView().findViewById(R.id.publish_button).isEnabled());
        // the upload host no longer takes the token the screen holds, as when it has expired
        Field token = PublishFragment.class.getDeclaredField("qnUploadToken");
        token.setAccessible(true);
        // The token is split on colons and only its middle part replaced, keeping the first and
        // third; a token with fewer than three parts would throw here.
        String[] parts = ((String) token.get(publishFragment())).split(":");
        token.set(publishFragment(), parts[0] + ":expired:" + parts[2]);
        publishFailsAndCanBeTriedAgain();
        // A failed audio upload must leave the user with no posts at all.
        assertTrue(postsBy(me).isEmpty());
    }

    @Test
    public void aPostTheServerRefusesCanBePublishedAgain() throws Exception {
        signIn("我");
        // Opens on a seeded draft, so the audio is the seeded bytes.
        openDraft(seedDraft());
        // signed out on another device: the server no longer takes this session
        await(await(ParseSession.getCurrentSessionInBackground()).deleteInBackground());
        try {
            publishFailsAndCanBeTriedAgain();
        } finally {
            // Logging out in finally clears the now-refused local session even when an assertion
            // fails.
            ParseUser.logOut();
        }
    }

    @Test
    public void aPlayingDraftsTimerWritesOnlyItsOwnRowAndStopsAtTheEnd() throws Exception {
        signIn("我");
        // Both drafts carry the real clip's MP3 so the shared player has audio to play and a
        // duration to seek in.
        byte[] mp3 = download(clip("seedclip03").getParseFile("originalAudioFile").getUrl());
        seedDraft(mp3);
        seedDraft(mp3);
        MainActivity main = startMain();
        DraftSongCellViewHolder row = (DraftSongCellViewHolder) firstDraftRow(main);
        RecyclerView list = main.findViewById(R.id.recycleview_mywork);
        row.playButton.performClick();
        waitFor(() -> row.progressSeekBar.getProgress() > 0);
        // Comparing player listener counts before and after the rebind checks that rebinding
        // neither adds nor leaves a listener.
        int listeners = playerListeners();
        list.getAdapter().bindViewHolder(row, 1); // scrolled on: the holder shows the other draft
        assertEquals(listeners, playerListeners());
        // A second after the holder was rebound to the other draft its bar must still read zero,
        // so the playing draft's timer writes only to its own row.
        settle(1000);
        assertEquals(0, row.progressSeekBar.getProgress());

        SimpleExoPlayer player = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer();
        // Seeking to 200 ms before the end lets playback reach STATE_ENDED quickly.
        player.seekTo(player.getDuration() - 200);
        waitFor(() -> player.getPlaybackState() == Player.STATE_ENDED);
        settle(500);
        list.getAdapter().bindViewHolder(row, 0); // back to the draft that played to its end
        settle(1000);
        // Rebound to the draft that finished, the bar stays at zero because no timer is running
        // any more.
        assertEquals(0, row.progressSeekBar.getProgress());
    }

    @Test
    public void aFifthCoverImageIsRefused() throws Exception {
        signIn("我");
        openDraft(seedDraft());
        pickImages(image("1.png"), image("2.png"), image("3.png"), image("4.png"), image("5.png"));
        // Five images are offered and the screen must show the four-image limit message.
        waitFor(() -> shows(recordActivity.getWindow().getDecorView(), "最多选4张图"));
        // Four image cells and no add cell.
        assertEquals(4, ((LinearLayout) publishFragment().getView().findViewById(R.id.attachimages_linear_layout)).getChildCount());
    }
}
