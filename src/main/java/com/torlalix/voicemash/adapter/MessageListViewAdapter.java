/*
 * Shows notification messages stored as Parse objects. Tapping a row opens its target and marks it
 * read: a post's detail screen when onPost is set, or, for a NewInvite message, the record screen
 * for the invite's base clip. Tapping the avatar opens the sender's profile. Deleting and reading
 * only set the "del" and "read" fields and save them in background, and the list is redrawn from
 * the save callbacks rather than at once. Binding the last row calls the bottom-reached listener
 * so more messages can be loaded.
 */
package com.torlalix.voicemash.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.user.UserProfileFragment;
import com.torlalix.voicemash.ui.viewholder.MessageListCellViewHolder;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class MessageListViewAdapter extends RecyclerView.Adapter<MessageListCellViewHolder> {
    final public static int DisplayUserType_Followee = 0;
    final public static int DisplayUserType_Follower = 1;

    /**
     * Rows read this list directly. A confirmed delete removes the message object from it, which
     * changes the caller's list too.
     */
    private List<ParseObject> mDataSet;
    private ParseUser mRefUser;
    private int mDisplayUserType;
    private Fragment mFragmentContext;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    public MessageListViewAdapter(@NonNull List<ParseObject> dataSet, Fragment context) {
        mDataSet = dataSet;
        mFragmentContext = context;
    }

    /**
     * After confirmation the message is flagged rather than destroyed on the server, so it stays
     * stored with "del" set to true.
     */
    private void handleDelete(final ParseObject notiObj) {
        VMUtil.showAlert("确定删除吗?",null,mFragmentContext.getContext(),"删除",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                notiObj.put("del",true);
                notiObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Removal waits for the background save to finish, so the row stays
                        // visible until then. The row goes by its object, wherever it now is;
                        // a failed save keeps it and takes the flag back.
                        if (e == null) {
                            mDataSet.remove(notiObj);
                            notifyDataSetChanged();
                        } else {
                            // revert drops the unsaved "del" value, so the local object matches
                            // what the server still holds.
                            notiObj.revert("del");
                            VMUtil.showAlert("删除失败", e.getMessage(), mFragmentContext.getContext());
                        }
                    }
                });
            }
        }, null);
    }

    /**
     * A message already marked read returns at once without a save. Otherwise the flag is set and
     * every row is redrawn when the save finishes, whether or not it succeeded.
     */
    private void markAsRead(ParseObject notiObj) {
        if (notiObj.getBoolean("read"))
            return;
        notiObj.put("read", true);
        notiObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }

    public void setmDataSet(List<ParseObject> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull final MessageListCellViewHolder holder, final int position) {
        //only type of cell now
        final ParseObject notiObj = mDataSet.get(position);
        holder.setNotiObj(notiObj);

        holder.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A set onPost sends the tap to the post. Without it, only invites lead anywhere.
                if (notiObj.getParseObject("onPost") != null) {
                    ParseQuery<ParseObject> query = VMUtil.ParseHelper.getOneDetailedPostQueryWithPostId(notiObj.getParseObject("onPost").getObjectId());
                    query.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // `&&` binds tighter than `||`, so both a post missing on the server
                            // and a post fetched with "del" set show the deleted alert. Any other
                            // error does nothing.
                            if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND || (e == null && object.getBoolean("del"))) {
                                VMUtil.showAlert("作品已删除", "", mFragmentContext.getContext());
                                return;
                            }
                            //handle error/successful
                            if (e == null) {
                                //pass in post & navigate to detail fragment
                                ViewUtil.NavHelper.navigateToSongDetailFragment(mFragmentContext.getContext(), object);
                            }
                        }
                    });
                } else {
                    // A message with neither a post nor the NewInvite type opens nothing and is
                    // only marked read.
                    if(notiObj.getString("notiType").equals("NewInvite")){
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("BaseMusicClip");
                        // Follows the pointers message, then invite, then base clip to get the
                        // clip id, then fetches that clip by id.
                        query.whereEqualTo("objectId", notiObj.getParseObject("onInvite").getParseObject("onBaseMusicClip").getObjectId());

                        query.getFirstInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                // Nothing opens once the screen has been left meanwhile.
                                if (e == null && mFragmentContext.getActivity() != null) {
                                    mFragmentContext.startActivity(RecordActivity.newIntent(mFragmentContext.getContext(), object));

                                }
                            }
                        });
                    }

                }
                // Runs as soon as the lookup starts, without waiting for it, so the row is marked
                // read even if nothing opens.
                markAsRead(notiObj);
            }
        });

        holder.userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A message with no fromUser ignores avatar taps.
                if (notiObj.getParseUser("fromUser") != null) {
                    ParseQuery<ParseUser> query = VMUtil.ParseHelper.getOneDetailedUserQueryWithUserId(notiObj.getParseUser("fromUser").getObjectId());
                    query.getFirstInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser object, ParseException e) {
                            if (e == null) {
                                // The profile opens with the freshly fetched user, not the pointer
                                // stored on the message.
                                Fragment fragment = UserProfileFragment.newInstance(object);
                                ViewUtil.NavHelper.navigateToFragment(mFragmentContext.getContext(), fragment);

                            }
                        }
                    });
                }
            }
        });

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(mFragmentContext.getContext(), view);
                //inflating menu from xml resource
                popup.inflate(R.menu.menu_message_action_item);
                Menu menu = popup.getMenu();
                // The mark-read item is offered only for unread messages.
                if (notiObj.getBoolean("read")) {
                    menu.findItem(R.id.menu_message_action_markread).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_message_action_markread).setVisible(true);
                }

                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_message_action_handleDelete) {
                            handleDelete(notiObj);
                        } else if (item.getItemId() == R.id.menu_message_action_markread) {
                            markAsRead(notiObj);
                        }

                        // Every item is reported handled, including ones matching neither id.
                        return true;
                    }
                });
                popup.show();
            }
        });


        //noti scroll to end
        if (position == (mDataSet.size() - 1)) {
            if (onScrollableViewBottomReachedListener != null) {
                // Fires on each bind of the last row, rebinds included.
                onScrollableViewBottomReachedListener.onBottomReached(position);
            }
        }
    }

    @NonNull
    @Override
    public MessageListCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        //read from noti message cell xml
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_noti_message_list, parent, false);
        // All rows share this layout; viewType is not used.
        return new MessageListCellViewHolder(parent.getContext(), view);
    }
}
