/*
 * Builds a share link from a string resource and the post's object id, then offers three actions
 * on it. The post travels as a Parcelable argument set by newInstance. The two WeChat actions go
 * through shareToWechat, which builds a webpage message and sends it through the shared API
 * object. Copying places the link on the clipboard.
 */
package com.torlalix.voicemash.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.parse.ParseObject;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.GlobalVar;

/** Bottom sheet sharing one post's link to WeChat friends or timeline, or copying it. */
public class SharePostActionsDialog extends BottomSheetDialogFragment {
    private static final String ARG_POST = "post";

    public static SharePostActionsDialog newInstance(ParseObject post) {
        SharePostActionsDialog dialog = new SharePostActionsDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_POST, post);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws unless the dialog was built with newInstance.
        ParseObject post = requireArguments().getParcelable(ARG_POST);
        String link = getString(R.string.share_post_link_format, post.getObjectId());
        SharePostActionView view = new SharePostActionView(getContext());
        view.shareToWechatFriendsView.setOnClickListener(v -> shareToWechat(post, link, SendMessageToWX.Req.WXSceneSession));
        view.shareToWechatTimelineView.setOnClickListener(v -> shareToWechat(post, link, SendMessageToWX.Req.WXSceneTimeline));
        view.copyLinkView.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("link", link));
            // The toast confirms the copy, then the sheet closes.
            Toast.makeText(getContext(), "链接已复制", Toast.LENGTH_SHORT).show();
            dismiss();
        });
        return view;
    }

    private void shareToWechat(ParseObject post, String link, int scene) {
        IWXAPI api = GlobalVar.getInstance().getSharedWechatApi();
        // Without WeChat installed, a toast is shown and the sheet stays open.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(getContext(), "未安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = link;
        WXMediaMessage message = new WXMediaMessage(webpage);
        ParseObject clip = post.getParseObject("refMusicClip");
        // Uses the song name only when the clip's data was fetched and holds that key; otherwise
        // it falls back to the app name.
        message.title = clip != null && clip.isDataAvailable("clipOriginalSongName") ? clip.getString("clipOriginalSongName") : getString(R.string.app_name);
        // Null if the post has no "desc".
        message.description = post.getString("desc");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp makes each request's transaction tag distinct.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        api.sendReq(req);
        dismiss();
    }
}
