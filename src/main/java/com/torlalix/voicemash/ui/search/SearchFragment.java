/*
 * Runs a live search screen. Each change in the search field calls searchString, which converts
 * the text with ChineseConverter (T2S) and asks the Parse backend for BaseMusicClip rows whose
 * singer or song name matches a pattern built from a string resource. Results land in
 * displayedItemList, which the shared adapter shows in the RecyclerView, and the progress bar
 * marks a query in flight. onCreateView must run before any search, because it binds searchView,
 * the progress bar and the list that searchString and its callback use. onActivityCreated then
 * installs the fragment's toolbar as the activity's action bar, with a back arrow.
 */
package com.torlalix.voicemash.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.SearchResultCellViewAdapter;
import com.torlalix.voicemash.util.ChineseConverter;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends Fragment {

    private SearchView searchView;
    private ProgressBar searchProgressBar;
    private androidx.appcompat.widget.Toolbar toolbar;
    private RecyclerView recyclerView;

    /**
     * Built with the fragment before any view exists. onCreateView gives it displayedItemList, and
     * searchString swaps its data set after each result.
     */
    private SearchResultCellViewAdapter mAdapter = new SearchResultCellViewAdapter(new ArrayList<>(), this);
    /**
     * The list the adapter shows. A successful non-empty query replaces it with the returned list,
     * so later clears act on whatever list the last result left here.
     */
    private List<ParseObject> displayedItemList = new ArrayList<>();

    public SearchFragment() {

    }

    /**
     * Attaches an empty argument bundle; this class reads no arguments.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty text clears the results locally without contacting the server. A non-empty text always
     * shows the progress bar and issues a query. A response for text that is no longer in the
     * search field is dropped.
     */
    private void searchString(String text) {
        // Example: deleting the last character gives "", which hides the progress bar and empties
        // the list at once, with no server round trip.
        if (text.isEmpty()) {
            searchProgressBar.setVisibility(View.GONE);
            displayedItemList.clear();
            mAdapter.setmDataSet(displayedItemList);
            mAdapter.notifyDataSetChanged();
            return;
        }

        // The query uses the converted text, but the callback's staleness check compares the
        // original text with the field.
        String convertedText = ChineseConverter.convert(text, ChineseConverter.ConversionType.T2S, getContext());

        searchProgressBar.setVisibility(View.VISIBLE);
        ParseQuery<ParseObject> singerQuery = ParseQuery.getQuery("BaseMusicClip");
        // Both sub-queries use the same pattern, built from search_query_regex_format and the
        // converted text: one against the singer name, one against the song name.
        singerQuery.whereMatches("clipOriginalSingerName", getString(R.string.search_query_regex_format, convertedText));

        ParseQuery<ParseObject> songQuery = ParseQuery.getQuery("BaseMusicClip");
        songQuery.whereMatches("clipOriginalSongName", getString(R.string.search_query_regex_format, convertedText));

        List<ParseQuery<ParseObject>> queries = Arrays.asList(singerQuery, songQuery);
        // OR-combines the two, so a clip matches if either name matches. Ordering, the autogen
        // filter, key selection and the limit apply to the combined query.
        ParseQuery<ParseObject> searchQ = ParseQuery.or(queries);
        searchQ.orderByDescending("subscribe");
        // Excludes rows whose autogen is true; rows where it is false or unset still pass.
        searchQ.whereNotEqualTo("autogen", true);
        // Only these fields are fetched, so the adapter can rely only on these fields of the
        // returned objects.
        searchQ.selectKeys(Arrays.asList("songCoverFile", "clipOriginalSingerName", "clipOriginalSongName", "atmsk", "mel"));
        // Keeps at most 50 results, those with the highest subscribe values.
        searchQ.setLimit(50);
        searchQ.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // Queries overlap while typing. Example: typing "ab" fires queries for "a" and
                // "ab". If the "a" reply arrives after the field already reads "ab", it is
                // ignored, so an older reply cannot overwrite newer results.
                if (!text.equals(searchView.getQuery().toString())) {
                    return;
                }
                // Only a successful query touches the list. A failed one hides the progress bar
                // and says so.
                if (e == null) {
                    searchProgressBar.setVisibility(View.GONE);
                    if (objects.size() > 0) {
                        displayedItemList = objects;
                    } else {
                        displayedItemList.clear();
                        // Only searches that found nothing go to VMUtil.logSearchLog, with the raw
                        // text as typed.
                        VMUtil.logSearchLog(text);
                    }
                    mAdapter.setmDataSet(displayedItemList);
                    mAdapter.notifyDataSetChanged();

                } else {
                    searchProgressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "出错了，稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The hosting context is cast to AppCompatActivity to install this fragment's toolbar. Any other host type
     * throws ClassCastException here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The back arrow behaves like the system back button.
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides every item already in the menu at this point, so the search toolbar shows none of
        // the host's actions.
        for (int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        searchView = view.findViewById(R.id.searchView);
        toolbar = view.findViewById(R.id.search_toolbar);
        FrameLayout statusFrame = view.findViewById(R.id.status_bar_framelayout);
        // The status frame is sized to the status bar and pulled up by the same amount through a
        // negative top margin, while the toolbar is pushed down by it, so the toolbar sits just
        // below the status bar area.
        statusFrame.getLayoutParams().height = ViewUtil.getStatusBarSize();
        ViewGroup.MarginLayoutParams statusFrameParams = (ViewGroup.MarginLayoutParams) statusFrame.getLayoutParams();
        statusFrameParams.topMargin = -ViewUtil.getStatusBarSize();
        ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        toolbarParams.topMargin = ViewUtil.getStatusBarSize();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning false leaves submit to SearchView's default handling; the search
                // already ran on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Every keystroke starts a query; the callback's staleness check drops replies for
                // text that has since changed.
                searchString(text);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Returning false lets SearchView close as usual.
                return false;
            }
        });

        searchView.setFocusable(true);
        // Opens the field expanded instead of as an icon.
        searchView.setIconified(false);

        // Finds the platform magnifier icon inside SearchView by resource name and gives it zero
        // size, which hides it while keeping it in the layout.
        int id = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView icon = searchView.findViewById(id);
        icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        searchProgressBar = view.findViewById(R.id.search_progressBar);
        searchProgressBar.setIndeterminate(true);
        // Hidden until searchString starts a query.
        searchProgressBar.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.search_result_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rebinds the adapter to the current list, so results shown before a view re-creation
        // remain while the fragment instance lives.
        mAdapter.setmDataSet(displayedItemList);
        recyclerView.setAdapter(mAdapter);
        return view;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Puts focus in the search field once the view exists, so typing can start at once.
        searchView.requestFocus();
    }

}
