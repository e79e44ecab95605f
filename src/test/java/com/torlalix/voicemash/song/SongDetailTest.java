/*
 * Robolectric tests that drive the song detail screen, its comment sheet, its share dialog and the
 * playlist screen through MainActivity against a Parse backend. Each test creates users and posts
 * through TestSupport, signs in as a viewer, and opens a screen with open or the navigation
 * helper. It then clicks views and checks the shown text, toasts, dialogs and the records read
 * back from Parse. top reads the last fragment of the primary navigation fragment's child manager,
 * so detail screens and dialogs are both found through that one list. Tests that delete the
 * session record the user in expired, so the @After method can log that user back in.
 */
package com.torlalix.voicemash.song;

import static com.torlalix.voicemash.TestSupport.await;
import static com.torlalix.voicemash.TestSupport.bind;
import static com.torlalix.voicemash.TestSupport.chooseMenuItem;
import static com.torlalix.voicemash.TestSupport.deleteAccount;
import static com.torlalix.voicemash.TestSupport.post;
import static com.torlalix.voicemash.TestSupport.save;
import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.shows;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.startMain;
import static com.torlalix.voicemash.TestSupport.text;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.TestSupport;
import com.torlalix.voicemash.adapter.PlayListItemCellViewAdapter;
import com.torlalix.voicemash.dialog.CommentDialogFragment;
import com.torlalix.voicemash.dialog.SharePostActionView;
import com.torlalix.voicemash.dialog.SharePostActionsDialog;
import com.torlalix.voicemash.ui.playlist.PlayListFragment;
import com.torlalix.voicemash.ui.song.SongDetailFragment;
import com.torlalix.voicemash.ui.viewholder.PlayListItemCellViewHolder;
import com.torlalix.voicemash.ui.viewholder.PostCommentViewHolder;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongDetailTest {
    /**
     * Set by open or by tests that call startMain themselves. top, the clipboard lookup and the
     * menu helper all read it, so calling any of them before a start throws a
     * NullPointerException.
     */
    private MainActivity activity;

    /**
     * Queries the object anew by class name and object id, so checks see the counts stored on the
     * server, not fields of the test's own instance.
     */
    static ParseObject fetch(ParseObject o) throws Exception {
        return await(ParseQuery.getQuery(o.getClassName()).getInBackground(o.getObjectId()));
    }

    /**
     * Starts a fresh MainActivity and loads the post through the app's detailed-post query before
     * navigating. It then waits until the top fragment is a SongDetailFragment that already has a
     * view; the cast below relies on that wait.
     */
    SongDetailFragment open(ParseObject post) throws Exception {
        activity = startMain();
        ParseObject detailed = await(VMUtil.ParseHelper.getOneDetailedPostQueryWithPostId(post.getObjectId()).getFirstInBackground());
        ViewUtil.NavHelper.navigateToSongDetailFragment(activity, detailed);
        waitFor(() -> top() instanceof SongDetailFragment && top().getView() != null);
        return (SongDetailFragment) top();
    }

    /**
     * Last entry of the child fragment list of the primary navigation fragment. It throws
     * IndexOutOfBoundsException when that list is empty.
     */
    Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void showsThePostAndTheLyricFollowsThePlayer() throws Exception {
        // The author's name and the description asserted below come from what post(author) stores.
        // The detail is then viewed by a different signed-in user.
        ParseUser author = signUp("小云");
        ParseObject post = post(author);
        signUp("listener");
        SongDetailFragment detail = open(post);
        assertEquals("小云", text(detail.getView(), R.id.song_detail_authorname_text));
        assertEquals("我的第一首歌", text(detail.getView(), R.id.song_detail_post_desc_text));
        // seedclip01 starts at 30 s with a line every 3 s
        AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().seekTo(0);
        waitFor(() -> text(detail.getView(), R.id.songdetail_lyric_view).startsWith("后来的风吹过街角"));
        // Following the comment above, 0 ms lands on the line at 30 s and 4000 ms on 34 s, which
        // falls in the next line's 33–36 s slot, so the lyric text must change.
        AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().seekTo(4000);
        waitFor(() -> text(detail.getView(), R.id.songdetail_lyric_view).startsWith("把昨天轻轻带走"));
    }

    @Test
    public void likeThenUnlikeChangesTheCountAndTheButton() throws Exception {
        ParseObject post = post(signUp("author"));
        signUp("fan");
        SongDetailFragment detail = open(post);
        android.view.View like = detail.getView().findViewById(R.id.songdetail_like_image_button);
        // Selection is asserted straight after each click. likeCount is only polled through
        // waitFor, whose lambda turns any fetch exception into false, so a failed read counts as
        // not yet.
        like.performClick();
        assertTrue(like.isSelected());
        waitFor(() -> { try { return fetch(post).getInt("likeCount") == 1; } catch (Exception e) { return false; } });
        like.performClick();
        assertFalse(like.isSelected());
        waitFor(() -> { try { return fetch(post).getInt("likeCount") == 0; } catch (Exception e) { return false; } });
    }

    CommentDialogFragment openComments(SongDetailFragment detail) throws Exception {
        // The sheet is looked up through top, in the same fragment list as the detail, and is
        // returned only once it has a view.
        detail.getView().findViewById(R.id.songdetail_comment_image_button).performClick();
        waitFor(() -> top() instanceof CommentDialogFragment && top().getView() != null);
        return (CommentDialogFragment) top();
    }

    /**
     * Types into the sheet's field and presses send without waiting; callers wait on the list
     * count or a toast themselves.
     */
    void send(CommentDialogFragment sheet, String content) {
        ((EditText) sheet.getView().findViewById(R.id.edit_text_comment)).setText(content);
        sheet.getView().findViewById(R.id.comment_send_button).performClick();
    }

    @Test
    public void commentReplyAndDeleteOwnComment() throws Exception {
        ParseUser author = signUp("author");
        ParseObject post = post(author);
        ParseUser other = signUp("阿明");
        // Seeds one comment by 阿明 directly in Parse, so the sheet opens with a count of 1 and this
        // comment is not sent through the app.
        save(new ParseObject("VM_MusicClipComment"), "onPost", post, "fromUser", other, "content", "好听", "msgType", "comment");
        signUp("me");
        CommentDialogFragment sheet = openComments(open(post));
        RecyclerView list = sheet.getView().findViewById(R.id.comment_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        send(sheet, "第一条");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // After 第一条 was sent, row 0 holds it and row 1 holds 阿明's older comment, so this tap picks
        // 阿明's comment as the reply target. The reply then shows at row 0 quoting "阿明: 好听".
        bind(list, 1).itemView.performClick();
        send(sheet, "回复你");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        RecyclerView.ViewHolder reply = bind(list, 0);
        assertEquals("回复你", text(reply.itemView, R.id.comment_textview));
        assertEquals("阿明: 好听", text(reply.itemView, R.id.comment_reply_textview));
        // The count is 2 while the list holds 3, because only the two comments sent through the
        // sheet are counted; the seeded one was saved directly.
        assertEquals(2, fetch(post).getInt("commentCount"));
        // Sorted by notiType, so the CommentOnPost notice to the author comes before the
        // ReplyComment notice to 阿明.
        List<ParseObject> notis = await(ParseQuery.getQuery("VM_Notification").whereEqualTo("onPost", post).orderByAscending("notiType").findInBackground());
        assertEquals(2, notis.size());
        assertEquals(Arrays.asList("CommentOnPost", author.getObjectId()), Arrays.asList(notis.get(0).getString("notiType"), notis.get(0).getParseUser("toUser").getObjectId()));
        assertEquals(Arrays.asList("ReplyComment", other.getObjectId()), Arrays.asList(notis.get(1).getString("notiType"), notis.get(1).getParseUser("toUser").getObjectId()));

        // Row 0 is the viewer's own reply. Deleting it through the long-press menu takes the count
        // from 3 back to 2.
        bind(list, 0).itemView.performLongClick();
        chooseMenuItem(R.id.menu_post_comment_action_delete);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeletedAccountOpensNoProfileFromItsCommentOrItsMention() throws Exception {
        // The same user is both the commenter and the only entry in the post's "at" list.
        ParseUser gone = signUp("注销的人");
        ParseObject post = post(signUp("author"), "at", Arrays.asList(gone));
        save(new ParseObject("VM_MusicClipComment"), "onPost", post, "fromUser", gone, "content", "好听", "msgType", "comment");
        signUp("me");
        SongDetailFragment detail = open(post);
        CommentDialogFragment sheet = openComments(detail);
        RecyclerView list = sheet.getView().findViewById(R.id.comment_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        PostCommentViewHolder comment = bind(list, 0);
        // The account is deleted after the row is bound, so both taps below act on data loaded
        // while it still existed.
        deleteAccount(gone);

        comment.userHeadImageView.performClick();
        settle(1500);
        // The sheet still on top after settle shows that no profile screen was pushed.
        assertEquals(sheet, top());
        ((ViewGroup) detail.getView().findViewById(R.id.song_detail_post_at_sb_users_linearlayout)).getChildAt(0).performClick();
        settle(1500);
        assertEquals(sheet, top());
    }

    @Test
    public void overlongCommentIsRefused() throws Exception {
        ParseObject post = post(signUp("author"));
        signUp("me");
        CommentDialogFragment sheet = openComments(open(post));
        // new char[501] gives 501 '\0' characters, and replace turns each into the same character.
        // The text is therefore one over the 500 that the toast names.
        send(sheet, new String(new char[501]).replace('\0', '啊'));
        assertEquals("字数不要超过500字", ShadowToast.getTextOfLatestToast());
        // The sleep and the main-looper idle give any background save time to finish, and the
        // count below must still be 0.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, await(ParseQuery.getQuery("VM_MusicClipComment").whereEqualTo("onPost", post).countInBackground()).intValue());
    }

    @Test
    public void copyLinkPutsThePostLinkOnTheClipboard() throws Exception {
        ParseObject post = post(signUp("author"));
        SongDetailFragment detail = open(post);
        detail.getView().findViewById(R.id.songdetail_share_image_button).performClick();
        waitFor(() -> top() instanceof SharePostActionsDialog && top().getView() != null);
        ((SharePostActionView) top().getView()).copyLinkView.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://voicemash.app.example/post/" + post.getObjectId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void likePlaylistCountsOnTheServer() throws Exception {
        ParseUser creator = signUp("歌单主");
        ParseObject post = post(creator);
        // The playlist is saved directly with one post, and its likeCount starts unset.
        ParseObject playlist = save(new ParseObject("VM_MusicPlayList"), "creator", creator, "desc", "夏天", "posts", Arrays.asList(post));
        signUp("fan");
        activity = startMain();
        PlayListFragment screen = PlayListFragment.newInstance(playlist);
        ViewUtil.NavHelper.navigateToFragment(activity, screen);
        waitFor(() -> screen.getView() != null);
        assertEquals("夏天", text(screen.getView(), R.id.playlist_desc_textview));
        android.view.View like = screen.getView().findViewById(R.id.playlist_floating_action_like_button);
        like.performClick();
        // fetch runs right after the button turns selected, with no polling. The test therefore
        // expects the count to be saved by the time the selection shows.
        waitFor(like::isSelected);
        assertEquals(1, fetch(playlist).getInt("likeCount"));
    }

    @Test
    public void playlistRowsTellTheBottomAndARecordTapOutlivedByItsScreenOpensNothing() throws Exception {
        ParseUser creator = signUp("歌单主");
        ParseObject playlist = save(new ParseObject("VM_MusicPlayList"), "creator", creator, "desc", "夏天",
                "posts", Arrays.asList(post(creator), TestSupport.clip("seedclip01")));
        activity = startMain();
        PlayListFragment screen = PlayListFragment.newInstance(playlist);
        ViewUtil.NavHelper.navigateToFragment(activity, screen);
        waitFor(() -> screen.getView() != null);
        RecyclerView rows = screen.getView().findViewById(R.id.playlist_recycler_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        List<Integer> reached = new ArrayList<>();
        ((PlayListItemCellViewAdapter) rows.getAdapter()).setOnScrollableViewBottomReachedListener(reached::add);
        PlayListItemCellViewHolder clipRow = bind(rows, 1);
        assertEquals(Arrays.asList(1), reached);

        // The record tap is followed at once by a back press. After settle the screen must be
        // detached and no activity started, so the tap opens nothing once its screen is gone.
        clipRow.recordButton.performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(1500);
        assertFalse(screen.isAdded());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    void showFollowedPost(SongDetailFragment detail) {
        // Builds a standalone MenuBuilder and lets the detail inflate its options into it. It then
        // fires the show-followed item as if it were picked from the toolbar; nothing here waits.
        MenuBuilder menu = new MenuBuilder(activity);
        detail.onCreateOptionsMenu(menu, activity.getMenuInflater());
        menu.performIdentifierAction(R.id.menu_songdetail_action_show_followsing, 0);
    }

    String followedPostMessage(ParseObject followed) throws Exception {
        // Opens a new post by the followed post's author that follows it, and triggers the
        // show-followed action in a fresh activity.
        showFollowedPost(open(post(followed.getParseUser("author"), "followSingPost", followed)));
        // The alert first shows 加载中, so the wait ends on the first other message, which is then
        // returned.
        waitFor(() -> !"加载中".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void followedPublishedPostTakesThePlaceOfTheDetailOnItsTab() throws Exception {
        ParseObject original = post(signUp("原唱者"), "desc", "原唱");
        SongDetailFragment detail = open(post(signUp("me"), "followSingPost", original));
        showFollowedPost(detail);
        // The same fragment instance must now show the original's description and author, and stay
        // on top.
        waitFor(() -> detail.getView() != null && "原唱".equals(text(detail.getView(), R.id.song_detail_post_desc_text)));
        assertEquals("原唱者", text(detail.getView(), R.id.song_detail_authorname_text));
        assertEquals(detail, top());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // One back press must leave no SongDetailFragment on top, so showing the followed post
        // pushed no second detail.
        waitFor(() -> !(top() instanceof SongDetailFragment));
    }

    @Test
    public void followedPostBringsItsOwnPlaylistsAndTheLyricItLeftStops() throws Exception {
        ParseUser singer = signUp("原唱者");
        ParseObject original = post(singer, "refMusicClip", TestSupport.newClip(), "desc", "原唱");
        save(new ParseObject("VM_MusicPlayList"), "creator", singer, "desc", "原唱的歌单", "posts", Arrays.asList(original));
        SongDetailFragment detail = open(post(signUp("me"), "refMusicClip", TestSupport.newClip(), "followSingPost", original));
        // The first view is kept. After the swap the fragment has a new view, and this old lyric
        // view must keep its last line.
        View left = detail.getView();
        TextView leftLyric = left.findViewById(R.id.songdetail_lyric_view);
        AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().seekTo(0);
        waitFor(() -> leftLyric.getText().toString().startsWith("后来的风吹过街角"));
        settle(2000);
        // The viewer's post is in no playlist, so the related-playlist wrapper stays hidden even
        // after settle(2000).
        assertEquals(View.GONE, left.findViewById(R.id.song_detail_relate_playlist_wrapper_view).getVisibility());

        showFollowedPost(detail);
        waitFor(() -> detail.getView() != left && detail.getView() != null && "原唱".equals(text(detail.getView(), R.id.song_detail_post_desc_text)));
        // Only the original post is in a playlist, so its title appearing shows that the playlists
        // were reloaded for the followed post.
        waitFor(() -> shows(detail.getView(), "原唱的歌单"));
        AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().seekTo(4000);
        waitFor(() -> text(detail.getView(), R.id.songdetail_lyric_view).startsWith("把昨天轻轻带走"));
        settle(1500);
        // The player moved to 4000 ms, yet the old view still shows the 0 ms line, so the replaced
        // view no longer follows the player.
        assertTrue(leftLyric.getText().toString().startsWith("后来的风吹过街角"));
    }

    /**
     * Non-null only between sessionExpires and the next logInAgain.
     */
    private ParseUser expired;

    /** The server drops this session, as when it expires: requests fail until the user logs in again. */
    void sessionExpires() throws Exception {
        expired = ParseUser.getCurrentUser();
        // The inner await yields the current session, and the outer one waits for its deletion on
        // the server.
        await(await(ParseSession.getCurrentSessionInBackground()).deleteInBackground());
    }

    @After
    public void logInAgain() throws Exception {
        // Logs in with the password "pw", which has to match what signUp set. Tests also call this
        // midway; clearing expired afterwards keeps the @After run from logging in a second time.
        if (expired != null) await(ParseUser.logInInBackground(expired.getUsername(), "pw"));
        expired = null;
    }

    @Test
    public void commentsPageOnAfterTheEndWasReachedAndASendRefreshed() throws Exception {
        ParseObject post = post(signUp("author"));
        ParseUser other = signUp("阿明");
        List<ParseObject> comments = new ArrayList<>();
        // Ten comments by 阿明 are saved in one batch, so the first load fills rows 0 to 9.
        for (int i = 0; i < 10; i++) {
            ParseObject comment = new ParseObject("VM_MusicClipComment");
            comments.add(comment);
            comment.put("onPost", post);
            comment.put("fromUser", other);
            comment.put("content", "评论" + i);
            comment.put("msgType", "comment");
        }
        await(ParseObject.saveAllInBackground(comments));
        signUp("me");
        CommentDialogFragment sheet = openComments(open(post));
        RecyclerView list = sheet.getView().findViewById(R.id.comment_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Row 9 is bound, then bound again after settle(2000), so the end of the list is reached
        // twice before the send.
        RecyclerView.ViewHolder last = bind(list, 9);
        settle(2000);
        list.getAdapter().bindViewHolder(last, 9);

        send(sheet, "第十一条");
        // The sent comment appears at row 0. Binding row 9 again must then bring the list to 11,
        // the ten seeded plus the new one, so paging did not stop at the earlier end.
        waitFor(() -> text(bind(list, 0).itemView, R.id.comment_textview).equals("第十一条"));
        bind(list, 9);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void aCommentThatFailsToSaveSaysSoAndItsRetryCountsOnce() throws Exception {
        ParseObject post = post(signUp("author"));
        signUp("me");
        CommentDialogFragment sheet = openComments(open(post));
        RecyclerView list = sheet.getView().findViewById(R.id.comment_recycler_view);
        sessionExpires();
        send(sheet, "第一条");
        // With the session deleted the send fails. The error toast must show, and the latest
        // dialog must no longer be showing.
        waitFor(() -> "出错了，稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        logInAgain();
        // Only send is pressed, so the text typed before the failure must still be in the field.
        // One saved comment and a commentCount of 1 show that the failed try added nothing.
        sheet.getView().findViewById(R.id.comment_send_button).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, fetch(post).getInt("commentCount"));
    }

    @Test
    public void aPlaylistLikeThatFailsCountsOnceOnTheRetry() throws Exception {
        ParseUser creator = signUp("歌单主");
        ParseObject playlist = save(new ParseObject("VM_MusicPlayList"), "creator", creator, "desc", "秋天", "posts", Arrays.asList(post(creator)));
        signUp("fan");
        activity = startMain();
        PlayListFragment screen = PlayListFragment.newInstance(playlist);
        ViewUtil.NavHelper.navigateToFragment(activity, screen);
        waitFor(() -> screen.getView() != null);
        View like = screen.getView().findViewById(R.id.playlist_floating_action_like_button);
        sessionExpires();
        like.performClick();
        // The wait expects the button to come back enabled after the failed like, and to be left
        // unselected.
        waitFor(like::isEnabled);
        assertFalse(like.isSelected());

        logInAgain();
        like.performClick();
        waitFor(like::isSelected);
        // After the retry likeCount is 1, not 2, so the failed attempt counted nothing.
        assertEquals(1, fetch(playlist).getInt("likeCount"));
    }

    @Test
    public void authorPictureSaysSoWhenTheAuthorCannotBeLoaded() throws Exception {
        ParseObject post = post(signUp("author"));
        signUp("me");
        SongDetailFragment detail = open(post);
        sessionExpires();
        // The session is gone, so loading the author fails. The error text must appear somewhere
        // in the window while the detail stays on top.
        detail.getView().findViewById(R.id.song_detail_author_imageview).performClick();
        waitFor(() -> shows(activity.getWindow().getDecorView(), "出错了，稍后重试"));
        assertEquals(detail, top());
    }

    @Test
    public void aDetailWithoutAPostOpensWhileAPostPlays() throws Exception {
        ParseObject post = post(signUp("author"), "attachedAudioFileMedium", TestSupport.clip("seedclip01").getParseFile("originalAudioFile"));
        activity = startMain();
        AudioPlayerManager.sharedAudioPlayerManager().replaceItem(post);
        // A detail built with a null post, while the shared player holds a post, must still create
        // its view with the related-playlist wrapper hidden.
        ViewUtil.NavHelper.navigateToFragment(activity, SongDetailFragment.newInstance(null));
        waitFor(() -> top() instanceof SongDetailFragment && top().getView() != null);
        assertEquals(View.GONE, top().getView().findViewById(R.id.song_detail_relate_playlist_wrapper_view).getVisibility());
    }

    @Test
    public void followedPostDeletedOrPrivateSaysSo() throws Exception {
        ParseUser author = signUp("author");
        ParseObject deleted = post(author, "del", true);
        ParseObject hidden = post(author, "publishStatus", "Private");
        signUp("me");
        // Each call opens a fresh activity with its own following post. The flag del and the
        // Private publish status each give their own alert message.
        assertEquals("跟唱的作品已删除", followedPostMessage(deleted));
        assertEquals("跟唱的作品私密，无法查看", followedPostMessage(hidden));
    }
}
