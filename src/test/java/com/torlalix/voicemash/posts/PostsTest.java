/*
 * Robolectric tests of how posts show and behave in the app's lists: the home feed, the current
 * user's works on the me tab, a clip's ranking tabs and pagers of song lists. Each test signs
 * users up and seeds posts through TestSupport, starts MainActivity, and reaches a RecyclerView
 * through the bottom navigation or a fragment pushed with NavHelper. It binds rows with the shared
 * helpers here, then drives clicks, menus and dialogs and waits on adapter counts or row texts.
 * Posts carry random or fixed descriptions so that a row can be found by its text.
 */
package com.torlalix.voicemash.posts;

import static com.torlalix.voicemash.TestSupport.alertTitle;
import static com.torlalix.voicemash.TestSupport.await;
import static com.torlalix.voicemash.TestSupport.bind;
import static com.torlalix.voicemash.TestSupport.chooseMenuItem;
import static com.torlalix.voicemash.TestSupport.clip;
import static com.torlalix.voicemash.TestSupport.confirm;
import static com.torlalix.voicemash.TestSupport.deleteAccount;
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

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.TestSupport;
import com.torlalix.voicemash.ui.baseclip.BaseMusicClipPostViewHolder;
import com.torlalix.voicemash.ui.baseclip.BaseMusicClipRankFragment;
import com.torlalix.voicemash.ui.home.BasePagerContainerFragment;
import com.torlalix.voicemash.ui.home.FeatureSongListFragment;
import com.torlalix.voicemash.ui.home.HomeFragment;
import com.torlalix.voicemash.ui.song.SongDetailFragment;
import com.torlalix.voicemash.ui.viewholder.SongCellViewHolder;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.ViewUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    /**
     * Seeds a post by the current user on the given clip and reuses the clip's originalAudioFile
     * as the post's attachedAudioFileMedium. The featured flag decides whether the home feed lists
     * the post, as the first test checks, and likeCount drives the order of the by-likes ranking
     * tab.
     */
    static ParseObject post(ParseObject clip, String desc, boolean featured, int likeCount) throws Exception {
        return TestSupport.post(ParseUser.getCurrentUser(), "refMusicClip", clip, "desc", desc, "featured", featured,
                "likeCount", likeCount, "attachedAudioFileMedium", clip.getParseFile("originalAudioFile"));
    }

    /**
     * Switches the bottom navigation to the me tab and returns the works list of the third tab
     * screen, index 2. The wait is needed because the tab fragment or its view may not exist yet
     * right after the selection, so reading them at once could give null.
     */
    static RecyclerView myWorks(MainActivity activity) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_me);
        waitFor(() -> tabScreen(activity, 2) != null && tabScreen(activity, 2).getView() != null);
        return tabScreen(activity, 2).getView().findViewById(R.id.recycleview_mywork);
    }

    /** Binds every song row of the list and returns their descriptions, with the bound holders. */
    static List<String> rows(RecyclerView list, List<SongCellViewHolder> holders) {
        List<String> descs = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only view type 0 counts as a song row and other types are skipped, so an index into
            // the returned list matches the same index in holders but not the adapter position.
            if (adapter.getItemViewType(i) != 0) continue;
            SongCellViewHolder holder = bind(list, i);
            descs.add(text(holder.getView(), R.id.cell_mywork_textview_post_desc));
            // holders may be null when the caller wants only the texts; otherwise callers pair
            // descs.indexOf(text) with holders.get to find the row showing that text.
            if (holders != null) holders.add(holder);
        }
        return descs;
    }

    /**
     * Finds the featured song list inside the home tab's pager container, returning null while the
     * child fragment or its view is not there yet, so callers test for null inside waitFor before
     * reading rows.
     */
    static RecyclerView homeList(MainActivity activity) {
        HomeFragment home = (HomeFragment) tabScreen(activity, 0);
        Fragment container = home.getChildFragmentManager().findFragmentById(R.id.home_pager_container);
        return container == null || container.getView() == null ? null
                : container.getView().findViewById(R.id.feature_song_list_recycler_view);
    }

    /**
     * A featured post that mentions another user must be listed on home while an unfeatured one
     * must not. The row's player button toggles play and pause through the shared
     * AudioPlayerManager, and tapping the row opens SongDetailFragment with the mention count and
     * the mentioned nickname.
     */
    @Test
    public void homeListsFeaturedPostsAndRowsPlayPauseAndOpenThePost() throws Exception {
        ParseUser friend = signUp("被提到的人");
        signUp("poster");
        ParseObject clip = clip("seedclip01");
        String featured = "featured " + UUID.randomUUID();
        String plain = "plain " + UUID.randomUUID();
        // The at field holds the mentioned users; with one user in it, the detail page's mention
        // label must show a count of 1.
        ParseObject featuredPost = TestSupport.save(post(clip, featured, true, 0), "at", Arrays.asList(friend));
        post(clip, plain, false, 0);
        MainActivity activity = startMain();
        // Descriptions carry a random UUID so that rows left on the shared server by other tests
        // cannot match.
        waitFor(() -> homeList(activity) != null && rows(homeList(activity), null).contains(featured));
        assertFalse(rows(homeList(activity), null).contains(plain));

        List<SongCellViewHolder> holders = new ArrayList<>();
        // rows fills holders in the same order as the texts it returns, so the index of the
        // featured text selects that row's holder.
        SongCellViewHolder row = holders.get(rows(homeList(activity), holders).indexOf(featured));
        row.playerButton.performClick();
        // The first click makes this post the player's current object and selects the button; the
        // second click on the same row clears the current object and deselects it.
        assertEquals(featuredPost.getObjectId(), AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject().getObjectId());
        assertTrue(row.playerButton.isSelected());
        row.playerButton.performClick();
        assertNull(AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingObject());
        assertFalse(row.playerButton.isSelected());

        row.itemView.performClick();
        // Idling the main looper runs the pending fragment transaction, so top returns the detail
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        View detail = ((SongDetailFragment) top(activity)).getView();
        assertEquals("@ 提到了1人", text(detail, R.id.song_detail_at_textview));
        assertTrue(shows(detail, "被提到的人"));
    }

    /**
     * The row is bound while its author still exists; only then is the account deleted, so tapping
     * the avatar afterwards must leave HomeFragment on top instead of opening a profile.
     */
    @Test
    public void aDeletedAuthorsAvatarOpensNoProfile() throws Exception {
        ParseUser gone = signUp("注销的人");
        String desc = "gone " + UUID.randomUUID();
        ParseObject post = TestSupport.post(gone, "desc", desc, "featured", true);
        signUp("reader");
        MainActivity activity = startMain();
        waitFor(() -> homeList(activity) != null && rows(homeList(activity), null).contains(desc));
        List<SongCellViewHolder> holders = new ArrayList<>();
        SongCellViewHolder row = holders.get(rows(homeList(activity), holders).indexOf(desc));
        TestSupport.save(post, "del", true); // off the other tests' home feeds
        deleteAccount(gone);

        row.authorHeadImageView.performClick();
        // settle gives any profile navigation time to happen, so the instanceof check cannot pass
        // just by looking too early.
        settle(1500);
        assertTrue(top(activity) instanceof HomeFragment);
    }

    /**
     * Deleting through the row's more-actions menu must remove only that row, set del to true on
     * the server object instead of removing it, and a freshly started activity must still list
     * only the kept post.
     */
    @Test
    public void myWorkDeleteRemovesTheRowAndMarksTheServerRow() throws Exception {
        signUp("poster");
        ParseObject clip = clip("seedclip01");
        ParseObject gone = post(clip, "gone", false, 0);
        post(clip, "kept", false, 0);
        MainActivity activity = startMain();
        RecyclerView list = myWorks(activity);
        waitFor(() -> rows(list, null).size() == 2);

        List<SongCellViewHolder> holders = new ArrayList<>();
        holders.get(rows(list, holders).indexOf("gone")).songCellMoreActionOptionsButton.performClick();
        chooseMenuItem(R.id.menu_mywork_action_handleDelete);
        confirm();
        waitFor(() -> rows(list, null).equals(Arrays.asList("kept")));
        // getInBackground still finds the object, so the delete is a flag on the row, not a
        // removal.
        assertTrue(await(ParseQuery.getQuery("VM_MusicClipPost").getInBackground(gone.getObjectId())).getBoolean("del"));

        MainActivity reloaded = startMain();
        RecyclerView reloadedList = myWorks(reloaded);
        waitFor(() -> rows(reloadedList, null).contains("kept"));
        // The equality check after the contains-wait confirms the flagged post does not come back
        // with the reloaded page.
        assertEquals(Arrays.asList("kept"), rows(reloadedList, null));
    }

    /**
     * Both deletes start before either answers. The delete of here succeeds and takes only its own
     * row; the elsewhere object was removed from the server first, so its save fails, an alert
     * shows and its row stays, leaving exactly one row.
     */
    @Test
    public void twoWorkDeletesEachTakeTheirOwnRowAndOneTheServerRefusesStays() throws Exception {
        signUp("poster");
        ParseObject clip = clip("seedclip01");
        ParseObject elsewhere = post(clip, "elsewhere", false, 0);
        post(clip, "here", false, 0);
        MainActivity activity = startMain();
        RecyclerView list = myWorks(activity);
        waitFor(() -> rows(list, null).size() == 2);
        List<SongCellViewHolder> holders = new ArrayList<>();
        List<String> descs = rows(list, holders);
        await(elsewhere.deleteInBackground()); // gone from the server meanwhile, so its save fails

        // Each pass takes its holder by index from descs, read before any delete, so the second
        // delete still targets the elsewhere row after the first has removed a row.
        for (String desc : Arrays.asList("here", "elsewhere")) {
            holders.get(descs.indexOf(desc)).songCellMoreActionOptionsButton.performClick();
            chooseMenuItem(R.id.menu_mywork_action_handleDelete);
            confirm();
        }
        // A count below 2 shows one row has gone, and the alert title is the delete-failure
        // message the refused save raises.
        waitFor(() -> list.getAdapter().getItemCount() < 2 && alertTitle().equals("删除失败"));
        assertEquals(Arrays.asList("elsewhere"), rows(list, null));
    }

    /**
     * Binding the same holder three more times must leave the shared player's listener count as it
     * was after the first bind, so each bind has to replace its listener rather than add another.
     */
    @Test
    public void rebindingARowKeepsOneListenerOnThePlayer() throws Exception {
        signUp("poster");
        post(clip("seedclip01"), "mine", false, 0);
        RecyclerView list = myWorks(startMain());
        waitFor(() -> rows(list, null).size() == 1);
        RecyclerView.ViewHolder row = bind(list, 0);
        int listeners = TestSupport.playerListeners();
        for (int i = 0; i < 3; i++) list.getAdapter().bindViewHolder(row, 0);
        assertEquals(listeners, TestSupport.playerListeners());
    }

    /**
     * Reads the descriptions of the first count rows of ranking page page, whose fragment is
     * looked up by the tag f followed by the page index. Texts may fill in after binding, so it
     * waits until every bound text view is non-empty before reading them.
     */
    static List<String> rankRows(BaseMusicClipRankFragment rank, int page, int count) throws Exception {
        RecyclerView list = rank.getChildFragmentManager().findFragmentByTag("f" + page).getView()
                .findViewById(R.id.base_music_clip_post_list_recycler_view);
        List<TextView> descs = new ArrayList<>();
        waitFor(() -> list.getAdapter().getItemCount() == count);
        for (int i = 0; i < count; i++) {
            descs.add(bind(list, i).itemView.findViewById(R.id.cell_base_clip_post_rank_desc_textview));
        }
        waitFor(() -> descs.stream().allMatch(t -> t.getText().length() > 0));
        List<String> texts = new ArrayList<>();
        for (TextView t : descs) texts.add(t.getText().toString());
        return texts;
    }

    /**
     * Four posts on a fresh clip: likes 5 for A, 9 for B, 1 for C, plus one saved without
     * likeCount. Page 0 must list newest first, unliked, C, B, A, the reverse of creation order,
     * and page 1 by likes descending, B 9, A 5, C 1, then unliked.
     */
    @Test
    public void rankingTabsOrderByDateAndByLikes() throws Exception {
        signUp("poster");
        ParseObject clip = TestSupport.newClip();
        post(clip, "A", false, 5);
        post(clip, "B", false, 9);
        post(clip, "C", false, 1);
        TestSupport.post(ParseUser.getCurrentUser(), "refMusicClip", clip, "desc", "unliked", "attachedAudioFileMedium", clip.getParseFile("originalAudioFile"));

        MainActivity activity = startMain();
        BaseMusicClipRankFragment rank = BaseMusicClipRankFragment.newInstance(clip);
        ViewUtil.NavHelper.navigateToFragment(activity, rank);
        // The f1 tag shows the second page's fragment has been created, which reading page 1 below
        // needs.
        waitFor(() -> rank.isAdded() && rank.getChildFragmentManager().findFragmentByTag("f1") != null);
        assertEquals(Arrays.asList("unliked", "C", "B", "A"), rankRows(rank, 0, 4));
        assertEquals(Arrays.asList("B", "A", "C", "unliked"), rankRows(rank, 1, 4));
    }

    @Test
    public void rankingAppendsAPendingPageOnceAndARowShowsItsOwnAuthor() throws Exception {
        // A post by another user is made first, outside the clip, to be rebound into a row later.
        // Eleven posts with likes 0 to 10 load ten at first; binding the last row twice must fetch
        // the next page only once, so the list ends at 11, not 12.
        ParseObject elsewhere = TestSupport.post(signUp("别人"), "desc", "别处");
        signUp("poster");
        ParseObject clip = TestSupport.newClip();
        for (int i = 0; i < 11; i++) post(clip, "p" + i, false, i);
        MainActivity activity = startMain();
        BaseMusicClipRankFragment rank = BaseMusicClipRankFragment.newInstance(clip);
        ViewUtil.NavHelper.navigateToFragment(activity, rank);
        waitFor(() -> rank.isAdded() && rank.getChildFragmentManager().findFragmentByTag("f1") != null
                && rank.getChildFragmentManager().findFragmentByTag("f1").getView() != null);
        RecyclerView list = rank.getChildFragmentManager().findFragmentByTag("f1").getView()
                .findViewById(R.id.base_music_clip_post_list_recycler_view);
        // f1 is the by-likes tab, so p10 with ten likes is row 0 and p0 with none is the eleventh
        // row, brought by the second page.
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        RecyclerView.ViewHolder last = bind(list, 9);
        list.getAdapter().bindViewHolder(last, 9);
        // the page comes meanwhile; the list the adapter reads changes on the main thread only
        Thread.sleep(2000);
        // Still 10 after the sleep, since the page has not been applied yet; settling the main
        // looper then applies it once, giving 11.
        assertEquals(10, list.getAdapter().getItemCount());
        settle(2000);
        assertEquals(11, list.getAdapter().getItemCount());

        // a row rebound while the author of the post it showed before is still being fetched
        BaseMusicClipPostViewHolder row = bind(list, 0);
        // The holder is first pointed at the other user's post so that an author fetch for it
        // starts; rebinding it to position 0 must win, showing p10 by poster even if the earlier
        // fetch answers later.
        row.setMusicClipPostObj(await(ParseQuery.getQuery("VM_MusicClipPost").getInBackground(elsewhere.getObjectId())));
        list.getAdapter().bindViewHolder(row, 0);
        settle(3000);
        assertEquals("poster", row.authorNameTextView.getText().toString());
        assertEquals("p10", row.postDescTextView.getText().toString());
    }

    /**
     * Five pages of the same user-works list sit in a pager container. Selecting the last tab
     * frees f0, and refresh must still reach the shown page f4, which then lists a post created
     * after it loaded.
     */
    @Test
    public void pagerRefreshReachesTheShownPage() throws Exception {
        ParseUser user = signUp("poster");
        ParseObject clip = clip("seedclip01");
        post(clip, "early", false, 0);
        ArrayList<Map<String, Object>> pages = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Bundle args = new Bundle();
            // Each page map gives a title, the fragment class name and its arguments; filterType
            // with refUser limits each list to this user's works.
            args.putInt("filterType", HomeFragment.SONGLISTFILTER_USERWORK);
            args.putParcelable("refUser", user);
            Map<String, Object> page = new HashMap<>();
            page.put("title", "page " + i);
            page.put("fragmentKlass", FeatureSongListFragment.class.getName());
            page.put("args", args);
            pages.add(page);
        }
        MainActivity activity = startMain();
        BasePagerContainerFragment container = BasePagerContainerFragment.newInstance(pages);
        ViewUtil.NavHelper.navigateToFragment(activity, container);
        waitFor(() -> container.getView() != null && container.getChildFragmentManager().findFragmentByTag("f0") != null);
        // on the way to the last tab the first pages are freed
        ((TabLayout) container.getView().findViewById(R.id.discover_container_tabLayout)).getTabAt(4).select();
        // Both conditions together prove the last page exists while the first has been dropped,
        // the case refresh has to handle.
        waitFor(() -> container.getChildFragmentManager().findFragmentByTag("f4") != null
                && container.getChildFragmentManager().findFragmentByTag("f0") == null);
        RecyclerView list = container.getChildFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.feature_song_list_recycler_view);
        waitFor(() -> rows(list, null).contains("early"));
        post(clip, "late", false, 0);
        container.refresh();
        waitFor(() -> rows(list, null).contains("late"));
    }

    @Test
    public void pagingStopsAfterAnEmptyPage() throws Exception {
        // Ten works fill exactly one page. Binding the last row fetches a second page that comes
        // back empty; a post added afterwards must not be fetched by binding the last row again,
        // so the count stays 10 and only refresh brings late in.
        ParseUser user = signUp("poster");
        ParseObject clip = clip("seedclip01");
        for (int i = 0; i < 10; i++) post(clip, "work " + i, false, 0);
        MainActivity activity = startMain();
        Bundle args = new Bundle();
        args.putInt("filterType", HomeFragment.SONGLISTFILTER_USERWORK);
        args.putParcelable("refUser", user);
        FeatureSongListFragment works = FeatureSongListFragment.newInstance(args);
        ViewUtil.NavHelper.navigateToFragment(activity, works);
        waitFor(() -> works.getView() != null);
        RecyclerView list = works.getView().findViewById(R.id.feature_song_list_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 10);

        RecyclerView.ViewHolder last = bind(list, 9);
        // The settle lets the empty second page come back before late exists, so that page cannot
        // contain it.
        settle(2000);
        post(clip, "late", false, 0);
        list.getAdapter().bindViewHolder(last, 9);
        settle(2000);
        assertEquals(10, list.getAdapter().getItemCount());

        works.refresh();
        waitFor(() -> rows(list, null).contains("late"));
    }
}
