/*
 * Lists saved recording drafts from local Realm objects. Each row can play or pause its draft
 * through the shared audio player, open the record screen to publish it, or delete it from a popup
 * menu after a confirm alert. All rows share one progress timer and the position of the row last
 * toggled. Starting a new row stops the old timer and rebinds the earlier row, and each timer tick
 * is posted to `handler` to move that row's seek bar and time label. Binding the last row calls
 * the bottom-reached listener so the host can append more drafts.
 */
package com.torlalix.voicemash.adapter;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.db.RLMUserMusicPostWorkDraft;
import com.torlalix.voicemash.ui.viewholder.DraftSongCellViewHolder;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.DateUtil;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.VMUtil.TimerHelper;

import io.realm.Realm;

import io.realm.RealmQuery;

import java.util.List;

public class DraftSongCellViewAdapter extends RecyclerView.Adapter<DraftSongCellViewHolder> {
    /**
     * Rows read this list directly. The adapter holds it without copying, so a delete here also
     * shrinks the caller's list.
     */
    private List<RLMUserMusicPostWorkDraft> mDataSet;
    private Fragment mFragmentContext;
    final private int RECYCLEVIEW_TYPE_ITEMCELL = 0;
    final private int RECYCLEVIEW_TYPE_LOADINGCELL = 10;
    /**
     * The single timer driving progress for whichever row is playing. It is replaced on each play
     * and set to null on pause or when a tick finds its draft no longer playing.
     */
    private TimerHelper timer;
    /**
     * Position of the row whose play button was last pressed, or -1 until any has been. A new play
     * rebinds this row, and ticks compare against it before dropping the timer.
     */
    private  int lastPlayingCellIndex = -1;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;
    /**
     * Created when the adapter is built, so timer ticks posted through it run on that thread's
     * looper, where the views may be touched.
     */
    public Handler handler = new Handler();

    public DraftSongCellViewAdapter(@NonNull List<RLMUserMusicPostWorkDraft> dataSet, Fragment context) {
        mDataSet = dataSet;
        mFragmentContext = context;
        // Row ids come from getItemId, so RecyclerView can keep each row's identity across the
        // full redraws that deletes trigger.
        setHasStableIds(true);
    }

    /**
     * The position is found before the alert shows. On confirm, the list entry at that position is
     * removed, the Realm record with the same id is deleted in its own transaction, and every row
     * is redrawn.
     */
    private void handleDelete(final RLMUserMusicPostWorkDraft draftObj) {
        final int index = mDataSet.indexOf(draftObj);
        VMUtil.showAlert("确定删除吗?",null,mFragmentContext.getContext(),"删除",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mDataSet.remove(index);
                // Try-with-resources closes this Realm instance once the transaction has
                // committed.
                try(final Realm realm = Realm.getDefaultInstance()){
                    realm.beginTransaction();
                    RealmQuery<RLMUserMusicPostWorkDraft> query = realm.where(RLMUserMusicPostWorkDraft.class);
                    query.equalTo("id",draftObj.getId());
                    RLMUserMusicPostWorkDraft pickedOne = query.findFirst();
                    // A draft whose record is already gone is skipped, but the empty transaction
                    // still commits.
                    if (pickedOne != null)
                        pickedOne.deleteFromRealm();
                    realm.commitTransaction();
                }
                notifyDataSetChanged();
            }
        }, null);

    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public long getItemId(int position) {
        //hash object id into Long
        RLMUserMusicPostWorkDraft obj = mDataSet.get(position);
        // Row id is the hash of the draft's id string, so the same draft keeps the same row id
        // wherever it sits in the list.
        return obj.getId().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }

    public void setmDataSet(List<RLMUserMusicPostWorkDraft> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public void onBindViewHolder(@NonNull final DraftSongCellViewHolder holder, final int position) {
        //only type of cell now
        final RLMUserMusicPostWorkDraft draftObj = mDataSet.get(position);
        holder.setDraftObject(draftObj);
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state marks this row as playing. Both branches fall
                // through to flip it below.
                if (holder.playButton.isSelected()) {
                    // 当前正在播放
                    // 停止 index position 的cell播放
                    AudioPlayerManager.sharedAudioPlayerManager().pause();
                    if (timer != null){
                        timer.pauseTimer();
                        timer = null;
                    }
                    // 复原 UI 状态
                    holder.progressSeekBar.setProgress(0);
                    holder.draftExoPositionTextView.setText(VMUtil.StringFormatHelper.getTimeStringFromTotalTime(0));

                }else{
                    // 当前没有播放
                    AudioPlayerManager.sharedAudioPlayerManager().replaceItem(draftObj);

                    // 复原上一个播放的
                    if(lastPlayingCellIndex<0 || lastPlayingCellIndex== position){
                    }else {
                        // Rebinds the previously playing row so it stops showing as playing. This
                        // is skipped before any play and when the same row is played again.
                        notifyItemChanged(lastPlayingCellIndex);
                    }

                    // The old timer stops before a new one starts, so at most one ever ticks.
                    if (timer != null){
                        timer.pauseTimer();
                        timer = null;
                    }

                    timer = new TimerHelper(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Once this draft no longer plays (paused, replaced or ended)
                                    // its timer stops; a tick left from a row played before stops
                                    // nothing. While the holder shows another draft, nothing is
                                    // written into it.
                                    if (!draftObj.equals(AudioPlayerManager.sharedAudioPlayerManager().getCurrentPlayingDraft())
                                            || AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().getPlaybackState() == Player.STATE_ENDED) {
                                        if (lastPlayingCellIndex == position && timer != null) {
                                            timer.pauseTimer();
                                            timer = null;
                                        }
                                        return;
                                    }
                                    if (!holder.playButton.isSelected()) return;
                                    // Progress is the position scaled to the bar's max. For
                                    // example, 30000 ms into a 120000 ms draft with max 100 gives
                                    // 30000 * 100 / 120000 = 25. The product is computed in long
                                    // before the cast.
                                    holder.progressSeekBar.setProgress((int) (AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().getCurrentPosition() * holder.progressSeekBar.getMax() / AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().getDuration()));
                                    // The label shows whole seconds, so 95400 ms becomes 95.
                                    holder.draftExoPositionTextView.setText(VMUtil.StringFormatHelper.getTimeStringFromTotalTime((int)(AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().getCurrentPosition()/1000)));
                                }
                            });
                        }
                    },0,200);
                    timer.resumeTimer();
                }

                // 更新UI
                holder.playButton.setSelected(!holder.playButton.isSelected());
                // Stored for both play and pause, so the next play knows which row to rebind.
                lastPlayingCellIndex = position;
            }
        });

        holder.publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record screen is given only the draft's id, not the Realm object itself.
                mFragmentContext.getActivity().startActivity(RecordActivity.newIntentFromDraftToPublishFragment(mFragmentContext.getContext(), draftObj.getId()));
            }
        });

        final TextView draftAtTextView = holder.getView().findViewById(R.id.cell_draft_draftat_textview);
        holder.draftSongCellMoreActionOptionsButton.setVisibility(View.VISIBLE);
        // Shows when the draft was saved, formatted as a date plus local time.
        draftAtTextView.setText(DateUtil.getSimpleDateAndLocalTimeString(draftObj.getDraftedAt()));

        ImageButton moreActionButton =  holder.getView().findViewById(R.id.cell_draft_imagebutton_action);
        moreActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popup = new PopupMenu(mFragmentContext.getContext(), holder.getView().findViewById(R.id.cell_draft_imagebutton_action));
                //inflating menu from xml resource
                popup.inflate(R.menu.menu_draft_song_action_item);
                // The delete item's title is set here at runtime, overriding whatever the menu
                // resource gives it.
                popup.getMenu().findItem(R.id.menu_draft_action_handleDelete).setTitle("删除");
                //adding click listener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_draft_action_handleDelete:
                                // Deletion still asks for confirmation inside handleDelete.
                                handleDelete(draftObj);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                //displaying the popup
                popup.show();

            }
        });


        //noti scroll to end
        if (position == (mDataSet.size() -1)){
            // Runs on every bind of the last row, so the host may be told more than once for one
            // position.
            if(onScrollableViewBottomReachedListener!= null){
                onScrollableViewBottomReachedListener.onBottomReached(position);
            }
        }

    }

    @NonNull
    @Override
    public DraftSongCellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        //read from song cell xml
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_draft_song,parent,false);
        // Every row uses this one layout whatever viewType is passed.
        return new DraftSongCellViewHolder(parent.getContext(),view);
    }
}
