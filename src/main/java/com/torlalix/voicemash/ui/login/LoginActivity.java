/*
 * Drives the sign-in screen, where a user logs in through WeChat or QQ, and the matching Parse
 * user is opened once the provider has granted access. The WeChat path checks or refreshes the
 * tokens and fetches the profile through WXNetworkUtil, whose replies come back to MyHandler as
 * message codes 2, 3 and 4 and end in loginWithWechat. The QQ path runs through the Tencent SDK:
 * loginListener stores the session, updateUserInfo fetches the profile, and MyHandler passes it to
 * loginWithQQ. After a successful login, appendUserInfoIfNeeded uploads an avatar to Qiniu and
 * fills in profile fields, and logLogin records the event with the public IP that the network
 * receiver fetched in the background.
 */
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.ParseRemoteFile;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.util.DispatchGroup;
import com.torlalix.voicemash.util.GlobalVar;
import com.torlalix.voicemash.util.VMUtil;
import com.torlalix.voicemash.util.WXNetworkUtil;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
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
import com.tencent.connect.UserInfo;
import com.tencent.connect.common.Constants;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import bolts.Continuation;
import bolts.Task;

import com.tencent.tauth.DefaultUiListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token and scope fields are written by onCreate, onNewIntent and MyHandler, and are read
 * later by loginWithWechat, so a refresh through message code 3 replaces the values that the login
 * then uses.
 */
public class  LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    public Tencent mTencent;

    /**
     * The two values are the auth type names passed to ParseUser.logInWithInBackground, and they
     * are also the key under which the raw provider data is stored in rawAuth.
     */
    public class AuthType {
        public static final String AuthTypeWechat = "wechat";
        public static final String AuthTypeQQ = "qq";

        private AuthType() {
        }
    }

    /**
     * GET_UserInfo is the message code that updateUserInfo sends and that MyHandler.handleMessage
     * sends on to loginWithQQ.
     */
    public class QQNetWorkUtil {
        public static final int GET_TOKEN = 10;
        public static final int GET_UserInfo = 11;

        private QQNetWorkUtil() {
        }
    }

    /**
     * The receiver is registered in onResume and unregistered in onPause, so it listens only while
     * the screen is in the foreground.
     */
    public IntentFilter intentFilter;
    public NetWorkChangeReceiver receiver;

    private LoginViewModel loginViewModel;
    private ProgressBar loadingProgressBar;
    private ConstraintLayout loadingWrapperLayout;
    private String wxopenId;
    private String wxaccessToken;
    private String wxrefreshToken;
    private String scope;
    /**
     * Set from a background thread by NetWorkChangeReceiver, and read by logLogin. It stays null
     * until the first lookup after a connectivity change finishes.
     */
    private String publicIP;
    /**
     * Replaced in onNewIntent as well. Because it is built on the main thread, every Runnable
     * posted to it runs on the UI thread, which is why the background task continuations post
     * their view changes through it.
     */
    private MyHandler handler;
    private ImageButton qqButton;
    private ImageButton wechatButton;
    private Context context;
    private IWXAPI api;
    /**
     * Filled asynchronously by prepareQNUploadToken, and used as the upload token for the avatar
     * upload in appendUserInfoIfNeeded.
     */
    private  String qnUploadToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // A user who already has a Parse session skips the login screen entirely and goes to
        // MainActivity. The early return means none of the SDK setup below runs in that case.
        if (ParseUser.getCurrentUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The token request starts before any login does. The field is set only when the cloud
        // function succeeds, and it stays null otherwise.
        prepareQNUploadToken();
        setContentView(R.layout.activity_login);
        // If the Tencent SDK cannot create an instance, an alert is shown and the activity closes,
        // because the QQ button depends on mTencent.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext(), "com.torlalix.voicemash.fileprovider");
        if (mTencent == null) {
            VMUtil.showAlert("初始化失败", "", context);
            finish();
            return;
        }
        // Only the connectivity-change action is matched. The same action string is checked again
        // in NetWorkChangeReceiver.onReceive.
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        receiver = new NetWorkChangeReceiver();
        handler = new MyHandler(this);
        // When the activity is started with token extras, the WeChat flow resumes by checking
        // whether the access token is still valid (reply code 2). Without extras, the WeChat API
        // is registered so that the button can start a new authorization.
        if (getIntent() != null && getIntent().getExtras() != null) {
            wxopenId = getIntent().getStringExtra("openId");
            wxaccessToken = getIntent().getStringExtra("accessToken");
            wxrefreshToken = getIntent().getStringExtra("refreshToken");
            scope = getIntent().getStringExtra("scope");
            // Both the access token and the openId are needed to build the check URL. If either is
            // missing, the user only sees a toast, and no request is made.
            if (wxaccessToken != null && wxopenId != null) {
                String url = String.format("https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s", wxaccessToken, wxopenId);
                WXNetworkUtil.sendWxAPI(handler, url, 2);
            } else {
                Toast.makeText(this, "请先获取code", Toast.LENGTH_LONG).show();
            }
        } else {
            regToWx();
        }
        // Lets the layout draw behind the system bars and keep stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // 从 ViewModelStore 中取出或创建 LoginViewModel
        loginViewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);
        wechatButton = findViewById(R.id.wechat_logo_button);
        qqButton = findViewById(R.id.qq_logo_button);
        loadingWrapperLayout = findViewById(R.id.loading_wrapper_constraintlayout);
        // The loading overlay and spinner start hidden. Each login path shows them on click and
        // hides them again when it finishes or is cancelled.
        loadingWrapperLayout.setVisibility(View.INVISIBLE);
        loadingProgressBar = findViewById(R.id.loading);
        loadingProgressBar.animate();
        loadingProgressBar.setVisibility(View.INVISIBLE);
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The authorization request is sent only when the WeChat app is installed. The
                // button stays disabled until loginWithWechat succeeds.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
                } else {
                    wechatButton.setEnabled(false);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loadingWrapperLayout.setVisibility(View.VISIBLE);
                    SendAuth.Req req = new SendAuth.Req();
                    // Four WeChat scopes are requested in one comma-separated string. The state
                    // value is a fixed "none".
                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                    req.state = "none";
                    api.sendReq(req);
                }
            }
        });

        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no valid QQ session, a login starts with the overlay shown and the button
                // disabled. With a valid session, a click only logs out, and the overlay is not
                // shown.
                if (!mTencent.isSessionValid()) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loadingWrapperLayout.setVisibility(View.VISIBLE);
                    qqButton.setEnabled(false);
                    HashMap<String, Object> params = new HashMap<>();
                    // If the screen was locked to sensor landscape, the SDK is asked to restore
                    // landscape after its page closes. The scope is "all", and QR-code login is
                    // turned off.
                    int orientation = getRequestedOrientation();
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        params.put(Constants.KEY_RESTORE_LANDSCAPE, true);
                    }
                    params.put(Constants.KEY_SCOPE, "all");
                    params.put(Constants.KEY_QRCODE, false);

                    // 按参数发起 QQ 授权登录
                    mTencent.login(LoginActivity.this, loginListener, params);
                } else {
                    mTencent.logout(LoginActivity.this);
                }

            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras. The fields are overwritten,
        // even with null, before the same validity check as in onCreate runs.
        setIntent(intent);
        wxopenId = intent.getStringExtra("openId");
        wxaccessToken = intent.getStringExtra("accessToken");
        wxrefreshToken = intent.getStringExtra("refreshToken");
        scope = intent.getStringExtra("scope");
        // A fresh handler is created for each new intent, so the replies to this request go to a
        // handler bound to the current activity.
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
        // This pairs with the registration in onResume. Unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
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
    public IUiListener loginListener = new DefaultUiListener() {
        @Override
        public void onComplete(Object values) {
            // The session must be stored first, because updateUserInfo only proceeds when
            // mTencent.isSessionValid() is true. The SDK result is assumed to be a JSONObject.
            initOpenidAndToken((JSONObject) values);
            updateUserInfo();
        }

        @Override
        public void onError(UiError uiError) {
            super.onError(uiError);
        }

        @Override
        public void onCancel() {
            // Cancelling restores the button and hides the overlay on the UI thread. The error
            // path has no such reset.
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

    /**
     * All three fields must be present and non-empty before the token and openId are set on
     * mTencent. A missing key throws JSONException, which is swallowed, and the session is left as
     * it was.
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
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
        // Only these two request codes are forwarded to the Tencent SDK, which parses the returned
        // data and calls loginListener.
        if (requestCode == 11101 ||
                requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateUI() {
    }

    /**
     * Returns false when there is no active network. A network that is still connecting counts as
     * available.
     */
    public boolean checkForInternet() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Tries each charset in order and returns the first one whose encode-then-decode round trip
     * gives back the same string. For pure ASCII input such as "abc", the first entry, GB2312,
     * already round-trips, so "GB2312" is returned. Charsets that throw are skipped, and an empty
     * string is returned when none matches.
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

    /**
     * Two steps are chained. The cloud function preLoginWithWeixin gets the WeChat openid, unionid
     * and access token, and only when it returns true is the Parse login performed with the
     * "wechat" auth type. authData is the userinfo JSON from MyHandler code 4.
     */
    private void loginWithWechat(JSONObject authData) {
        try {
            Map<String, Object> functionParams = new HashMap();
            Map<String, Object> authDatas = new HashMap();
            Map<String, Object> weiXinParams = new HashMap();
            Map<String, Object> expiresAt = new HashMap();
            // getString throws JSONException when openid or unionid is missing from the userinfo
            // reply. The outer catch then logs an empty message, and no login starts.
            weiXinParams.put("openid", authData.getString("openid"));
            weiXinParams.put("unionid", authData.getString("unionid"));
            weiXinParams.put("expires_at", expiresAt);
            weiXinParams.put("access_token", wxaccessToken);
            authDatas.put("weixin", weiXinParams);
            functionParams.put("authdata", authDatas);
            // expires_at is sent to the cloud function as an empty map, while the login parameters
            // below send the string "{}".
            final  Task<Object> preLoginTask = ParseCloud.callFunctionInBackground("preLoginWithWeixin", functionParams);


            final Task<ParseUser> loginTask = preLoginTask.continueWithTask(new Continuation<Object, Task<ParseUser>>() {
                @Override
                public Task<ParseUser> then(Task<Object> task) throws Exception {
                    // The cloud result is cast to Boolean, so anything else makes the cast throw,
                    // and the continuation faults the same way a false result does.
                    if ((Boolean)task.getResult()) {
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
            }, Task.BACKGROUND_EXECUTOR, null);
            // onSuccess runs only when both the pre-login and the login succeeded. On a fault,
            // nothing here runs, and the overlay and the disabled button stay as they were.
            loginTask.onSuccess(new Continuation<ParseUser, Void>() {
                @Override
                public Void then(Task<ParseUser> task) {
                    // The UI work is posted to the main-thread handler because this continuation
                    // runs on the background executor.
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            loadingWrapperLayout.setVisibility(View.INVISIBLE);
                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            wechatButton.setEnabled(true);
                            // configure stuff on the UI

                            VMUtil.AccountHelper.changeAccountToUser(ParseUser.getCurrentUser());
                            // The profile is filled in only after the account switch. logLogin
                            // relies on ParseUser.getCurrentUser() already being the new user.
                            appendUserInfoIfNeeded(ParseUser.getCurrentUser(), authData, AuthType.AuthTypeWechat);
                            //为账号变更登录记录ACL
                            logLogin();

                            ParseInstallation installation = ParseInstallation.getCurrentInstallation();

                            // Tags the installation with the user's objectId, so that
                            // installations can be matched to users, and then opens MainActivity
                            // and closes this screen.
                            installation.put("uid", ParseUser.getCurrentUser().getObjectId());
                            installation.saveInBackground();
                            startActivity(new Intent(context, MainActivity.class));
                            finish();
                        }
                    });
                    return null;
                }
            }, Task.BACKGROUND_EXECUTOR, null);
        } catch (Exception e) {
            Log.e("LoginActivity", "");
        }
    }

    private void prepareQNUploadToken() {
        Map<String, Object> params = new HashMap<>();
        ParseCloud.callFunctionInBackground("qnupToken", params, new FunctionCallback<String>() {
            @Override
            public void done(String token, ParseException e) {
                // The token field is written only on success. An error leaves the previous value,
                // which may still be null.
                if (e == null) {
                    //success set upload token
                    qnUploadToken = token;
                }
            }
        });
    }

    /**
     * Logs in to Parse with the "qq" auth type, using the openId and token stored on mTencent by
     * initOpenidAndToken. authData, the QQ profile, is used only for filling in the user
     * afterwards.
     */
    private void loginWithQQ(JSONObject authData) {
        try {

            Map<String, String> parameters = new HashMap<>();

            //获取OpenId并填入参数Map
            String openId = mTencent.getOpenId();
            parameters.put("id", openId);
            //获取AccessToken并填入参数Map
            String access_token = mTencent.getAccessToken();
            parameters.put("access_token", access_token);
            // The QQ auth data sends an empty string as expires_at.
            parameters.put("expires_at", "");
            // Log in as the user asynchronously
            ParseUser.logInWithInBackground(AuthType.AuthTypeQQ, parameters).continueWith(new Continuation<ParseUser, Void>() {
                @Override
                public Void then(Task<ParseUser> task) {
                    handler.post( new Runnable() {
                        @Override
                        public void run() {
                            loadingWrapperLayout.setVisibility(View.INVISIBLE);
                            loadingProgressBar.setVisibility(View.INVISIBLE);
                            // A login the server refused leaves no current user: the screen stays.
                            if (task.isFaulted() || task.isCancelled()) {
                                qqButton.setEnabled(true);
                                Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // finish() only schedules the activity to close, so the statements
                            // after it, including startActivity, still run in this Runnable.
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
            }, Task.BACKGROUND_EXECUTOR, null);
        } catch (Exception e) {
            Log.e("LoginActivity", "");
        }
    }

    /**
     * Appends the current epoch milliseconds to the type. For example, with the type "auth" at
     * 1234 ms the result is "auth1234", and with a null type it is just "1234".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * The WXAPI instance is kept in api for the WeChat button and is also stored in GlobalVar, so
     * that other classes can reach the same registered instance.
     */
    private void regToWx() {
        String appId = "YOUR_WECHAT_APP_ID";
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        GlobalVar.getInstance().setSharedWechatApi(api);
    }

    private void showLoginFailed(@StringRes Integer errorString) {
        Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
    }

    private void updateUiWithUser(LoggedInUserView model) {
        // The localized welcome prefix and the display name are concatenated with no separator.
        String welcome = getString(R.string.welcome) + model.getDisplayName();
        Toast.makeText(getApplicationContext(), welcome, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs only for a non-null user whose userHeadPic is missing or has an empty URL. Profile
     * fields are filled in only in that case too, because all of the work is inside that branch.
     * The avatar upload is synchronised with a DispatchGroup, and the profile save happens in its
     * notify block.
     */
    private void appendUserInfoIfNeeded(final ParseUser user, final JSONObject authData, final String authType) {
        if (user != null) {
            final DispatchGroup dispatchGroupForUpload = new DispatchGroup();
            ParseFile imageParseFile = user.getParseFile("userHeadPic");
            // enter() is balanced by exactly one leave() on each outcome: the Qiniu upload
            // completion or the Glide load failure. A JSONException thrown before the upload
            // starts skips both the leave and the notify registration.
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
                    // The avatar URL comes from figureurl_qq_2 for QQ and from headimgurl for
                    // WeChat. Any other auth type leaves an empty URL for Glide.
                    if (authType.equals(AuthType.AuthTypeQQ)) {
                        url = authData.getString("figureurl_qq_2");
                    } else if (authType.equals(AuthType.AuthTypeWechat)) {
                        url = authData.getString("headimgurl");
                    }
                    // A random UUID with ".jpg" appended serves both as the Qiniu object key and
                    // as the name of the remote file stored on the user.
                    final String imageKey = UUID.randomUUID().toString() + ".jpg";
                    // Sets the Qiniu timeouts for connecting and for waiting on the server
                    // response.
                    Configuration configuration = new Configuration.Builder()
                            .connectTimeout(10) // 链接超时
                            .responseTimeout(60) // 服务器响应超时
                            .build();
                    final UploadManager uploadManager =  new UploadManager(configuration);
                    // The upload is declared as image/jpeg with an empty parameter map. The
                    // progress callback ignores progress, and the last argument is null.
                    final UploadOptions options = new UploadOptions(new HashMap<String, String>(), "image/jpeg",
                            true, new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                        }
                    }, null);
                    // Glide decodes the avatar into a Bitmap, and the listener starts the upload.
                    // submit() is used because the image is never shown, only uploaded.
                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(url)
                            .listener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // The image is re-encoded as JPEG at quality 100, and the bytes are
                            // held in memory for a single put.
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            uploadManager.put(baos.toByteArray(), imageKey, qnUploadToken, new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                    // The remote file URL is the media host joined with imageKey,
                                    // and it is built whether or not the upload succeeded.
                                    ParseRemoteFile parseFileByObject =  ParseRemoteFile.ParseRemoteFileFrom(
                                            "http://qnfile.media-host.example/" + imageKey, "image/jpeg", imageKey);
                                    // userHeadPic is put before leave(), so the save in the notify
                                    // block sends it together with the other fields, and only when
                                    // the upload succeeded. The completion leaves the group
                                    // whatever the upload result in info is.
                                    if (info.isOK()) {
                                        user.put("userHeadPic", parseFileByObject);
                                    }
                                    dispatchGroupForUpload.leave();
                                }
                            }, options);
                            // Returning false leaves the request result unconsumed, so Glide
                            // finishes the request normally.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failed image load still leaves the group, so the profile save runs
                            // without a head picture.
                            dispatchGroupForUpload.leave();
                            return false;
                        }
                    }).submit();
                    dispatchGroupForUpload.notify(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A nickname already on the user is never overwritten. Sex,
                                // openIds, bio and userInfo are written on every pass through this
                                // block.
                                if (user.getString("nickname") == null || user.getString("nickname").isEmpty()) {
                                    if (authType.equals(AuthType.AuthTypeWechat)) {
                                        String realString = getcode(authData.getString("nickname"));
                                        // The WeChat nickname is re-encoded in the charset found
                                        // by getcode and then decoded as UTF-8. The corrected
                                        // value replaces the one in authData as well, so rawAuth
                                        // stores the fixed nickname.
                                        String fixNickname = new String(authData.getString("nickname").getBytes(realString), "utf-8");
                                        authData.put("nickname", fixNickname);
                                        user.put("nickname", fixNickname);
                                    } else {
                                        user.put("nickname", authData.getString("nickname"));
                                    }
                                }
                                if (authType.equals(AuthType.AuthTypeWechat)) {
                                    int sex = authData.getInt("sex");
                                    // WeChat's sex value of 2 is mapped to 0, and other values are
                                    // kept. For example, 1 stays 1, 2 becomes 0, and 0 stays 0.
                                    sex = sex == 2 ? 0 : sex;
                                    user.put("sex", sex);
                                    //openid
                                    JSONObject jsonObject = user.getJSONObject("openIds");
                                    // The existing openIds object is reused when present. Its
                                    // "an_app" entry is replaced with the current openid and a
                                    // lastlogin Date, and unionid is written at the top level.
                                    jsonObject = jsonObject == null ? new JSONObject() : jsonObject;
                                    JSONObject openId = new JSONObject();
                                    openId.put("openid", authData.getString("openid"));
                                    openId.put("lastlogin", new Date());
                                    jsonObject.put("an_app", openId);
                                    jsonObject.put("unionid", authData.getString("unionid"));
                                    user.put("openIds", jsonObject);
                                } else if (authType.equals(AuthType.AuthTypeQQ)) {
                                    // Only the exact string "男" gives 1. Any other gender string,
                                    // including an empty one, gives 0.
                                    int sex = authData.getString("gender").equals("男") ? 1 : 0; //默认女(0)
                                    user.put("sex", sex);
                                    String signature = authData.getString("msg");
                                    // The bio is set only for a non-empty msg. getString throws
                                    // when msg is absent, and the outer catch then skips the save.
                                    if (signature != null && signature.length() > 0) {
                                        user.put("bio", signature);
                                    }
                                }

                                // The user's existing VM_UserInfo object is reused, or a new one
                                // is created. rawAuth is replaced by a single entry mapping the
                                // auth type to the provider JSON.
                                ParseObject userInfo = user.getParseObject("userInfo");
                                if (userInfo == null) {
                                    userInfo = ParseObject.create("VM_UserInfo");
                                }
                                JSONObject rawAuth = new JSONObject();
                                rawAuth.put(authType, authData);
                                userInfo.put("rawAuth", rawAuth);
                                user.put("userInfo", userInfo);
                                // One save sends the head picture, if it was put before leave(),
                                // along with the fields set here. A save error is only logged.
                                user.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            VMUtil.logInfo("appendUserInfo save error: " + e.getMessage(), VMUtil.getLogLabel(), VMUtil.ErrorGrade_Error);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                VMUtil.logInfo(e.getMessage(), VMUtil.getLogLabel(), VMUtil.ErrorGrade_Error);
                            }
                        }
                    });
                } catch (Exception e) {
                    VMUtil.logInfo(e.getMessage(), VMUtil.getLogLabel(), VMUtil.ErrorGrade_Error);
                }
            }
        }
    }

    //记录登录事件
    private void logLogin() {
        // Creates a VM_Login record for the current user, with device info, platform "android" and
        // action "login". The ip field is added only when the background lookup has already stored
        // a value.
        ParseObject loginObject = ParseObject.create("VM_Login");

        if (publicIP != null) {
            loginObject.put("ip", publicIP);
        }
        // Public read and write are denied, and only the current user gets read and write access,
        // so ParseUser.getCurrentUser() must already be the new user.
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

        loginObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                Log.e(TAG, "done: e", e);
            }
        });
    }

    /**
     * On every connectivity change that leaves a network available, a new thread looks up the
     * public IP and stores it in publicIP.
     */
    public class NetWorkChangeReceiver extends BroadcastReceiver {

        private NetWorkChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean canConnectNetWork = checkForInternet();
            // checkForInternet runs before the action is compared, so the network state is queried
            // even for an action that does not match.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && canConnectNetWork) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This call blocks, so it runs on its own thread. The field is written
                        // without synchronisation and is read later by logLogin on the UI thread.
                        publicIP = VMUtil.getPublicIPBlockMethod();
                    }
                }).start();
            }
        }
    }

    /**
     * Requests the QQ profile only while mTencent has a valid session. That session is normally
     * set just before by initOpenidAndToken through loginListener.onComplete.
     */
    private void updateUserInfo() {
        if (mTencent != null && mTencent.isSessionValid()) {
            IUiListener listener = new DefaultUiListener() {
                @Override
                public void onComplete(Object response) {
                    // The profile JSON travels in msg.obj rather than in the Bundle, which is why
                    // the GET_UserInfo branch in handleMessage reads msg.obj.
                    Message msg = new Message();
                    msg.obj = response;
                    msg.what = QQNetWorkUtil.GET_UserInfo;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(UiError e) {

                }

                @Override
                public void onCancel() {

                }
            };
            // 请求 QQ 用户的基本资料
            // The reply reaches the listener above, which forwards it to handler as GET_UserInfo.
            // onError and onCancel send no message, so loginWithQQ is not reached in those cases.
            new UserInfo(this, mTencent.getQQToken()).getUserInfo(listener);
        } else {
            Log.d("session", "qq session invalid");
        }
    }

    /**
     * Dispatches the reply codes. Code 2 is the token check, 3 the token refresh and 4 the WeChat
     * userinfo, and each WeChat reply carries its JSON text under "result" in the message Bundle.
     * GET_UserInfo carries the QQ profile. The handler reads and writes the activity fields
     * directly.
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
            // The refresh reply supplies a new openid, access token, refresh token and scope.
            // These replace the stored values, and the userinfo request is then sent with the new
            // token, which is answered as code 4.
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
                    // An errcode of 0 means that the current access token is accepted, so the
                    // profile is fetched directly. Any other errcode triggers a refresh with the
                    // stored refresh token, which is answered as code 3.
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
                    // loginWithWechat is posted rather than called, so it runs in a later pass of
                    // the main loop, after this message has been handled.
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
            // The QQ profile is cast straight from msg.obj and passed to loginWithQQ in the same
            // posted manner as the WeChat path.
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
