package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the QQ Open SDK's UserInfo (the SDK is not served): GETs the signed-in user's
 * graph.qq.com/user/get_simple_userinfo (answered by the stub server) off the main thread and
 * gives the reply to the listener on the main thread: onComplete when ret is 0, else onError.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String url = "https://graph.qq.com/user/get_simple_userinfo?access_token=" + enc(token.getAccessToken())
                        + "&oauth_consumer_key=" + enc(token.getAppId()) + "&openid=" + enc(token.getOpenId());
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                String body;
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    connection.disconnect();
                }
                JSONObject json = new JSONObject(body);
                int ret = json.optInt("ret", -1);
                main.post(() -> {
                    if (ret == 0) {
                        listener.onComplete(json);
                    } else {
                        listener.onError(new UiError(ret, json.optString("msg"), body));
                    }
                });
            } catch (Exception e) {
                main.post(() -> listener.onError(new UiError(-2, "get_simple_userinfo failed", String.valueOf(e))));
            }
        }).start();
    }

    private static String enc(String s) throws java.io.UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
