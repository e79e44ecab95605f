/*
 * Feeds a grid of playlists held as Parse objects. Each cell shows a cover thumbnail and the
 * playlist's description. Tapping a cell fetches the playlist again with its creator included,
 * then opens the playlist screen. Drawing the last cell calls the bottom-reached listener so the
 * host can load more.
 */
package com.torlalix.voicemash.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalix.voicemash.OnScrollableViewBottomReachedListener;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.playlist.PlayListFragment;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.ViewUtil;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import com.bumptech.glide.Glide;

import java.util.List;

public class PlayListGridAdapter extends BaseAdapter {
    public final Context mContext;
    private List<ParseObject> mPlayListList;
    private OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener;

    public PlayListGridAdapter(Context context, List<ParseObject> dataset) {
        this.mContext = context;
        this.mPlayListList = dataset;
    }

    public int getCount() {
        return this.mPlayListList.size();
    }

    public Object getItem(int i) {
        return this.mPlayListList.get(i);
    }

    public long getItemId(int i) {
        // The position doubles as the id, so ids follow position rather than the playlist.
        return i;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ParseObject parseObject = this.mPlayListList.get(i);
        // A recycled cell is reused as is. A new one is inflated with no parent only when the grid
        // offers none.
        if (view == null) {
            view = LayoutInflater.from(this.mContext).inflate(R.layout.post_relate_play_list_view, null);
        }
        ImageView currentImageView = view.findViewById(R.id.post_relate_play_list_imageview);
        // Asks for a 300 by 300 thumbnail of coverFile, and the placeholder disc shows until it
        // loads.
        Glide.with(this.mContext).load(VMUtil.getThumbnailURLForFile(300, 300, parseObject.getParseFile("coverFile"))).placeholder(R.drawable.cd_placeholder).into(currentImageView);
        ((TextView) view.findViewById(R.id.post_relate_play_list_desc_textview)).setText(parseObject.getString("desc"));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("VM_MusicPlayList");
                query.whereEqualTo("objectId", parseObject.getObjectId());
                // include fills the creator pointer in the result, so the playlist screen gets it
                // already loaded.
                query.include("creator");
                query.getFirstInBackground((object, e) -> {
                    // On any error the tap does nothing.
                    if (e == null) {
                        ViewUtil.NavHelper.navigateToFragment(mContext, PlayListFragment.newInstance(object));
                    }
                });
            }
        });
        // getView runs on each redraw, so this fires whenever the last cell is drawn, not once per
        // page.
        if (i == mPlayListList.size() - 1) {
            if (onScrollableViewBottomReachedListener != null) {
                onScrollableViewBottomReachedListener.onBottomReached(i);
            }
        }
        return view;
    }

    /**
     * Only swaps the list; the grid shows it after its next redraw.
     */
    public void setDataSet(List<ParseObject> list) {
        this.mPlayListList = list;
    }

    public void setOnScrollableViewBottomReachedListener(OnScrollableViewBottomReachedListener onScrollableViewBottomReachedListener) {
        this.onScrollableViewBottomReachedListener = onScrollableViewBottomReachedListener;
    }
}
