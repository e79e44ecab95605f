package com.torlalix.voicemash.util;

import static com.torlalix.voicemash.TestSupport.settle;
import static com.torlalix.voicemash.TestSupport.signUp;
import static com.torlalix.voicemash.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AccountHelperTest {
    static int counter(ParseUser user, String key) throws Exception {
        ParseObject info = ParseCloud.callFunction("getUserInfoById", Collections.singletonMap("uid", user.getObjectId()));
        return info.getInt(key);
    }

    @Test
    public void followThenUnfollowKeepsBothCounters() throws Exception {
        ParseUser singer = signUp("singer");
        ParseUser.logOut();
        ParseUser fan = signUp("fan");

        AtomicReference<Object> done = new AtomicReference<>();
        VMUtil.AccountHelper.followUnFollowUser(singer, "follow", e -> done.set(e == null ? "ok" : e));
        waitFor(() -> done.get() != null);
        assertEquals("ok", done.get());
        assertEquals(1, counter(singer, "followerCount"));
        assertEquals(1, counter(fan, "followeeCount"));

        done.set(null);
        VMUtil.AccountHelper.followUnFollowUser(singer, "unfollow", e -> done.set(e == null ? "ok" : e));
        waitFor(() -> done.get() != null);
        assertEquals(0, counter(singer, "followerCount"));
        assertEquals(0, counter(fan, "followeeCount"));
    }

    @Test
    public void followingOneselfNeverCallsBack() throws Exception {
        ParseUser me = signUp("me");
        AtomicReference<Object> done = new AtomicReference<>();
        VMUtil.AccountHelper.followUnFollowUser(me, "follow", e -> done.set("called"));
        settle(2000);
        assertNull(done.get());
        assertEquals(0, counter(me, "followerCount"));
    }
}
