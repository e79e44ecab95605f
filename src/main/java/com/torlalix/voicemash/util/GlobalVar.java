/*
 * Process-wide singleton that holds shared app objects. These are the options menu, an ExoPlayer
 * media cache built lazily in the cache directory's "cmedia" folder, and a WeChat API handle that
 * is created and registered lazily. It also holds a PublishSubject of Menu created in the
 * constructor. Setting the options menu also matches the playing-indicator item to the state of
 * the global player.
 */
package com.torlalix.voicemash.util;

import android.graphics.drawable.AnimationDrawable;
import android.view.Menu;
import android.view.MenuItem;

import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.google.android.exoplayer2.upstream.cache.CacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.Observable;

public class GlobalVar extends Observable {
    private Menu globalOptionsMenu;
    public SimpleCache sharedSimpleCache;
    private static GlobalVar instance;

    public Subject<Menu> menuSubject;

    private IWXAPI sharedWechatApi;

    private GlobalVar() {
        menuSubject = PublishSubject.create();
    }

    public static synchronized GlobalVar getInstance() {
        if (instance == null) {
            instance = new GlobalVar();
        }
        return instance;
    }

    public Menu getGlobalOptionsMenu() {
        return globalOptionsMenu;
    }

    /**
     * The evictor is used only by the first call, which builds the cache; later calls return that
     * same cache and ignore their argument.
     */
    public SimpleCache getSharedSimpleCache(CacheEvictor evictor) {

        if (sharedSimpleCache == null)
            sharedSimpleCache = new SimpleCache(new File(VoicemashApp.applicationContext.getCacheDir(), "cmedia"), evictor);

        return sharedSimpleCache;
    }

    /**
     * The handle is created once and registered with the same app id before it is returned;
     * setSharedWechatApi can replace it.
     */
    public IWXAPI getSharedWechatApi() {
        if (this.sharedWechatApi == null) {
            // IWXAPI 是第三方app和微信通信的openapi接口
            this.sharedWechatApi = WXAPIFactory.createWXAPI(VoicemashApp.applicationContext, "YOUR_WECHAT_APP_ID", false);

            // 将该app注册到微信
            this.sharedWechatApi.registerApp("YOUR_WECHAT_APP_ID");


        }
        return sharedWechatApi;
    }

    /**
     * The menu must contain the playing-indicator item, and that item's icon must be an
     * AnimationDrawable, or the cast below throws; visibility reflects the player only at the
     * moment of this call.
     */
    public void setGlobalOptionsMenu(Menu globalOptionsMenu) {
        this.globalOptionsMenu = globalOptionsMenu;

        MenuItem playingIndicatorItem = globalOptionsMenu.findItem(R.id.menu_actionbar_playing_indicator);
        AnimationDrawable frameAnimation =
                (AnimationDrawable) playingIndicatorItem.getIcon();

        // The indicator is visible only while getGlobalExoPlayer().isPlaying() returns true.
        if (AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer().isPlaying()) {
            playingIndicatorItem.setVisible(true);
        } else {
            playingIndicatorItem.setVisible(false);
        }

    }

    public void setSharedWechatApi(IWXAPI sharedWechatApi) {
        this.sharedWechatApi = sharedWechatApi;
    }
}
