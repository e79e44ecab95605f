package com.torlalix.voicemash.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
    /** Signs up a fresh user with a VM_UserInfo, as the first login does. */
    static ParseUser signUpWithUserInfo() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("u" + UUID.randomUUID());
        user.setPassword("pw");
        user.signUp();
        ParseObject info = ParseObject.create("VM_UserInfo");
        info.put("user", user);
        user.put("userInfo", info);
        user.save();
        return user;
    }

    static int counter(ParseUser user, String key) throws Exception {
        ParseObject info = ParseCloud.callFunction("getUserInfoById", Collections.singletonMap("uid", user.getObjectId()));
        return info.getInt(key);
    }

    static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 300 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void followThenUnfollowKeepsBothCounters() throws Exception {
        ParseUser singer = signUpWithUserInfo();
        ParseUser.logOut();
        ParseUser fan = signUpWithUserInfo();

        AtomicReference<Object> done = new AtomicReference<>();
        VMUtil.AccountHelper.followUnFollowUser(singer, "follow", e -> done.set(e == null ? "ok" : e));
        waitFor(done);
        assertEquals("ok", done.get());
        assertEquals(1, counter(singer, "followerCount"));
        assertEquals(1, counter(fan, "followeeCount"));

        done.set(null);
        VMUtil.AccountHelper.followUnFollowUser(singer, "unfollow", e -> done.set(e == null ? "ok" : e));
        waitFor(done);
        assertEquals(0, counter(singer, "followerCount"));
        assertEquals(0, counter(fan, "followeeCount"));
    }

    @Test
    public void followingOneselfNeverCallsBack() throws Exception {
        ParseUser me = signUpWithUserInfo();
        AtomicReference<Object> done = new AtomicReference<>();
        VMUtil.AccountHelper.followUnFollowUser(me, "follow", e -> done.set("called"));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(done.get());
        assertEquals(0, counter(me, "followerCount"));
    }
}
