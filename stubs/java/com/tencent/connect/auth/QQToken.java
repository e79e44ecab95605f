/*
 * Keeps an app id, token and openid; the session is valid only while both are set and unexpired.
 */
package com.tencent.connect.auth;

/** Stand-in for the QQ Open SDK (not served): the app id and the signed-in openid and token. */
public class QQToken {
    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAtMillis;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    public void setAccessToken(String accessToken, String expiresInSeconds) {
        this.accessToken = accessToken;
        expiresAtMillis = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAtMillis;
    }
}
