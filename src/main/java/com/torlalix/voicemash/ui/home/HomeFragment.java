/*
 * Shows the home toolbar and, below it, a pager container whose only page is a
 * FeatureSongListFragment on the featured filter. The container is added once, as a child
 * fragment, and the toolbar becomes the activity's action bar once the activity exists.
 */
package com.torlalix.voicemash.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.torlalix.voicemash.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The home tab: its toolbar carries the shared menu, and a pager container below lists the
 * featured posts.
 */
public class HomeFragment extends Fragment {
    /**
     * Values for the "filterType" argument that FeatureSongListFragment reads.
     */
    public static final int SONGLISTFILTER_FEATURED = 0;
    public static final int SONGLISTFILTER_USERWORK = 1;
    public static final int SONGLISTFILTER_ILIKED = 2;

    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        toolbar = view.findViewById(R.id.home_toolbar);
        toolbar.setTitle(R.string.app_name);
        // After recreation the child fragment manager restores the existing container, so a second
        // one is not added.
        if (getChildFragmentManager().findFragmentById(R.id.home_pager_container) == null) {
            Bundle args = new Bundle();
            args.putInt("filterType", SONGLISTFILTER_FEATURED);
            // One page spec: its tab title, the class name of the fragment to create, and that
            // fragment's arguments.
            Map<String, Object> featurePage = new HashMap<>();
            featurePage.put("title", getString(R.string.posts_home_feature_tab));
            featurePage.put("fragmentKlass", FeatureSongListFragment.class.getName());
            featurePage.put("args", args);
            ArrayList<Map<String, Object>> pages = new ArrayList<>();
            pages.add(featurePage);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.home_pager_container, BasePagerContainerFragment.newInstance(pages))
                    .commit();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }
}
