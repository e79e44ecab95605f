/*
 * Keeps row selection as a set of row positions rather than users. setSelectedUserList turns the
 * already-selected users into positions, scanning only rows it has not scanned before. The adapter
 * toggles positions on tap, reports the new count by replacing the owner fragment's arguments, and
 * fires the bottom-reached listener when the last row binds.
 */
package com.torlalix.voicemash.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseUser;
import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.dialog.AtUserSelectionDialogFragment;
import com.torlalix.voicemash.ui.viewholder.AtUserSelectionCellViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of users with a checkbox each. A tap toggles the row; the owner fragment is told the new
 * count through its arguments. Users of the already-selected list start checked when their rows
 * first arrive.
 */
public class AtUserSelectionCellViewAdapter extends RecyclerView.Adapter<AtUserSelectionCellViewHolder> {
    private List<ParseUser> mDataSet;
    private final Fragment mFragmentContext;
    /**
     * Must not be null while mDataSet has unscanned rows, since the scan iterates over it.
     */
    private List<ParseUser> mSelectedUserList;
    /**
     * Positions into mDataSet, so they stay correct only while rows are appended and never
     * inserted or removed ahead of them.
     */
    private final Set<Integer> selectedIndexSet = new HashSet<>();
    /**
     * Count of mDataSet rows already scanned for preselection; it only grows.
     */
    private int preselectedUpTo = 0;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    public AtUserSelectionCellViewAdapter(List<ParseUser> users, Fragment owner, List<ParseUser> alreadySelected) {
        mDataSet = users;
        mFragmentContext = owner;
        setSelectedUserList(alreadySelected);
    }

    /**
     * Rows added this way are not scanned, so their preselected users get checked only when
     * setSelectedUserList runs again.
     */
    public void setmDataSet(List<ParseUser> dataSet) {
        mDataSet = dataSet;
    }

    /** Checks the rows, not yet seen, whose users are in the list. */
    public void setSelectedUserList(List<ParseUser> selectedUserList) {
        mSelectedUserList = selectedUserList;
        // Resumes at preselectedUpTo: with 10 rows scanned and 5 new rows appended, only positions
        // 10 to 14 are checked against the list.
        for (; preselectedUpTo < mDataSet.size(); preselectedUpTo++) {
            for (ParseUser u : mSelectedUserList) {
                if (u.getObjectId().equals(mDataSet.get(preselectedUpTo).getObjectId())) {
                    // A user listed twice adds the same position twice, and the set keeps one
                    // copy.
                    selectedIndexSet.add(preselectedUpTo);
                }
            }
        }
    }

    public Set<Integer> getSelectedIndexSet() {
        return selectedIndexSet;
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener listener) {
        onScrollableViewBottomReachedListener = listener;
    }

    @NonNull
    @Override
    public AtUserSelectionCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_at_user_selection, parent, false);
        return new AtUserSelectionCellViewHolder(parent.getContext(), view);
    }

    @Override
    public void onBindViewHolder(@NonNull AtUserSelectionCellViewHolder holder, int position) {
        holder.setUserObj(mDataSet.get(position), selectedIndexSet.contains(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the row: remove returns false when the position was absent, so it is
                // added instead. For example, tapping unchecked row 3 adds 3 and checks the box.
                if (!selectedIndexSet.remove(position)) {
                    selectedIndexSet.add(position);
                }
                holder.checkBox.setChecked(selectedIndexSet.contains(position));
                Bundle bundle = new Bundle();
                bundle.putInt(AtUserSelectionDialogFragment.ARG_SELECTED_USER_INDEX_SET_COUNT, selectedIndexSet.size());
                // Replaces the owner's whole arguments bundle with one that holds only the count.
                mFragmentContext.setArguments(bundle);
            }
        });
        // Fires again each time the last row is bound, not only the first time.
        if (position == mDataSet.size() - 1 && onScrollableViewBottomReachedListener != null) {
            onScrollableViewBottomReachedListener.onBottomReached(position);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
