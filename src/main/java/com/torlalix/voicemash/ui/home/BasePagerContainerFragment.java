/*
 * Generic tabbed container: a list of page maps in the same format BaseFragmentViewPagerAdapter
 * reads is stored in the arguments under "basePagerAdapterSource". onCreate restores it, and
 * onCreateView hands it to the pager adapter, while onConfigureTab reads each map's "title".
 * refresh forwards to whichever page is showing, which must implement Refreshable. onCreateView
 * must have run before refresh, since refresh reads the pager it assigns.
 */
package com.torlalix.voicemash.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.Refreshable;
import com.torlalix.voicemash.util.ViewUtil;

import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Map;

public class BasePagerContainerFragment extends Fragment implements TabLayoutMediator.TabConfigurationStrategy, Refreshable {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private ViewPager2 viewPager2;
    private ArrayList<Map<String, Object>> basePagerAdapterSource;
    private String mParam1;
    private String mParam2;

    public BasePagerContainerFragment() {
        // Required empty public constructor
    }

    /**
     * The list is stored as a Serializable argument, so onCreate can read it back after the
     * fragment is recreated.
     */
    public static BasePagerContainerFragment newInstance(ArrayList<Map<String, Object>> adapterSource) {
        BasePagerContainerFragment fragment = new BasePagerContainerFragment();
        Bundle args = new Bundle();
        args.putSerializable("basePagerAdapterSource", adapterSource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The whole bundle becomes the arguments. The field set here is read again from the same
     * bundle in onCreate. With a null bundle no list is ever set, and the pager shows zero pages.
     */
    public static BasePagerContainerFragment newInstance(Bundle containerArgs) {
        BasePagerContainerFragment fragment = new BasePagerContainerFragment();
        if (containerArgs != null) {
            fragment.setArguments(containerArgs);
            fragment.basePagerAdapterSource = (ArrayList<Map<String, Object>>) containerArgs.getSerializable("basePagerAdapterSource");
        }
        return fragment;
    }

    /**
     * This factory stores no page list, so a container made this way shows an empty pager.
     */
    public static BasePagerContainerFragment newInstance(String param1, String param2) {
        BasePagerContainerFragment fragment = new BasePagerContainerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigureTab(TabLayout.Tab tab, int position) {
        tab.setText((String) this.basePagerAdapterSource.get(position).get("title"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            // Reassigning from arguments each time is what restores the page list after
            // recreation, when fields set by a factory are lost.
            basePagerAdapterSource = (ArrayList<Map<String, Object>>) getArguments().getSerializable("basePagerAdapterSource");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_container_base_pager, container, false);
        viewPager2 = view.findViewById(R.id.discover_container_pager);
        TabLayout tabLayout = view.findViewById(R.id.discover_container_tabLayout);
        viewPager2.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        viewPager2.setAdapter(new BaseFragmentViewPagerAdapter(this, basePagerAdapterSource));

        // The false flag turns off auto-refresh, so tabs are configured once at attach and are not
        // rebuilt if the adapter's data changes.
        new TabLayoutMediator(tabLayout, viewPager2, false, this).attach();

        // Uses the same helper and factor of 2 as BaseMusicClipRankFragment.
        ViewUtil.reduceDragSensitivity(viewPager2, 2);

        return view;
    }

    @Override
    public void refresh() {
        // The pager adapter tags each page "f" plus its position. The visible page must implement
        // Refreshable. Otherwise the cast throws.
        Refreshable currentPageFragment = (Refreshable) getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem());
        // If no page with that tag has been added yet, findFragmentByTag returns null and this
        // call throws.
        currentPageFragment.refresh();
    }
}
