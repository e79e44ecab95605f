/*
 * Builds a vertical row of share actions by inflating the view_post_share_actions layout into this
 * LinearLayout. Each of the three constructors calls init, which sets the title text and makes the
 * three action items clickable. Those three items are public fields, so the code that hosts this
 * view attaches their click listeners directly.
 */
package com.torlalix.voicemash.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.torlalix.voicemash.R;

public class SharePostActionView extends LinearLayout {
    /**
     * Public so the host sets click listeners; each is bound and made clickable in init, so it is
     * non-null after any constructor.
     */
    public LinearLayout shareToWechatFriendsView;
    public LinearLayout shareToWechatTimelineView;
    public LinearLayout copyLinkView;


    private TextView titleView;
    private SwitchCompat offlineSwitchView;
    private ViewGroup selectItemContainer;
    private TextView removeTextView;

    public SharePostActionView(Context context) {
        super(context);
        init();
    }

    public SharePostActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SharePostActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        // Passing this as the root attaches the inflated layout's views as children of this view.
        View view = inflate(getContext(), R.layout.view_post_share_actions, this);
        titleView = view.findViewById(R.id.post_share_action_title);
        titleView.setText("分享到");
        shareToWechatFriendsView = view.findViewById(R.id.share_to_wechat_friends);
        shareToWechatFriendsView.setClickable(true);
        shareToWechatTimelineView = view.findViewById(R.id.share_to_wechat_timeline);
        shareToWechatTimelineView.setClickable(true);
        copyLinkView = view.findViewById(R.id.copy_link);
        copyLinkView.setClickable(true);
        // Lays the inflated content out top to bottom, whatever orientation the XML attributes
        // gave.
        setOrientation(VERTICAL);

    }
}
