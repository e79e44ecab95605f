/*
 * Shows the current user's followees in a bottom sheet so some can be picked and passed back to a
 * publish screen. getMyFollowee loads "Followee" rows for the current user, newest first, ten per
 * query. It copies each row's followee user into userList, which the adapter shares. The loading
 * and mNomoredataToLoad flags let the adapter's bottom-reached listener request later pages, one
 * at a time, until an empty page arrives. Pressing OK turns the adapter's selected indices back
 * into users. These go, as a Bundle under "atusers", into the arguments of the parent manager's
 * first fragment.
 */
package com.torlalix.voicemash.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.adapter.AtUserSelectionCellViewAdapter;
import com.torlalix.voicemash.ui.record.PublishFragment;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AtUserSelectionDialogFragment extends ExtendedBottomSheetDialogFragment{
    /**
     * Key that setArguments reads for the count of selected users to put in the title.
     */
    public static String ARG_SELECTED_USER_INDEX_SET_COUNT = "selected_user_index_count";
    private RecyclerView mRecyclerView;
    private TextView titleTextView;
    private ImageButton closeButton;
    private Button okButton;
    private MaterialButton sendButton;
    private LinearLayout shortCutButtonGroupView;
    private EditText commentEditText;
    /**
     * Followee users in load order; the adapter receives this same list, and the indices returned
     * by getSelectedIndexSet are positions in it.
     */
    private List<ParseUser> userList = new ArrayList<>();
    /**
     * Starts empty; newInstance replaces it with the caller's own list object so users picked
     * earlier reach the adapter as already selected.
     */
    private List<ParseUser> mSelectedUserList = new ArrayList<>();
    private ParseObject mRefMusicClipPostObj;
    private AtUserSelectionCellViewAdapter mAdapter;
    private AtUserSelectionDialogFragment INSTANCE;
    private boolean mNomoredataToLoad = false;
    private boolean loading = false;
    private int PARSE_QUERY_LIMIT = 10;

    /**
     * refresh clears userList before the new rows are added; loadMore skips as many rows as are
     * already loaded, e.g. 20 loaded gives skip 20 and the next 10; with both false the first page
     * is fetched and appended.
     */
    private void getMyFollowee(boolean refresh, boolean loadMore)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Followee");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // Including the pointer fetches each followee's user data in the same response, so
        // getParseUser("followee") returns a populated user.
        query.include("followee");
        query.orderByDescending("createdAt");
        if(loadMore)
        {
            query.setSkip(userList.size());
        }
        query.setLimit(PARSE_QUERY_LIMIT);
        // Set before the request and cleared in the callback on success or error, so a failed page
        // leaves paging open for a retry on the next bottom reach.
        loading = true;
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                loading = false;
                if(e == null) {
                    if(refresh)
                        userList.clear();
                    // Only an empty page ends paging; a short page such as 7 of 10 does not, so
                    // one more bottom reach sends a query that returns nothing and sets the flag.
                    if(objects.isEmpty())
                    {
                        mNomoredataToLoad = true;
                    }
                    for(ParseObject obj : objects)
                    {
                        userList.add(obj.getParseUser("followee"));
                    }
                    mAdapter.setmDataSet(userList);
                    mAdapter.setSelectedUserList(mSelectedUserList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private AtUserSelectionDialogFragment getInstance()
    {
        return INSTANCE;
    }

    /**
     * A null list keeps the default empty selection.
     */
    public static AtUserSelectionDialogFragment newInstance(List<ParseUser> alreadySelectedUserList) {
        AtUserSelectionDialogFragment fragment = new AtUserSelectionDialogFragment();
        if(alreadySelectedUserList != null)
        {
            fragment.mSelectedUserList = alreadySelectedUserList;
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The first page is requested here, before onCreateView creates the adapter that the
        // callback updates.
        getMyFollowee(false, false);
        INSTANCE = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_at_user_selection, container);

        mRecyclerView = view.findViewById(R.id.at_user_selection_recyclerview);
        titleTextView = view.findViewById(R.id.at_user_selection_title_textview);
        closeButton = view.findViewById(R.id.at_user_selection_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        okButton = view.findViewById(R.id.at_user_selection_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<Integer> selctedIndexSet = mAdapter.getSelectedIndexSet();
                // keep only indices that are within the loaded user list
                ArrayList<ParseObject> selectedUserList = new ArrayList<>();
                for(Integer index : selctedIndexSet)
                {
                    // Drops any selected index outside the loaded list, e.g. index 12 when only 10
                    // users are loaded.
                    if(index >= 0 && index < userList.size())
                    {
                        selectedUserList.add(userList.get(index));
                    }
                }
                // The result is delivered by casting the parent manager's first fragment to
                // PublishFragment and replacing its arguments with a Bundle holding the selected
                // users as Parcelables.
                PublishFragment publishFragment = (PublishFragment) getParentFragmentManager().getFragments().get(0);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("atusers", selectedUserList);
                publishFragment.setArguments(bundle);
                dismiss();

            }
        });


        mAdapter = new AtUserSelectionCellViewAdapter(userList, this, mSelectedUserList);
        mAdapter.setOnScrollableViewBottomReachedListener(new OnScrollableViewBottomReachedListener() {
            @Override
            public void onBottomReached(int position) {
                // Nothing is sent while a page is pending.
                if(loading)
                {
                    return;
                }
                if(!mNomoredataToLoad)
                {
                    getMyFollowee(false, true);
                }else
                {
                    // After the end is reached the listener is removed, so further scrolling to
                    // the bottom sends no queries.
                    mAdapter.setOnScrollableViewBottomReachedListener(null);

                }
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        View bottomSheet = getDialog().findViewById(R.id.design_bottom_sheet);
        // The sheet height is 60% of the screen height, e.g. 2000 px gives 1200 px; this runs in
        // onStart because getDialog() returns the dialog's views by then.
        bottomSheet.getLayoutParams().height= (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
    }

    /**
     * Also retitles the sheet with the selected count, once args are set and titleTextView is
     * inflated; arguments set before that, as on recreation, only reach super. A count of 0 or a
     * missing count shows the plain title.
     */
    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
        if(args == null || titleTextView == null)
        {
            return;
        }
        int selectedIndexSetCount = args.getInt(ARG_SELECTED_USER_INDEX_SET_COUNT, 0);
        if(selectedIndexSetCount > 0)
        {
            titleTextView.setText(getResources().getString(R.string.at_user_selection_fragment_title_fromat, selectedIndexSetCount));
        }else
        {
            titleTextView.setText("选择用户");
        }


    }
}
