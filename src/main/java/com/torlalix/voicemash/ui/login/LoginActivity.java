package com.torlalix.voicemash.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.ParseRemoteFile;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.DispatchGroup;
import com.torlalix.voicemash.util.GlobalVar;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.WXNetworkUtil;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import d.b.c.h_2;
import d.o.a0;
import d.o.b0;
import d.o.d0;
import d.o.e0;
import d.o.y;

import e.g_2;

import f.b.a.f_2;
import f.g.a.c.m_2;
import f.g.b.e.j_2;
import f.g.c.c_2;
import f.g.c.d_2;
import f.g.c.e_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class  LoginActivity extends h_2 {
    private static final String TAG = LoginActivity.class.getSimpleName();
    public d_2 mTencent;

    public class AuthType {
        public static final String AuthTypeWechat = "wechat";
        public static final String AuthTypeQQ = "qq";

        private AuthType() {
        }
    }

    public class QQNetWorkUtil {
        public static final int GET_TOKEN = 10;
        public static final int GET_UserInfo = 11;

        private QQNetWorkUtil() {
        }
    }

    public IntentFilter intentFilter;
    public NetWorkChangeReceiver receiver;

    private LoginViewModel loginViewModel;
    private ProgressBar loadingProgressBar;
    private ConstraintLayout loadingWrapperLayout;
    private String wxopenId;
    private String wxaccessToken;
    private String wxrefreshToken;
    private String scope;
    private String publicIP;
    private MyHandler handler;
    private ImageButton qqButton;
    private ImageButton wechatButton;
    private Context context;
    private IWXAPI api;
    private  String qnUploadToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A signed-in user goes straight to MainActivity. This check comes before the receiver,
        // handler and views are set up, so none of them exist on this path.
        if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // Starts fetching the upload token early because the avatar upload after login needs it.
        // The fetch is asynchronous, and the field stays null until it succeeds.
        prepareQNUploadToken();
        setContentView(R.layout.activity_login);
        d_2 tencent;
        synchronized (d_2.class) {
            tencent = d_2.b("YOUR_QQ_APP_ID", getApplicationContext());
            f.g.b.d.a.f("openSDK_LOG.Tencent", "createInstance()  -- start, appId = " + "YOUR_QQ_APP_ID"
                    + ", authorities=" + "com.torlalix.voicemash.fileprovider");
            if (tencent == null) {
                f.g.b.d.a.f("openSDK_LOG.Tencent", "null == tencent set mAuthorities fail");
            }
        }
        mTencent = tencent;
        if (mTencent == null) {
            VMUtil.showAlert("初始化失败", "", context);
            finish();
            return;
        }
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        receiver = new NetWorkChangeReceiver();
        handler = new MyHandler(this);
        // Extras are present when the WeChat callback relaunches this activity with tokens. In
        // that case the token is checked through sns/auth and the reply arrives as message 2. A
        // plain launch has no extras and only registers with WeChat.
        if (getIntent() != null && getIntent().getExtras() != null) {
            wxopenId = getIntent().getStringExtra("openId");
            wxaccessToken = getIntent().getStringExtra("accessToken");
            wxrefreshToken = getIntent().getStringExtra("refreshToken");
            scope = getIntent().getStringExtra("scope");
            if (wxaccessToken != null && wxopenId != null) {
                String url = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", wxaccessToken, wxopenId);
                WXNetworkUtil.sendWxAPI(handler, url, 2);
            } else {
                Toast.makeText(this, "请先获取code", Toast.LENGTH_LONG).show();
            }
        } else {
            // api is assigned only here. The WeChat button handler reads it.
            regToWx();
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // 从 ViewModelStore 中取出或创建 LoginViewModel
        a0 factory = new LoginViewModelFactory();
        e0 viewModelStore = getViewModelStore();
        String canonicalName = LoginViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // Uses the same key format that ViewModelProvider uses by default, so an instance kept in
        // the store across configuration changes is found and reused instead of being created
        // twice.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        y viewModel = viewModelStore.a.get(key);
        // A stored instance of the right class is reused. A d0 factory is told about it before
        // use.
        if (LoginViewModel.class.isInstance(viewModel)) {
            if (factory instanceof d0) {
                ((d0) factory).a(viewModel);
            }
        } else {
            viewModel = factory instanceof b0 ? ((b0) factory).b(key, LoginViewModel.class) : factory.create(LoginViewModel.class);
            // A new instance replaces whatever was stored under the key, and the replaced one is
            // cleared so it does not keep its resources.
            y oldViewModel = viewModelStore.a.put(key, viewModel);
            if (oldViewModel != null) {
                oldViewModel.onCleared();
            }
        }
        loginViewModel = (LoginViewModel) viewModel;
        wechatButton = findViewById(R.id.wechat_logo_button);
        qqButton = findViewById(R.id.qq_logo_button);
        loadingWrapperLayout = findViewById(R.id.loading_wrapper_constraintlayout);
        loadingWrapperLayout.setVisibility(View.INVISIBLE);
        loadingProgressBar = findViewById(R.id.loading);
        loadingProgressBar.animate();
        loadingProgressBar.setVisibility(View.INVISIBLE);
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
                } else {
                    wechatButton.setEnabled(false);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loadingWrapperLayout.setVisibility(View.VISIBLE);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                    req.state = "none";
                    api.sendReq(req);
                }
            }
        });

        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mTencent.c()) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loadingWrapperLayout.setVisibility(View.VISIBLE);
                    qqButton.setEnabled(false);
                    HashMap<String, Object> params = new HashMap<>();
                    int orientation = getRequestedOrientation();
                    // The extra flag is added only when the requested orientation is
                    // SENSOR_LANDSCAPE.
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        params.put(f.g.a.d.b.b, true);
                    }
                    params.put(f.g.a.d.b.c, "all");
                    params.put(f.g.a.d.b.d, false);

                    // 按参数发起 QQ 授权登录
                    LoginActivity activity = (LoginActivity) context;
                    f.g.b.d.a.f("openSDK_LOG.Tencent", "login activity with params");
                    m_2 qqAuth = mTencent.a_4;
                    f.g.b.d.a.f("openSDK_LOG.QQAuth", "login--params");
                    String qrcodeKey = f.g.a.d.b.d;
                    boolean qrcode;
                    // An absent key or a non-Boolean value reads as false, the same default the
                    // code puts in params above.
                    if (!params.containsKey(qrcodeKey)) {
                        f.g.b.d.a.c("openSDK_LOG.Util", "getBoolean error, not comtain : " + qrcodeKey);
                        qrcode = false;
                    } else {
                        Object value = params.get(qrcodeKey);
                        qrcode = value instanceof Boolean ? (Boolean) value : false;
                    }
                    String scopeKey = f.g.a.d.b.c;
                    String loginScope;
                    // An absent key or a non-String value falls back to "all".
                    if (!params.containsKey(scopeKey)) {
                        f.g.b.d.a.c("openSDK_LOG.Util", "getString error, not comtain : " + scopeKey);
                        loginScope = "all";
                    } else {
                        Object value = params.get(scopeKey);
                        if (value instanceof String) {
                            loginScope = (String) value;
                        } else {
                            loginScope = "all";
                        }
                    }
                    // 安装包带渠道号时走 OEM 登录
                    try {
                        // A non-empty channel id read from the installed package path selects the
                        // OEM login, which is passed null instead of params. Any exception here
                        // falls through to the normal login below.
                        String apkPath = f.g.b.e.h_2.d(activity);
                        if (apkPath != null) {
                            String channelId = f.g.b.e.d_2.a(new File(apkPath));
                            if (!TextUtils.isEmpty(channelId)) {
                                f.g.b.d.a.h("openSDK_LOG.QQAuth", "-->login channelId: " + channelId);
                                f.g.b.d.a.f("openSDK_LOG.QQAuth", "loginWithOEM");
                                f.g.a.d.a.e = true;
                                String channel = channelId.equals("") ? "null" : channelId;
                                f.g.a.d.a.c = channel;
                                f.g.a.d.a.b_3 = channel;
                                f.g.a.d.a.d = "null";
                                qqAuth.a_4.c(activity, loginScope, loginListener, false, null, qrcode, null);
                                return;
                            }
                        }
                    } catch (Throwable e) {
                        f.g.b.d.a.d("openSDK_LOG.QQAuth", "-->login get channel id exception.", e);
                    }
                    f.g.b.d.a.b("openSDK_LOG.QQAuth", "-->login channelId is null ");
                    f.g.a.d.a.e = false;
                    qqAuth.a_4.c(activity, loginScope, loginListener, false, null, qrcode, params);
                } else {
                    mTencent.d();
                }

            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent and its extras, not the one
        // that first started the activity.
        setIntent(intent);
        wxopenId = intent.getStringExtra("openId");
        wxaccessToken = intent.getStringExtra("accessToken");
        wxrefreshToken = intent.getStringExtra("refreshToken");
        scope = intent.getStringExtra("scope");
        // A new handler is created. Replies to requests sent with the old handler still reach that
        // old instance.
        handler = new MyHandler(this);
        if (wxaccessToken != null && wxopenId != null) {
            String url = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", wxaccessToken, wxopenId);
            WXNetworkUtil.sendWxAPI(handler, url, 2);
        } else {
            Toast.makeText(this, "请先获取code", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering must stay paired with the register in onResume. Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
    }

    /**
     * IUiListener 的回调，响应授权操作的结果。
     *
     */
    public c_2 loginListener = new f.g.c.a() {
        @Override
        public void onComplete(Object values) {
            // The token is stored first because the user info request built in updateUserInfo
            // reads it.
            initOpenidAndToken((JSONObject) values);
            updateUserInfo();
        }

        @Override
        public void onError(e_2 uiError) {
            super.onError(uiError);
        }

        @Override
        public void onCancel() {
            // The view changes are posted through handler so they run on the handler's thread, not
            // on the thread that delivered the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    qqButton.setEnabled(true);
                    Toast.makeText(context, "已取消", Toast.LENGTH_SHORT).show();
                    loadingWrapperLayout.setVisibility(View.INVISIBLE);
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                }
            });
            super.onCancel();
        }

        @Override
        public void onWarning(int code) {
            super.onWarning(code);
        }
    };

    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            // Any missing key throws JSONException, which is caught below. In that case the token
            // and openid keep their previous values, and none of them is stored unless all three
            // are non-empty.
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.e(token, expires);
                mTencent.f(openId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 把 QQ 授权页返回的结果分发给对应的监听器。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // Only request codes 11101 and 10102 are dispatched to a listener here. All codes, these
        // included, still reach super at the end.
        if (requestCode == 11101 ||
                requestCode == 10102) {
            c_2 listener = loginListener;
            f.g.b.d.a.f("openSDK_LOG.Tencent", "onActivityResultData() reqcode = " + requestCode + ", resultcode = " + resultCode
                    + ", data = null ? " + (data == null) + ", listener = null ? " + (listener == null));
            f.g.a.d.c_2 listenerManager = f.g.a.d.c_2.a();
            f.g.b.d.a.f("openSDK_LOG.UIListenerManager", "onActivityResult req=" + requestCode + " res=" + resultCode);
            String action = f.g.b.e.h_2.c(requestCode);
            c_2 savedListener;
            if (action == null) {
                f.g.b.d.a.c("openSDK_LOG.UIListenerManager", "getListner action is null! rquestCode=" + requestCode);
                savedListener = null;
            } else {
                savedListener = listenerManager.b(action);
            }
            // A listener saved by the listener manager for this request's action takes priority
            // over loginListener. With neither of them available, the result goes only to super.
            if (savedListener == null) {
                if (listener == null) {
                    f.g.b.d.a.c("openSDK_LOG.UIListenerManager", "onActivityResult can't find the listener");
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                if (requestCode == 11101) {
                    f.g.b.d.a.c("openSDK_LOG.UIListenerManager",
                            "\u767b\u5f55\u7684\u63a5\u53e3\u56de\u8c03\u4e0d\u80fd\u91cd\u65b0\u6784\u5efa\uff0c\u6682\u65f6\u65e0\u6cd5\u63d0\u4f9b\uff0c\u5148\u8bb0\u5f55\u4e0b\u6765\u8fd9\u79cd\u60c5\u51b5\u662f\u5426\u5b58\u5728");
                } else if (requestCode == 11105) {
                    f.g.b.d.a.c("openSDK_LOG.UIListenerManager",
                            "Social Api \u7684\u63a5\u53e3\u56de\u8c03\u9700\u8981\u4f7f\u7528param\u6765\u91cd\u65b0\u6784\u5efa\uff0c\u6682\u65f6\u65e0\u6cd5\u63d0\u4f9b\uff0c\u5148\u8bb0\u5f55\u4e0b\u6765\u8fd9\u79cd\u60c5\u51b5\u662f\u5426\u5b58\u5728");
                } else if (requestCode == 11106) {
                    f.g.b.d.a.c("openSDK_LOG.UIListenerManager",
                            "Social Api \u7684H5\u63a5\u53e3\u56de\u8c03\u9700\u8981\u4f7f\u7528param\u6765\u91cd\u65b0\u6784\u5efa\uff0c\u6682\u65f6\u65e0\u6cd5\u63d0\u4f9b\uff0c\u5148\u8bb0\u5f55\u4e0b\u6765\u8fd9\u79cd\u60c5\u51b5\u662f\u5426\u5b58\u5728");
                }
            } else {
                listener = savedListener;
            }
            // -1 is Activity.RESULT_OK. Every other result code is reported to the listener as a
            // cancel.
            if (resultCode == -1) {
                if (data == null) {
                    f.a.a.a.a.k(-6, "onActivityResult intent data is null.", "onActivityResult intent data is null.",
                            listener);
                } else {
                    String keyAction = data.getStringExtra("key_action");
                    if ("action_login".equals(keyAction)) {
                        int errorCode = data.getIntExtra("key_error_code", 0);
                        if (errorCode == 0) {
                            String response = data.getStringExtra("key_response");
                            // A login result without a response is still a completion and gets an
                            // empty JSONObject. initOpenidAndToken then finds no keys and leaves
                            // the token unset.
                            if (response != null) {
                                try {
                                    listener.onComplete(j_2.k(response));
                                } catch (JSONException e) {
                                    f.a.a.a.a.k(-4,
                                            "\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u683c\u5f0f\u6709\u8bef!",
                                            response, listener);
                                    f.g.b.d.a.d("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, json error",
                                            e);
                                }
                            } else {
                                f.g.b.d.a.b("openSDK_LOG.UIListenerManager", "OpenUi, onActivityResult, onComplete");
                                listener.onComplete(new JSONObject());
                            }
                        } else {
                            f.g.b.d.a.c("openSDK_LOG.UIListenerManager",
                                    "OpenUi, onActivityResult, onError = " + errorCode);
                            f.a.a.a.a.k(errorCode, data.getStringExtra("key_error_msg"),
                                    data.getStringExtra("key_error_detail"), listener);
                        }
                    } else if (!"action_share".equals(keyAction) && !"action_request_avatar".equals(keyAction)
                            && !"action_request_dynamic_avatar".equals(keyAction)
                            && !"action_request_set_emotion".equals(keyAction)) {
                        int errorCode = data.getIntExtra("key_error_code", 0);
                        if (errorCode == 0) {
                            String response = data.getStringExtra("key_response");
                            if (response != null) {
                                try {
                                    listener.onComplete(j_2.k(response));
                                } catch (JSONException e) {
                                    f.a.a.a.a.k(-4,
                                            "\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\u683c\u5f0f\u6709\u8bef!",
                                            response, listener);
                                }
                            } else {
                                listener.onComplete(new JSONObject());
                            }
                        } else {
                            f.a.a.a.a.k(errorCode, data.getStringExtra("key_error_msg"),
                                    data.getStringExtra("key_error_detail"), listener);
                        }
                    } else {
                        String result = data.getStringExtra("result");
                        String response = data.getStringExtra("response");
                        if ("cancel".equals(result)) {
                            listener.onCancel();
                        } else if ("error".equals(result)) {
                            listener.onError(new e_2(-6, "unknown error", response + ""));
                        } else if ("complete".equals(result)) {
                            try {
                                // When no response is given, this falls back to a minimal {"ret":
                                // 0} object so that onComplete always receives JSON.
                                listener.onComplete(new JSONObject(response == null ? "{\"ret\": 0}" : response));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listener.onError(new e_2(-4, "json error", response + ""));
                            }
                        }
                    }
                }
            } else {
                listener.onCancel();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateUI() {
    }

    public boolean checkForInternet() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        // A connection that is only connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Tries each charset in order and returns the first one in which encoding and decoding give
     * back the same string.
     */
    static private String getcode(String s) {
        String[] casearr = {"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
        for (String caseStr : casearr) {
            try {
                if (s.equals(new String(s.getBytes(caseStr), caseStr))) {
                    return caseStr;
                }
            } catch (Exception e) {
            }
        }
        return "";
    }

    private void loginWithWechat(JSONObject authData) {
        try {
            Map<String, Object> functionParams = new HashMap();
            Map<String, Object> authDatas = new HashMap();
            Map<String, Object> weiXinParams = new HashMap();
            Map<String, Object> expiresAt = new HashMap();
            weiXinParams.put("openid", authData.getString("openid"));
            weiXinParams.put("unionid", authData.getString("unionid"));
            weiXinParams.put("expires_at", expiresAt);
            weiXinParams.put("access_token", wxaccessToken);
            // The auth data for the cloud function is nested as authdata -> weixin -> {openid,
            // unionid, expires_at, access_token}.
            authDatas.put("weixin", weiXinParams);
            functionParams.put("authdata", authDatas);
            final  e.f_2<Object> preLoginTask = f.d.a.d.a.callFunctionInBackground("preLoginWithWeixin", functionParams);


            final e.f_2<ParseUser> loginTask = preLoginTask.g(new e.e_2<Object, e.f_2<ParseUser>>() {
                @Override
                public e.f_2<ParseUser> then(e.f_2<Object> task) throws Exception {
                    // The preLoginWithWeixin cloud function must return Boolean true. Any other
                    // answer throws, and the Parse login is never attempted.
                    if ((Boolean)task.k()) {
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("id", wxopenId);
                        parameters.put("access_token", wxaccessToken);
                        parameters.put("expires_at", "{}");
                        // Log in as the user asynchronously
                        return ParseUser.logInWithInBackground(AuthType.AuthTypeWechat, parameters);
                    }else {
                        throw new Exception("error");
                    }
                }
            }, e.f_2.i, null);
            loginTask.g(new g_2(loginTask, new e.e_2<ParseUser, Void>() {
                @Override
                public Void then(e.f_2<ParseUser> task) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            loadingWrapperLayout.setVisibility(View.INVISIBLE);
                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            wechatButton.setEnabled(true);
                            // configure stuff on the UI

                            VMUtil.AccountHelper.changeAccountToUser(ParseUser.getCurrentUser());
                            appendUserInfoIfNeeded(ParseUser.getCurrentUser(), authData, AuthType.AuthTypeWechat);
                            //为账号变更登录记录ACL
                            logLogin();

                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                            // Links this installation to the signed-in user's objectId so the
                            // server can find the device by user.
                            installation.put("uid", ParseUser.getCurrentUser().getObjectId());
                            installation.saveInBackground();
                            startActivity(new Intent(context, MainActivity.class));
                            finish();
                        }
                    });
                    return null;
                }
            }), e.f_2.i, null);
        } catch (Exception e) {
            Log.e("LoginActivity", "");
        }
    }

    private void prepareQNUploadToken() {
        Map<String, Object> params = new HashMap<>();
        f.d.a.d.a.callFunctionInBackground("qnupToken", params, new FunctionCallback<String>() {
            @Override
            public void done(String token, ParseException e) {
                if (e == null) {
                    //success set upload token
                    qnUploadToken = token;
                }
            }
        });
    }

    private void loginWithQQ(JSONObject authData) {
        try {

            Map<String, String> parameters = new HashMap<>();

            //获取OpenId并填入参数Map
            String openId = mTencent.a_4.b.c;
            // The openid and access token come from the token stored by initOpenidAndToken during
            // QQ authorisation.
            f.g.b.d.a.f("openSDK_LOG.Tencent", "getOpenId() openid= " +  openId);
            parameters.put("id", openId);
            //获取AccessToken并填入参数Map
            String access_token = mTencent.a_4.b.b;
            f.g.b.d.a.f("openSDK_LOG.Tencent", "getAccessToken()");
            parameters.put("access_token", access_token);
            parameters.put("expires_at", "");
            // Log in as the user asynchronously
            ParseUser.logInWithInBackground(AuthType.AuthTypeQQ, parameters).d(new e.e_2<ParseUser, Void>() {
                @Override
                public Void then(e.f_2<ParseUser> task) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            loadingWrapperLayout.setVisibility(View.INVISIBLE);
                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            finish();
                            qqButton.setEnabled(true);
                            // configure stuff on the UI
                            VMUtil.AccountHelper.changeAccountToUser(ParseUser.getCurrentUser());
                            //补足用户信息
                            appendUserInfoIfNeeded(ParseUser.getCurrentUser(), authData, AuthType.AuthTypeQQ);
                            //为账号变更登录记录ACL
                            logLogin();

                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                            installation.put("uid", ParseUser.getCurrentUser().getObjectId());
                            installation.saveInBackground();
                            startActivity(new Intent(context, MainActivity.class));
                        }
                    });
                    return null;
                }
            }, e.f_2.i, null);
        } catch (Exception e) {
            Log.e("LoginActivity", "");
        }
    }

    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds to type. For example, "img" at 1234 ms gives
        // "img1234", and a null type gives just "1234".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void regToWx() {
        String appId = "YOUR_WECHAT_APP_ID";
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        // The registered API object is also stored in GlobalVar so other components can use the
        // same instance.
        GlobalVar.getInstance().setSharedWechatApi(api);
    }

    private void showLoginFailed(@StringRes Integer errorString) {
        Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
    }

    private void updateUiWithUser(LoggedInUserView model) {
        String welcome = getString(R.string.welcome) + model.getDisplayName();
        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the profile only when the user has no head picture yet (missing file or empty URL).
     * Otherwise nothing here runs, so nickname, sex, openIds and rawAuth are not touched for users
     * who already have one.
     */
    private void appendUserInfoIfNeeded(final ParseUser user, final JSONObject authData, final String authType) {
        if (user != null) {
            final DispatchGroup dispatchGroupForUpload = new DispatchGroup();
            ParseFile imageParseFile = user.getParseFile("userHeadPic");
            if (imageParseFile == null || imageParseFile.getUrl().isEmpty()) {
                //No HeadPic
                try {
                    /*
                     * QQ nickname: nickname
                     * QQ sex: "gender":"男"
                     * QQ avator: figureurl_qq_2
                     * QQ signature: msg, bio
                     */
                    dispatchGroupForUpload.enter();
                    String url = "";
                    if (authType.equals(AuthType.AuthTypeQQ)) {
                        url = authData.getString("figureurl_qq_2");
                    } else if (authType.equals(AuthType.AuthTypeWechat)) {
                        url = authData.getString("headimgurl");
                    }
                    // A random UUID key with a .jpg suffix keeps each upload from overwriting
                    // another user's picture. The same key is used to build the file's URL
                    // afterwards.
                    final String imageKey = UUID.randomUUID().toString() + ".jpg";
                    // Connect timeout is 10 and response timeout is 60. Both are passed in the
                    // units the upload library's Configuration.Builder expects.
                    Configuration configuration = new Configuration.Builder()
                            .connectTimeout(10) // 链接超时
                            .responseTimeout(60) // 服务器响应超时
                            .build();
                    final UploadManager uploadManager =  new UploadManager(configuration, 1);
                    final UploadOptions options = new UploadOptions(new HashMap<String, String>(), "image/jpeg",
                            true, new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                        }
                    }, null);
                    f_2<Bitmap> requestBuilder = f.b.a.b.e(context)
                            .a();
                    requestBuilder.F(url);
                    requestBuilder.E(new f.b.a.o.f_2<Bitmap>() {

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, f.b.a.o.j.h_2<Bitmap> target, f.b.a.k.a dataSource, boolean isFirstResource) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            // qnUploadToken is whatever prepareQNUploadToken has stored by now. If
                            // that cloud call has not returned yet, or failed, it is still null at
                            // this point.
                            uploadManager.put(baos.toByteArray(), imageKey, qnUploadToken, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                    ParseRemoteFile parseFileByObject =  ParseRemoteFile.ParseRemoteFileFrom(
                                            "http://qnfile.media-host.example/" + imageKey, "image/jpeg", imageKey);
                                    // userHeadPic is put before leave(), so the save in the notify
                                    // block sends it together with the other fields. The
                                    // completion leaves the group whatever the upload result in
                                    // info is.
                                    user.put("userHeadPic", parseFileByObject);
                                    dispatchGroupForUpload.leave();
                                }
                            }, options);
                            // Returning false leaves the resource for the target as well; the
                            // upload is started as a side effect of the load.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, f.b.a.o.j.h_2<Bitmap> target, boolean isFirstResource) {
                            dispatchGroupForUpload.leave();
                            return false;
                        }
                    });
                    requestBuilder.H();
                    // This runs once the group is balanced, after the picture step has finished
                    // either way. Only then is the user saved, in a single saveInBackground.
                    dispatchGroupForUpload.notify(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (user.getString("nickname") == null || user.getString("nickname").isEmpty()) {
                                    if (authType.equals(AuthType.AuthTypeWechat)) {
                                        // getcode returns the first charset in its list that
                                        // round-trips the nickname unchanged. For example, "abc"
                                        // gives "GB2312". The bytes in that charset are then read
                                        // again as UTF-8.
                                        String realString = getcode(authData.getString("nickname"));
                                        String fixNickname = new String(authData.getString("nickname").getBytes(realString), "utf-8");
                                        authData.put("nickname", fixNickname);
                                        user.put("nickname", fixNickname);
                                    } else {
                                        user.put("nickname", authData.getString("nickname"));
                                    }
                                }
                                if (authType.equals(AuthType.AuthTypeWechat)) {
                                    int sex = authData.getInt("sex");
                                    // Maps a WeChat sex of 2 to 0 and keeps any other value. For
                                    // example, 2 becomes 0, 1 stays 1 and 0 stays 0.
                                    sex = sex == 2 ? 0 : sex;
                                    user.put("sex", sex);
                                    //openid
                                    JSONObject jsonObject = user.getJSONObject("openIds");
                                    jsonObject = jsonObject == null ? new JSONObject() : jsonObject;
                                    JSONObject openId = new JSONObject();
                                    openId.put("openid", authData.getString("openid"));
                                    openId.put("lastlogin", new Date());
                                    // The "an_app" entry is replaced on every login with the
                                    // current openid and a fresh lastlogin. Other keys in openIds
                                    // are kept.
                                    jsonObject.put("an_app", openId);
                                    jsonObject.put("unionid", authData.getString("unionid"));
                                    user.put("openIds", jsonObject);
                                } else if (authType.equals(AuthType.AuthTypeQQ)) {
                                    // Only the exact string "男" gives 1. Any other gender value
                                    // gives 0.
                                    int sex = authData.getString("gender").equals("男") ? 1 : 0; //默认女(0)
                                    user.put("sex", sex);
                                    String signature = authData.getString("msg");
                                    if (signature != null && signature.length() > 0) {
                                        user.put("bio", signature);
                                    }
                                }

                                ParseObject userInfo = user.getParseObject("userInfo");
                                if (userInfo == null) {
                                    userInfo = ParseObject.create("VM_UserInfo");
                                }
                                JSONObject rawAuth = new JSONObject();
                                // rawAuth is rebuilt with only the current auth type. An entry
                                // stored earlier under the other type is dropped when it is
                                // overwritten.
                                rawAuth.put(authType, authData);
                                userInfo.put("rawAuth", rawAuth);
                                user.put("userInfo", userInfo);
                                f.d.a.d.a.callbackOnMainThreadAsync(user.saveInBackground(), new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            VMUtil.logInfo("appendUserInfo save error: " + e.getMessage(), VMUtil.getLogLabel(), 3);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                VMUtil.logInfo(e.getMessage(), VMUtil.getLogLabel(), 3);
                            }
                        }
                    });
                } catch (Exception e) {
                    VMUtil.logInfo(e.getMessage(), VMUtil.getLogLabel(), 3);
                }
            }
        }
    }

    //记录登录事件
    private void logLogin() {
        ParseObject loginObject = ParseObject.create("VM_Login");

        // Before the first connectivity broadcast has set publicIP, the record is saved without an
        // "ip" field.
        if (publicIP != null) {
            loginObject.put("ip", publicIP);
        }
        // Nobody except the signed-in user can read or write this login record.
        ParseACL acl = new ParseACL();
        acl.setWriteAccess("*", false);
        acl.setReadAccess("*", false);
        acl.setReadAccess(ParseUser.getCurrentUser(), true);
        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
        loginObject.put("ACL", acl);
        loginObject.put("user", ParseUser.getCurrentUser());
        loginObject.put("androidDeviceInfo", VMUtil.getDetailDeviceInfo());
        loginObject.put("platform", "android");
        loginObject.put("action", "login");

        f.d.a.d.a.callbackOnMainThreadAsync(loginObject.saveInBackground(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Log.e(TAG, "done: e", e);
            }
        });
    }

    public class NetWorkChangeReceiver extends BroadcastReceiver {

        private NetWorkChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean canConnectNetWork = checkForInternet();
            // The public IP is fetched on a new thread so the main thread is not blocked. The
            // field is written from that thread and read later in logLogin.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && canConnectNetWork) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        publicIP = VMUtil.getPublicIPBlockMethod();
                    }
                }).start();
            }
        }
    }

    private void updateUserInfo() {
        if (mTencent != null && mTencent.c()) {
            f.g.c.a listener = new f.g.c.a() {
                @Override
                public void onComplete(Object response) {
                    Message msg = new Message();
                    msg.obj = response;
                    msg.what = QQNetWorkUtil.GET_UserInfo;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(e_2 e) {

                }

                @Override
                public void onCancel() {

                }
            };
            // 请求 QQ 用户的基本资料
            f.g.b.d.a.f("openSDK_LOG.Tencent", "getQQToken()");
            f.g.a.c.f_2 qqToken = mTencent.a_4.b;
            f.g.a.d.a userInfo = new f.g.a.a(qqToken);
            Bundle params = userInfo.b();
            f.g.a.d.a.a_2 requestListener = userInfo.new a_2(listener);
            // The reply reaches the listener above, which forwards it to handler as GET_UserInfo.
            // onError and onCancel send no message, so loginWithQQ is not reached in those cases.
            f.d.a.d.a.Z(userInfo.a_4, f.d.a.d.a.b(), "user/get_simple_userinfo", params, "GET", requestListener);
        } else {
            Log.d("session", "qq session invalid");
        }
    }

    /**
     * Holds the activity through a WeakReference, but handleMessage works on the enclosing
     * instance's fields directly.
     */
    public  class MyHandler extends  Handler {
        private final WeakReference<LoginActivity> loginActivityWR;

        public MyHandler(LoginActivity loginActivity) {
            loginActivityWR = new WeakReference<LoginActivity>(loginActivity);
        }

        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;
            Bundle bundle = msg.getData();
            // Message 3 carries the refresh_token reply. The new tokens replace the old fields
            // before user info is requested as message 4.
            if (what == 3) {
                try {
                    final JSONObject jb = new JSONObject(bundle.getString("result"));
                    wxopenId = jb.getString("openid");
                    wxaccessToken = jb.getString("access_token");
                    wxrefreshToken = jb.getString("refresh_token");
                    scope = jb.getString("scope");
                    String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", wxaccessToken, wxopenId);
                    WXNetworkUtil.sendWxAPI(handler, url, 4);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (what == 2) {

                try {
                    final JSONObject jb = new JSONObject(bundle.getString("result"));
                    // errcode 0 from sns/auth means the current access token is accepted, so user
                    // info is requested directly. Any other code refreshes the token first, which
                    // arrives as message 3.
                    if (jb.getInt("errcode") == 0) {

                        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", wxaccessToken, wxopenId);
                        WXNetworkUtil.sendWxAPI(handler, url, 4);
                    } else {
                        String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", "YOUR_WECHAT_APP_ID", wxrefreshToken);
                        WXNetworkUtil.sendWxAPI(handler, url, 3);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (what == 4) {
                try {
                    final JSONObject jb = new JSONObject(bundle.getString("result"));
                    // Posting defers the login to a later turn of the same looper instead of
                    // running it inside handleMessage.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loginWithWechat(jb);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else if (what == QQNetWorkUtil.GET_UserInfo) {
            final JSONObject jb = (JSONObject) msg.obj;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loginWithQQ(jb);
                }
            });
        }
        }
    }
}
