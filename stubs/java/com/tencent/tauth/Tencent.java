package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the QQ Open SDK's Tencent (the SDK is not served). Without the QQ app the real SDK
 * signs in in-process; here that sign-in completes at once, on the main thread, for the first QQ
 * account in stubs/accounts.json (read from the working directory), the account the stub server's
 * graph.qq.com and the Parse auth adapter know.
 */
public class Tencent {
    private static final String ACCOUNTS = "stubs/accounts.json";
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public void login(Activity activity, final IUiListener listener, Map<String, Object> params) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            String text = new String(Files.readAllBytes(Paths.get(ACCOUNTS)), StandardCharsets.UTF_8);
            JSONObject account = new JSONObject(text).getJSONArray("qq").getJSONObject(0);
            final JSONObject response = new JSONObject().put("ret", 0).put("msg", "")
                    .put("openid", account.getString("openid"))
                    .put("access_token", account.getString("access_token"))
                    .put("expires_in", account.get("expires_in"));
            main.post(() -> listener.onComplete(response));
        } catch (IOException | JSONException e) {
            main.post(() -> listener.onError(new UiError(-6, "no QQ account", String.valueOf(e))));
        }
    }

    /** No QQ app answers through activity results here: the stand-in's login completes in-process. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public QQToken getQQToken() {
        return token;
    }
}
