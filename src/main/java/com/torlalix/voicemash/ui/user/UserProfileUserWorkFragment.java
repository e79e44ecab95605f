/*
 * Hosts a user's work list. The target ParseUser arrives in the argument bundle, and when the song
 * list child fragment inside the inflated layout attaches, it is handed that user together with
 * the user-work filter type. The user is read in setArguments as well as in onCreate, so it is
 * already set by the time the child attaches. The view itself only switches on nested scrolling
 * for its coordinator, app bar, collapsing toolbar and nested coordinator layouts.
 */
package com.torlalix.voicemash.ui.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.home.HomeFragment;
import com.torlalix.voicemash.ui.subclass.NestedCoordinatorLayout;
import com.parse.ParseUser;

public class UserProfileUserWorkFragment extends Fragment {

    /**
     * Key for the target user in the argument bundle; a bundle passed to newInstance(Bundle) must
     * use it for the user to be found.
     */
    private static final String ARG_USER = "user";

    private ParseUser mUser;

    public UserProfileUserWorkFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param user 目标用户.
     * @return A new instance of fragment UserProfileUserWorkFragment.
     */
    public static UserProfileUserWorkFragment newInstance(ParseUser user) {
        UserProfileUserWorkFragment fragment = new UserProfileUserWorkFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Another factory method taking a prepared arguments bundle.
     *
     * @param params fragment arguments, may be null
     * @return User Work Fragment
     */
    public static UserProfileUserWorkFragment newInstance(Bundle params) {
        UserProfileUserWorkFragment fragment = new UserProfileUserWorkFragment();

        // A null bundle is skipped, which leaves the fragment with no arguments and mUser null.
        if(params != null) {
            fragment.setArguments(params);
        }

        return fragment;
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Only the song list child declared in this layout gets arguments; any other child is left
        // as it is. The new bundle replaces whatever arguments that child had.
        if (childFragment.getId() == R.id.user_work_song_list_fragment) {
            Bundle params = new Bundle();
            params.putParcelable("refUser", mUser);
            params.putInt("filterType", HomeFragment.SONGLISTFILTER_USERWORK);
            childFragment.setArguments(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUser = getArguments().getParcelable(ARG_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_user_profile_user_work, container, false);

        CoordinatorLayout coordLayout = rootView.findViewById(R.id.user_work_coordlayout);
        coordLayout.setNestedScrollingEnabled(true);

        AppBarLayout appBarLayout = rootView.findViewById(R.id.user_work_appbarlayout);
        appBarLayout.setNestedScrollingEnabled(true);

        CollapsingToolbarLayout collapsLayout = rootView.findViewById(R.id.user_work_colllayout);
        collapsLayout.setNestedScrollingEnabled(true);

        NestedCoordinatorLayout nest = rootView.findViewById(R.id.nest);
        nest.setNestedScrollingEnabled(true);

        return rootView;
    }

    @Override
    public void setArguments(Bundle params) {
        // Reading the user here, and not only in onCreate, makes it available as soon as arguments
        // are set. A null bundle leaves mUser untouched.
        if (params != null) {
            mUser = params.getParcelable(ARG_USER);
        }

        super.setArguments(params);
    }
}
