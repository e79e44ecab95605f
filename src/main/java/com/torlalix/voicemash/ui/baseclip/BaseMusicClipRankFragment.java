/*
 * Shows one base music clip as a screen with a toolbar titled by the clip's song and singer, above
 * a tab strip bound to a horizontal pager. The clip arrives through newInstance as a Parcelable
 * argument and onCreate reads it back. onCreateView then uses it for the toolbar text and for the
 * argument bundle of every page, and the record menu action passes it to RecordActivity.
 * onCreateView assigns the toolbar and the page list, and the later onActivityCreated and
 * onConfigureTab read them. The options menu keeps only the playing indicator and the record
 * action visible, then is handed to GlobalVar.
 */
package com.torlalix.voicemash.ui.baseclip;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.home.BaseFragmentViewPagerAdapter;
import com.torlalix.voicemash.util.GlobalVar;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.ParseObject;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseMusicClipRankFragment extends Fragment implements TabLayoutMediator.TabConfigurationStrategy {
    /**
     * Bundle key shared by newInstance, which stores the clip, and onCreate, which reads it back.
     */
    private final static String BASE_CLIP_OBJ = "base";
    private static final String TAG = BaseMusicClipRankFragment.class.getSimpleName();

    /**
     * Stays null when the fragment has no arguments, yet onCreateView dereferences it, so
     * instances must come from newInstance.
     */
    private ParseObject mBaseMusicClipObj;
    private ViewPager2 viewPager;
    private Toolbar toolbar;
    /**
     * One list feeds both the pager adapter and onConfigureTab, so tab position N always names
     * page N.
     */
    private List<Map<String, Object>> baseClipRankPageAdapterSource;
    private MenuItem.OnMenuItemClickListener menuItemClickListener;

    /**
     * The toolbar field is set in onCreateView, which runs before this callback. The cast requires
     * the host context to be an AppCompatActivity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        // The back arrow delegates to the activity's back handling rather than popping anything
        // itself.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * TabLayoutMediator calls this once per page position, so the page list must already be built
     * when the mediator attaches.
     */
    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        tab.setText((String) baseClipRankPageAdapterSource.get(position).get("title"));
    }

    public BaseMusicClipRankFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the clip through arguments rather than a field lets it be restored when the system
     * recreates the fragment.
     */
    public static BaseMusicClipRankFragment newInstance(ParseObject obj) {
        BaseMusicClipRankFragment fragment = new BaseMusicClipRankFragment();
        Bundle args = new Bundle();
        args.putParcelable(BASE_CLIP_OBJ, obj);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBaseMusicClipObj = getArguments().getParcelable(BASE_CLIP_OBJ);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_base_clip_rank_action_record) {
                    // Opens recording for the same clip this screen shows.
                    startActivity(RecordActivity.newIntent(requireContext(),mBaseMusicClipObj));
                    return true;
                }
                return false;
            }
        };
        // Inflates and wires the record item only when the menu does not already contain it, so
        // repeated calls do not add a duplicate.
        if (menu.findItem(R.id.menu_base_clip_rank_action_record) == null) {
            inflater.inflate(R.menu.menu_base_clip_rank_action_item, menu);
            menu.findItem(R.id.menu_base_clip_rank_action_record).setOnMenuItemClickListener(menuItemClickListener);
        }
        // Every item except the playing indicator and the record action is hidden, whatever else
        // the menu holds.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_actionbar_playing_indicator || menu.getItem(i).getItemId() == R.id.menu_base_clip_rank_action_record) {
                menu.getItem(i).setVisible(true);
            } else {
                menu.getItem(i).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        // Published only after visibility is set, so GlobalVar receives the menu in its final
        // state for this screen.
        GlobalVar.getInstance().setGlobalOptionsMenu(menu);
    }


    /**
     * Each map holds a tab title, a fragment class name that BaseFragmentViewPagerAdapter loads by
     * reflection, and an args bundle with a filter_type and the clip under base_clip.
     */
    private List<Map<String, Object>> buildBaseClipRankPageAdapterSource() {
        Bundle recentBaseMusicClipPostlistFilterArgsBundle = new Bundle();
        recentBaseMusicClipPostlistFilterArgsBundle.putInt("filter_type", BaseMusicClipPostListFragment.FILTER_TYPE_RECENT);
        recentBaseMusicClipPostlistFilterArgsBundle.putParcelable("base_clip", mBaseMusicClipObj);
        Map recentSongsMap = new HashMap<String, Object>() {{
            put("title", "最近");
            put("fragmentKlass", BaseMusicClipPostListFragment.class.getName());
            put("args", recentBaseMusicClipPostlistFilterArgsBundle);
        }};
        Bundle allBaseMusicClipPostFilterArgsBundle = new Bundle();
        allBaseMusicClipPostFilterArgsBundle.putInt("filter_type", BaseMusicClipPostListFragment.FILTER_TYPE_ALL);
        allBaseMusicClipPostFilterArgsBundle.putParcelable("base_clip", mBaseMusicClipObj);
        Map allSongsMap = new HashMap<String, Object>() {{
            put("title", "所有");
            put("fragmentKlass", BaseMusicClipPostListFragment.class.getName());
            put("args", allBaseMusicClipPostFilterArgsBundle);
        }};

        Bundle baseMusicClipRelateFilterArgsBundle = new Bundle();
        baseMusicClipRelateFilterArgsBundle.putParcelable("base_clip", mBaseMusicClipObj);
        Map baseMusicClipRelateMap = new HashMap<String, Object>() {{
            put("title", "相关");
            put("fragmentKlass", BaseMusicClipRelateFragment.class.getName());
            put("args", baseMusicClipRelateFilterArgsBundle);
        }};
        // List order fixes page and tab order: the recent-posts page sits at position 0 and the
        // all-posts page at position 1.
        return new ArrayList<Map<String, Object>>() {{
            add(recentSongsMap);
            add(allSongsMap);
        }};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_music_clip_rank, container, false);
        toolbar = view.findViewById(R.id.base_clip_rank_toolbar);
        // Song and singer names are read from the clip's fields, which requires the clip to be
        // non-null.
        toolbar.setTitle(mBaseMusicClipObj.getString("clipOriginalSongName"));
        toolbar.setSubtitle(mBaseMusicClipObj.getString("clipOriginalSingerName"));

        viewPager = view.findViewById(R.id.base_clip_rank_container_pager);
        // Keeps one page on each side of the current one alive off screen.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);

        // Assigned before the mediator attaches below, because attach immediately calls
        // onConfigureTab for each position.
        baseClipRankPageAdapterSource = buildBaseClipRankPageAdapterSource();
        viewPager.setAdapter(new BaseFragmentViewPagerAdapter(this,baseClipRankPageAdapterSource));
        TabLayout tabLayout = view.findViewById(R.id.base_clip_rank_container_tabLayout);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Scales the tab view's second child to 1.2 on both axes over 100 ms;
                // onTabUnselected animates it back to 1.0.
                ObjectAnimator.ofFloat(tab.view.getChildAt(1), "scaleX", 1.2f).setDuration(100).start();
                ObjectAnimator.ofFloat(tab.view.getChildAt(1), "scaleY", 1.2f).setDuration(100).start();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ObjectAnimator.ofFloat(tab.view.getChildAt(1), "scaleX", 1.0f).setDuration(100).start();
                ObjectAnimator.ofFloat(tab.view.getChildAt(1), "scaleY", 1.0f).setDuration(100).start();

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        };

        // Register the listener only once
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // The true flag enables auto-refresh, which makes the mediator rebuild the tabs whenever
        // the adapter's data changes.
        new TabLayoutMediator(tabLayout, viewPager, true, this).attach();
        // Both callbacks only log the position and defer to the default behavior.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled: " + position);
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: " + position);
                super.onPageSelected(position);
            }
        });
        // Passes the pager and a factor of 2 to the shared drag-sensitivity helper, the same value
        // BasePagerContainerFragment uses.
        ViewUtil.reduceDragSensitivity(viewPager, 2);
        ((ViewGroup.MarginLayoutParams) toolbar.getLayoutParams()).topMargin = ViewUtil.getStatusBarSize();
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        return view;
    }


}
