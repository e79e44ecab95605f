/*
 * Checks the login screen's paths against the server: QQ and WeChat sign-ins that fill the profile
 * and open MainActivity, refusals that keep the user on the login screen, and the shortcut taken
 * when someone is already signed in. Account data comes from stubs/accounts.json. The handler
 * tests feed LoginActivity.MyHandler the messages its SDK callbacks would send. Each test starts
 * signed out, and startedClass only peeks at what the screen asked to start, so nothing is
 * launched.
 */
package com.torlalix.voicemash.login;

import static com.torlalix.voicemash.TestSupport.await;
import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torlalix.voicemash.MainActivity;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.ui.login.LoginActivity;
import com.torlalix.voicemash.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static JSONObject account(String kind) throws Exception {
        // Takes the first entry of the named array in the accounts file, read as UTF-8 from a path
        // relative to the working directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/accounts.json")), "UTF-8"))
                .getJSONArray(kind).getJSONObject(0);
    }

    static String startedClass(android.app.Activity activity) {
        // peek leaves the intent queued, so repeated checks inside waitFor keep seeing the same
        // one.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The QQ account's user may exist from an earlier run: clears its profile so the next login is a first one. */
    static void clearProfile(JSONObject qq) throws Exception {
        Map<String, String> auth = new HashMap<>();
        auth.put("id", qq.getString("openid"));
        auth.put("access_token", qq.getString("access_token"));
        // Logging in with the QQ id and token makes that user current, so the removals and the
        // blocking save apply to it before the logout.
        ParseUser old = await(ParseUser.logInWithInBackground("qq", auth));
        old.remove("userHeadPic");
        old.remove("nickname");
        old.save();
        ParseUser.logOut();
    }

    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    @Test
    public void qqSignInFillsTheProfileAndOpensMain() throws Exception {
        JSONObject qq = account("qq");
        clearProfile(qq);

        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        login.findViewById(R.id.qq_logo_button).performClick();
        // The click signs in through the QQ SDK, so the test waits until the screen asks to start
        // something and then checks what it was.
        waitFor(() -> startedClass(login) != null);
        assertEquals(MainActivity.class.getName(), startedClass(login));
        assertTrue(login.isFinishing());
        // The login screen finished itself after starting MainActivity, so the controller is taken
        // down the way the device would take it down.
        controller.pause().stop().destroy();

        String id = ParseUser.getCurrentUser().getObjectId();
        // The avatar is saved after MainActivity is started, so the test polls the server until
        // the file pointer appears.
        waitFor(() -> ParseQuery.getQuery(ParseUser.class).get(id).getParseFile("userHeadPic") != null);
        // include fetches the pointed-to userInfo in the same query, so rawAuth can be read
        // without another fetch.
        ParseUser me = ParseQuery.getQuery(ParseUser.class).include("userInfo").get(id);
        assertEquals(qq.getString("nickname"), me.getString("nickname"));
        assertEquals(1, me.getInt("sex"));
        assertEquals(qq.getString("msg"), me.getString("bio"));
        assertEquals(qq.getString("nickname"), me.getParseObject("userInfo").getJSONObject("rawAuth").getJSONObject("qq").getString("nickname"));
        ParseFile avatar = me.getParseFile("userHeadPic");
        // A .jpg name, a 200 status and an image/jpeg type together show the upload reached the
        // file store and is served back.
        assertTrue(avatar.getUrl(), avatar.getUrl().endsWith(".jpg"));
        HttpURLConnection get = (HttpURLConnection) new URL(avatar.getUrl()).openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("image/jpeg", get.getContentType());
        // Any VM_Login row for the user passes, including rows left by earlier runs.
        assertTrue(ParseQuery.getQuery("VM_Login").whereEqualTo("user", me).count() > 0);
    }

    @Test
    public void aFailedAvatarUploadLeavesNoHeadPicture() throws Exception {
        JSONObject qq = account("qq");
        clearProfile(qq);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        // the upload token has not come back when the avatar is loaded
        Field token = LoginActivity.class.getDeclaredField("qnUploadToken");
        token.setAccessible(true);
        // Waits for the real token first, so its late reply cannot overwrite the null set next.
        waitFor(() -> token.get(login) != null);
        token.set(login, null);
        login.findViewById(R.id.qq_logo_button).performClick();
        waitFor(() -> startedClass(login) != null);
        controller.pause().stop().destroy();

        String id = ParseUser.getCurrentUser().getObjectId();
        // The nickname landing shows the profile save has run, and only then is the head picture
        // checked to be absent.
        waitFor(() -> qq.getString("nickname").equals(ParseQuery.getQuery(ParseUser.class).get(id).getString("nickname")));
        assertNull(ParseQuery.getQuery(ParseUser.class).get(id).getParseFile("userHeadPic"));
    }

    @Test
    public void aQQLoginTheServerRefusesStaysOnTheLoginScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        JSONObject qq = account("qq");
        // QQ hands back a token the server no longer takes, as when it has expired
        login.mTencent.setOpenId(qq.getString("openid"));
        login.mTencent.setAccessToken("expired", "0");
        // A handler built on the screen takes the path the QQ user-info callback would take, with
        // the account's JSON as the message object.
        LoginActivity.MyHandler handler = login.new MyHandler(login);
        handler.sendMessage(handler.obtainMessage(LoginActivity.QQNetWorkUtil.GET_UserInfo, qq));
        // The failure toast is awaited first; the asserts after it check that there is no user and
        // no started activity, and that the button is enabled again.
        waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ParseUser.getCurrentUser());
        assertNull(startedClass(login));
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.qq_logo_button).isEnabled());
    }

    @Test
    public void weChatResultThroughTheEntryActivityOpensMain() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // WeChat's part: its auth reply, sent to the app's entry activity the way WeChat sends it
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = account("wechat").getString("code");
        Bundle bundle = new Bundle();
        // The reply is written into a bundle as the SDK ships it, with the token key set alongside
        // the reply fields.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = bundle;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // send starts an activity instead of delivering anything, so the intent is taken from the
        // application's shadow and used to build the entry activity.
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        waitFor(() -> startedClass(entry) != null);
        // The entry activity passes the result on by starting the login screen, and that intent
        // reaches the existing login screen through newIntent.
        controller.newIntent(shadowOf(entry).getNextStartedActivity());
        LoginActivity login = controller.get();
        waitFor(() -> startedClass(login) != null);
        assertEquals(MainActivity.class.getName(), startedClass(login));
        // isLinked shows the current user holds WeChat auth data, so the sign-in went through the
        // server.
        assertTrue(ParseUser.getCurrentUser().isLinked("wechat"));
        // a first login goes on to fill the profile: let its save land before the test signs out
        String id = ParseUser.getCurrentUser().getObjectId();
        waitFor(() -> ParseQuery.getQuery(ParseUser.class).get(id).getParseFile("userHeadPic") != null);
    }

    @Test
    public void signedInStartSkipsTheLoginScreen() throws Exception {
        signUp("login");
        // Only create runs; the null button lookup below shows the screen finished before it set
        // any layout.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), startedClass(login));
        assertTrue(login.isFinishing());
        assertNull(login.findViewById(R.id.qq_logo_button));
    }

    @Test
    public void preLoginWithWeixinNotTrueStopsTheLogin() throws Exception {
        // user info without a WeChat token from the entry activity: the server does not vouch for it
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        JSONObject wx = account("wechat");
        LoginActivity.MyHandler handler = login.new MyHandler(login);
        // The user-info JSON goes in the message's data under result, and no token from the entry
        // activity comes with it.
        Message msg = handler.obtainMessage(4);
        msg.getData().putString("result", new JSONObject().put("openid", wx.getString("openid"))
                .put("unionid", wx.getString("unionid")).put("nickname", wx.getString("nickname")).toString());
        handler.sendMessage(msg);
        // Nothing here can be waited on, so the test lets three seconds of looper time pass (60
        // steps of 50 ms) and then checks that nothing started and nobody is signed in.
        settle(3000);
        assertNull(startedClass(login));
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void weChatButtonWithoutWeChatShowsItsToast() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Under Robolectric, WeChat is not installed, so the click only shows the install toast
        // and starts nothing.
        login.findViewById(R.id.wechat_logo_button).performClick();
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(startedClass(login));
    }
}
