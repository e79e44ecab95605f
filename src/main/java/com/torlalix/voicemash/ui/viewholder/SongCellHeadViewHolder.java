/*
 * Fills a horizontal strip with one HotMusicClipPostView per song object. The strip is emptied on
 * every call, so rebinding a recycled header replaces its cards rather than appending to them.
 * Each card gets a fixed size that is converted from dp, with a gap on its right.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.view.HotMusicClipPostView;
import com.torlalix.voicemash.util.AndroidUtilities;
import com.parse.ParseObject;

import java.util.List;

public class SongCellHeadViewHolder<T extends View> extends BaseViewHolder {

    /**
     * Scroll container around the card strip; it is public so the owner can reach it.
     */
    public HorizontalScrollView horizontalScrollView;
    private LinearLayout hotMusicClipPostListWrapperView;

    /**
     * Card width and height in dp, converted to pixels through AndroidUtilities.dp when laid out.
     */
    private static final int fixWidth = 100;
    private static final int fixHeight = 136;

    public SongCellHeadViewHolder(View view) {
        super(view);
    }

    @SuppressLint("ClickableViewAccessibility")
    public SongCellHeadViewHolder(Context context, View view) {
        super(context, view);
        this.hotMusicClipPostListWrapperView = view.findViewById(R.id.hot_post_wrapper_view);

        this.horizontalScrollView = view.findViewById(R.id.hot_post_horizontal_scrollview);
    }

    public void setSongObjects(List<ParseObject> songObjects) {
        // Clears cards from an earlier bind before the new list is added.
        this.hotMusicClipPostListWrapperView.removeAllViews();
        for (int i = 0; i < songObjects.size(); i ++) {
            ParseObject songObject = songObjects.get(i);
            HotMusicClipPostView view = new HotMusicClipPostView(getContext(), songObject);

            this.hotMusicClipPostListWrapperView.addView(view);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(AndroidUtilities.dp(fixWidth), AndroidUtilities.dp(fixHeight));
            // The right margin goes to setMargins unconverted, so it is 16 pixels and not 16dp.
            params.setMargins(0,0,16,0);
            view.setLayoutParams(params);
        }
    }


}
