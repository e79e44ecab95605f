/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass each incoming intent to the shared
 * API, which calls onReq or onResp. A successful auth response starts a token request on a
 * background thread; its reply reaches handler on the main thread, is parsed and forwarded to
 * LoginActivity, and this activity then finishes. An intent the API cannot handle, any request and
 * any non-auth response just close the activity.
 */
package com.torlalix.voicemash.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.torlalix.voicemash.ui.login.LoginActivity;
import com.torlalix.voicemash.util.GlobalVar;
import com.torlalix.voicemash.util.WXNetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat delivers its replies here (the SDK's convention: <package>.wxapi.WXEntryActivity). An
 * auth reply's code is exchanged for tokens, which go back to LoginActivity as its extras
 * openId, accessToken, refreshToken and scope (all null when WeChat gave no code).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Message code for the token request; handleMessage does not check it.
     */
    private static final int GET_TOKEN = 1;

    /**
     * Bound to the main looper, so backToLogin runs on the UI thread though the reply comes from a
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Starts empty, so an empty reply from a failed request, which does not parse, still
            // returns to login with all extras null.
            JSONObject token = new JSONObject();
            try {
                token = new JSONObject(msg.getData().getString("result"));
            } catch (JSONException e) {
                Log.e("WXEntryActivity", "access_token reply", e);
            }
            backToLogin(token);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent the SDK cannot handle closes the activity at once.
        if (!GlobalVar.getInstance().getSharedWechatApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent being handled.
        setIntent(intent);
        if (!GlobalVar.getInstance().getSharedWechatApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only auth responses lead back to login; any other kind just closes.
        if (resp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            finish();
        } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // The code from the auth reply is exchanged for tokens with the app id and secret.
            String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    APP_ID, APP_SECRET, ((SendAuth.Resp) resp).code);
            WXNetworkUtil.sendWxAPI(handler, url, GET_TOKEN);
        } else {
            // A cancelled or denied auth gives an empty token, so every extra is null.
            backToLogin(new JSONObject());
        }
    }

    private void backToLogin(JSONObject token) {
        // CLEAR_TOP returns to an existing LoginActivity in the task, dropping activities above
        // it; a key missing from the reply gives a null extra.
        Intent intent = new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("openId", token.optString("openid", null))
                .putExtra("accessToken", token.optString("access_token", null))
                .putExtra("refreshToken", token.optString("refresh_token", null))
                .putExtra("scope", token.optString("scope", null));
        startActivity(intent);
        finish();
    }
}
