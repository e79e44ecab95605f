/*
 * Binds a list of Parse song objects to a RecyclerView, optionally preceded by one header row that
 * shows a separate list of song objects in a horizontal scroller. When the header list is
 * non-empty, position 0 is the header and each later position maps to data index position minus
 * one; getItemCount, getItemViewType and onBindViewHolder apply the same non-empty test so the
 * three agree. Each song row wires play, open-detail, author-profile and a more-actions menu. The
 * menu's anonymous, publish and delete actions change the object, save it in the background and
 * refresh the list from the save callback. Binding the last row notifies the bottom-reached
 * listener so the owner can load more.
 */
package com.torlalix.voicemash.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.home.FeatureSongListFragment;
import com.torlalix.voicemash.ui.myprofile.MyProfileFragment;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.ui.viewholder.BaseViewHolder;
import com.torlalix.voicemash.ui.viewholder.SongCellHeadViewHolder;
import com.torlalix.voicemash.ui.viewholder.SongCellViewHolder;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.DateUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import androidx.constraintlayout.widget.ConstraintSet;

import java.util.Calendar;
import java.util.List;

public class SongCellViewAdapter extends RecyclerView.Adapter<BaseViewHolder>  {

    /**
     * Song rows in display order; the caller's list reference is kept as given, and handleDelete
     * removes entries from it directly.
     */
    private List<ParseObject> mDataSet;
    /**
     * Songs for the header row; null or empty means there is no header row and no position shift.
     */
    private List<ParseObject> mDataSetForHeaderSection;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;
    /**
     * Owning fragment; its concrete type decides the date, layout bias and menu visibility of each
     * row, and its parent, when a UserProfileFragment, has its pager locked or freed while the
     * header scrolls.
     */
    private Fragment mFragmentContext;
    private final int RECYCLEVIEW_TYPE_ITEMCELL = 0;
    private final int RECYCLEVIEW_TYPE_HEADCELL = 1;
    private final int RECYCLEVIEW_TYPE_LOADINGCELL = 10;
    /**
     * Adapter position, header included, of the row whose play button was last handled; -1 until
     * then. When another row starts playback, this row is rebound so its button state is
     * refreshed.
     */
    private int lastPlayingCellIndex = -1;

    /**
     * Stores the three references as given; the header list may be null.
     */
    public SongCellViewAdapter(List<ParseObject> dataSet, Fragment fragmentContext,List<ParseObject> dataSetForHeaderSection) {
        mDataSet = dataSet;
        mDataSetForHeaderSection = dataSetForHeaderSection;
        mFragmentContext = fragmentContext;
    }

    /**
     * Replaces only the row list and leaves the header list as it is; no notify call is made here,
     * so the caller must issue one.
     */
    public void setmDataSet(List<ParseObject> dataSet){
        mDataSet = dataSet;
    }

    /**
     * Replaces both lists; as with the one-argument form, the caller must notify the adapter
     * afterwards.
     */
    public void setmDataSet(List<ParseObject> dataSet, List<ParseObject> dataSetForHeaderSection){
        mDataSet = dataSet;
        mDataSetForHeaderSection = dataSetForHeaderSection;
    }


    //当数据列表到达底部时，提供一个回调。
    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }


    // 决定有多少行，包括头视图
    @Override
    public int getItemCount() {
        // Example: three songs with a two-song header give 4 rows, the header at 0 and the songs
        // at 1 to 3.
        if (mDataSetForHeaderSection != null && mDataSetForHeaderSection.size() > 0) {
            return mDataSet.size() + 1;
        } else {
            return mDataSet.size();
        }
    }

    // 根据不同的位置提供不同行ID，区分item和头view。
    @Override
    public int getItemViewType(int position) {
        if (mDataSetForHeaderSection != null && mDataSetForHeaderSection.size() > 0 && position == 0) {
            return RECYCLEVIEW_TYPE_HEADCELL;
        } else {
            return RECYCLEVIEW_TYPE_ITEMCELL;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {

        if (getItemViewType(position) == RECYCLEVIEW_TYPE_HEADCELL) {
            final SongCellHeadViewHolder songCellHeadViewHolder = (SongCellHeadViewHolder) holder;
            // The header holder receives the whole header list; each rebind also replaces its
            // touch and scroll listeners.
            songCellHeadViewHolder.setSongObjects(mDataSetForHeaderSection);


            songCellHeadViewHolder.horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    Log.v("SongCellHeadViewHolder","SongCellHeadViewHolder TOUCH");

                    // Content width minus viewport width is the furthest scrollX; for example,
                    // 1200 px of content in a 400 px viewport gives 800.
                    int scrollViewMeasuredWidth = songCellHeadViewHolder.horizontalScrollView.getChildAt(0).getMeasuredWidth();
                    int horizontalScrollViewMeasuredWidth = songCellHeadViewHolder.horizontalScrollView.getMeasuredWidth();
                    int maxScrollValue = scrollViewMeasuredWidth - horizontalScrollViewMeasuredWidth;

                    // disableViewPagerScroll is called with false only when the header sits at its
                    // right end; at any other offset it is called with true, so a swipe there goes
                    // to the header rather than the parent pager.
                    if (songCellHeadViewHolder.horizontalScrollView.getScrollX() == maxScrollValue) {
                        if (mFragmentContext.getParentFragment() instanceof UserProfileFragment) {
                            ((UserProfileFragment) mFragmentContext.getParentFragment()).disableViewPagerScroll(false);
                        }

                    } else {
                        if (mFragmentContext.getParentFragment() instanceof UserProfileFragment) {
                            ((UserProfileFragment) mFragmentContext.getParentFragment()).disableViewPagerScroll(true);
                        }
                    }

                    // Lifting the finger ends with disableViewPagerScroll(false) whatever the
                    // scroll offset was.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mFragmentContext.getParentFragment() instanceof UserProfileFragment) {
                            ((UserProfileFragment) mFragmentContext.getParentFragment()).disableViewPagerScroll(false);
                        }
                    }

                    // Returning false leaves the event unconsumed, so the scroll view still
                    // scrolls it.
                    return false;
                }
            });

            songCellHeadViewHolder.horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Log.v("SongCellHeadViewHolder","SongCellHeadViewHolder setOnScrollChangeListener x:" + scrollX + " oldX:" + oldScrollX);
                }
            });
        } else {
            // Shift past the header: with a header, adapter position 1 reads mDataSet index 0.
            int realPosition = position;

            if (mDataSetForHeaderSection != null && mDataSetForHeaderSection.size() > 0) {
                realPosition = position - 1;
            }

            final ParseObject myWorkObj = mDataSet.get(realPosition);
            final SongCellViewHolder songCellViewHolder = (SongCellViewHolder) holder;
            songCellViewHolder.setSongParseObject(myWorkObj);
            // A selected button pauses the shared player; otherwise this song replaces the
            // player's item, and the row that last played, if it is a different row, is rebound so
            // its button is refreshed. Either way the button's selected state flips.
            songCellViewHolder.playerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(songCellViewHolder.playerButton.isSelected()){
                        AudioPlayerManager.sharedAudioPlayerManager().pause();
                    }
                    else{
                        AudioPlayerManager.sharedAudioPlayerManager().replaceItem(myWorkObj);
                        if (lastPlayingCellIndex >= 0 && lastPlayingCellIndex != position) {
                            notifyItemChanged(lastPlayingCellIndex);
                        }
                    }
                    songCellViewHolder.playerButton.setSelected(!songCellViewHolder.playerButton.isSelected());
                    // This is the adapter position, header included, which is what
                    // notifyItemChanged expects.
                    lastPlayingCellIndex = position;
                }
            });

            // Tapping the row starts playback only when this row's button is not already selected,
            // then always opens the song detail.
            holder.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!songCellViewHolder.playerButton.isSelected()){
                        AudioPlayerManager.sharedAudioPlayerManager().replaceItem(myWorkObj);
                        if (lastPlayingCellIndex >= 0 && lastPlayingCellIndex != position) {
                            notifyItemChanged(lastPlayingCellIndex);
                        }
                        songCellViewHolder.playerButton.setSelected(!songCellViewHolder.playerButton.isSelected());
                        lastPlayingCellIndex = position;
                    }
                    ViewUtil.NavHelper.navigateToSongDetailFragment(mFragmentContext.getContext(), myWorkObj);
                }
            });

            // The avatar's click behaviour depends on anonymity and on where the list is shown;
            // every branch sets or clears the listener because recycled holders may carry one from
            // an earlier bind.
            boolean isAnonymous = myWorkObj.getBoolean("useAnonymous");
            if (isAnonymous == false) {
                // In a FeatureSongListFragment whose refUser argument is this song's author, the
                // profile being viewed is already that author's, so tapping the avatar only
                // vibrates for 50 ms.
                if (mFragmentContext instanceof FeatureSongListFragment
                        && ((FeatureSongListFragment) mFragmentContext).getArguments().getParcelable("refUser") != null
                        && ((ParseUser)((FeatureSongListFragment) mFragmentContext).getArguments().getParcelable("refUser")).getObjectId().equals(myWorkObj.getParseUser("author").getObjectId())) {

                    songCellViewHolder.authorHeadImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Vibrator vibrator = (Vibrator) mFragmentContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null) {
                                vibrator.vibrate(50);
                            }
                        }
                    });

                } else {
                    songCellViewHolder.authorHeadImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The author is fetched by objectId with userInfo included, and the
                            // profile fragment is built from the fetched user.
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("objectId", myWorkObj.getParseUser("author").getObjectId());
                            query.include("userInfo");
                            query.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser object, ParseException e) {
                                    // On error (or no such user) nothing opens.
                                    if (e == null) {
                                        UserProfileFragment userProfileFragment = UserProfileFragment.newInstance(object);
                                        ViewUtil.NavHelper.navigateToFragment(mFragmentContext.getContext(), userProfileFragment);
                                    }
                                }
                            });
                        }
                    });
                }
            } else {
                // Anonymous songs get no avatar action.
                songCellViewHolder.authorHeadImageView.setOnClickListener(null);
            }

            TextView publishedAtView = holder.getView().findViewById(R.id.cell_mywork_textview_pubat);

            ConstraintSet constraintSet = new ConstraintSet();
            ConstraintLayout constraintLayout = holder.getView().findViewById(R.id.cell_mywork_constraintlayout);

            // 复制布局中各子视图当前的约束
            constraintSet.clone(constraintLayout);

            // Cutoff is six months before now; a song created seven months ago falls before it,
            // one created two months ago does not.
            Calendar currentDate = Calendar.getInstance();
            currentDate.add(Calendar.MONTH, -6);

            // Feature lists hide the date for songs older than the cutoff and centre the author
            // description at bias 0.5; newer songs show the date and move the description up to
            // bias 0.190.
            if (mFragmentContext instanceof FeatureSongListFragment) {

                if (myWorkObj.getCreatedAt().before(currentDate.getTime())) {
                    publishedAtView.setText("");
                    constraintSet.setVerticalBias(R.id.cell_mywork_textview_author_desc, 0.5f);
                    constraintSet.applyTo(constraintLayout);
                    constraintLayout.setConstraintSet(null);
                } else {
                    publishedAtView.setText(DateUtil.getSimpleDateString(myWorkObj.getCreatedAt()));
                    constraintSet.setVerticalBias(R.id.cell_mywork_textview_author_desc, 0.190f);
                    constraintSet.applyTo(constraintLayout);
                    constraintLayout.setConstraintSet(null);
                }

                // Feature lists hide the owner controls; INVISIBLE keeps the button's space in the
                // layout while GONE removes the status wrapper's.
                songCellViewHolder.songCellMoreActionOptionsButton.setVisibility(View.INVISIBLE);
                songCellViewHolder.songStatusWrapper.setVisibility(View.GONE);
            } else if (mFragmentContext instanceof MyProfileFragment) {

                // My-profile rows always show the date and owner controls. For any other fragment
                // type none of this layout is touched, so a recycled row keeps the settings from
                // its previous bind.
                songCellViewHolder.songCellMoreActionOptionsButton.setVisibility(View.VISIBLE);
                songCellViewHolder.songStatusWrapper.setVisibility(View.VISIBLE);

                publishedAtView.setText(DateUtil.getSimpleDateString(myWorkObj.getCreatedAt()));
                constraintSet.setVerticalBias(R.id.cell_mywork_textview_author_desc, 0.190f);
                constraintSet.applyTo(constraintLayout);
                constraintLayout.setConstraintSet(null);
            }

            // The popup is rebuilt on each tap, so its titles read the object's current values,
            // including any reverted after a failed save.
            ImageButton moreActionButton = holder.getView().findViewById(R.id.cell_mywork_imagebutton_action);
            moreActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(mFragmentContext.getContext(),
                            holder.getView().findViewById(R.id.cell_mywork_imagebutton_action));
                    popupMenu.inflate(R.menu.menu_mywork_action_item);

                    // The anonymous item's title is chosen from the current flag, so it names the
                    // opposite action.
                    if (myWorkObj.getBoolean("useAnonymous")) {
                        popupMenu.getMenu().findItem(R.id.menu_mywork_action_handleAnonymous).setTitle("取消匿名");
                    } else {
                        popupMenu.getMenu().findItem(R.id.menu_mywork_action_handleAnonymous).setTitle("使用匿名");
                    }

                    // The publish item's title likewise depends on whether publishStatus is
                    // exactly Published.
                    if (myWorkObj.getString("publishStatus").equals("Published")) {
                        popupMenu.getMenu().findItem(R.id.menu_mywork_action_handlePublish).setTitle("设为私密");
                    } else {
                        popupMenu.getMenu().findItem(R.id.menu_mywork_action_handlePublish).setTitle("设为公开");
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.menu_mywork_action_handleAnonymous: {
                                    // Each action passes the opposite of the current state:
                                    // anonymous flips the boolean, and publish switches between
                                    // Published and UnPublish.
                                    handleAnonymous(myWorkObj, !myWorkObj.getBoolean("useAnonymous"));
                                    return true;
                                }
                                case R.id.menu_mywork_action_handlePublish: {
                                    handlePublish(myWorkObj, myWorkObj.getString("publishStatus").equals("Published") ? "UnPublish" : "Published");
                                    return true;
                                }
                                // Delete first asks for confirmation in handleDelete; nothing
                                // changes until the dialog's positive button is pressed.
                                case R.id.menu_mywork_action_handleDelete: {
                                    handleDelete(myWorkObj);
                                    return true;
                                }
                                default:
                                    // Returning false for unknown items leaves them to default
                                    // handling.
                                    return false;
                            }
                        }
                    });

                    popupMenu.show();
                }
            });

        }


        // This runs on every bind of the last row, the header counted, so the listener can fire
        // more than once for the same row.
        if (position == getItemCount() - 1) {
            if (onScrollableViewBottomReachedListener != null) {
                onScrollableViewBottomReachedListener.onBottomReached(position);
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header type inflates cell_song_hot; every other type inflates cell_song with a
        // SongCellViewHolder.
        if (viewType == RECYCLEVIEW_TYPE_HEADCELL) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_song_hot,
                            parent, false);
            return new SongCellHeadViewHolder(parent.getContext(), view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_song,
                            parent, false);
            return new SongCellViewHolder(parent.getContext(), view);
        }
    }

    private void handleDelete(final ParseObject myWorkObj) {
        String title = null;
        // Featured songs get a distinct confirmation title, so the user is warned that a featured
        // work is being removed.
        if (myWorkObj.getBoolean("featured")) {
            title = "确定要删除推荐作品吗?";
        } else {
            title = "确定删除吗?";
        }

        // The positive button is labelled for deletion and carries the listener below; the
        // negative side passes null.
        VMUtil.showAlert(title, null, mFragmentContext.getContext(), "删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // This is a soft delete: the object is flagged and saved, not destroyed. The row
                // leaves the local list, by its object, only when the save succeeds; a failed
                // save keeps it and takes the flag back.
                myWorkObj.put("del", true);
                myWorkObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Removal is by object, not index, so it still finds the row if the
                            // list shifted while the save was running.
                            mDataSet.remove(myWorkObj);
                            // A full rebind is used because the header offset and
                            // lastPlayingCellIndex make single-position notifications hard to
                            // compute here.
                            notifyDataSetChanged();
                        } else {
                            myWorkObj.revert("del");
                            VMUtil.showAlert("删除失败", e.getMessage(), mFragmentContext.getContext());
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * The flag is written on the local object before the save starts; the callback then keeps or
     * reverts it and rebinds every row on both outcomes.
     */
    private void handleAnonymous(ParseObject myWorkObj, boolean isAnmouse) {
        myWorkObj.put("useAnonymous", isAnmouse);
        myWorkObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // A failed save takes the change back, so the rows show what the server holds.
                if (e != null) {
                    myWorkObj.revert("useAnonymous");
                    VMUtil.showAlert("保存失败", e.getMessage(), mFragmentContext.getContext());
                }
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Writes Published or UnPublish on the local object and saves it; a failure reverts the field
     * and shows an alert, and either way every row is rebound so its text and menu reflect the
     * stored value.
     */
    private void handlePublish(ParseObject myWorkObj, String publishStatus) {
        myWorkObj.put("publishStatus", publishStatus);
        myWorkObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    myWorkObj.revert("publishStatus");
                    VMUtil.showAlert("保存失败", e.getMessage(), mFragmentContext.getContext());
                }
                notifyDataSetChanged();
            }
        });
    }
}
