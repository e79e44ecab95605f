/*
 * Starts loading in onCreate, before any view exists, into a list that the adapter shares by
 * reference. loadData(false) fetches the first page and replaces the list when the page arrives.
 * loadData(true) appends the next page and is triggered by the adapter's bottom-reached callback.
 * A single loading flag keeps both kinds of load from overlapping.
 */
package com.torlalix.voicemash.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.MessageListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's notifications, newest first, 20 a page; the next page loads when the last
 * row is shown, until a page comes back empty.
 */
public class MessageListFragment extends Fragment {

    private final List<ParseObject> displayedList = new ArrayList<>();
    private MessageListViewAdapter mAdapter;
    private Toolbar toolbar;
    private boolean loading = false;
    /**
     * Set from every response, so it is true exactly when the last page that came back was empty.
     */
    private boolean outOfCloudData = false;

    public static MessageListFragment newInstance() {
        return new MessageListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MessageListViewAdapter(displayedList, this);
        mAdapter.setOnScrollableViewBottomReachedListener(new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                loadData(true);
            }
        });
        loadData(false);
    }

    private void loadData(final boolean more) {
        // A first-page load is also dropped while another load is in flight; running out of data
        // blocks only paging.
        if (loading || (more && outOfCloudData)) return;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_Notification");
        query.whereEqualTo("toUser", ParseUser.getCurrentUser());
        query.whereNotEqualTo("del", true);
        query.include("fromUser");
        // Dotted includes fetch the post with its music clip, and the invite with its base clip,
        // in the same query.
        query.include("onPost.refMusicClip");
        query.include("onInvite.onBaseMusicClip");
        query.orderByDescending("createdAt");
        query.setLimit(20);
        // With 40 rows shown, a more-load skips 40 and fetches rows 41 to 60.
        query.setSkip(more ? displayedList.size() : 0);
        loading = true;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                loading = false;
                // On error the list and flags stay as they were, and loading is already cleared so
                // a later call can retry.
                if (e != null) return;
                // Cleared only when the new page arrives, so old rows stay visible meanwhile.
                if (!more) displayedList.clear();
                outOfCloudData = objects.isEmpty();
                displayedList.addAll(objects);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        toolbar = view.findViewById(R.id.message_list_toolbar);
        RecyclerView recyclerView = view.findViewById(R.id.message_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    }
}
