package com.torlalix.voicemash.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WXNetworkUtil {
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    /**
     * GETs url on a new thread and sends handler a Message with that what and the body under
     * "result" ("" when the request fails). The body is decoded with the charset the reply names,
     * else ISO-8859-1, HTTP's default (WeChat names none; LoginActivity re-reads nicknames as UTF-8).
     */
    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        String type = connection.getContentType();
                        Matcher m = CHARSET.matcher(type == null ? "" : type);
                        result = out.toString(m.find() ? m.group(1).replace("\"", "") : "ISO-8859-1");
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.e("WXNetworkUtil", "GET " + url, e);
                }
                Message msg = handler.obtainMessage(what);
                msg.getData().putString("result", result);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
