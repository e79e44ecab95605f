/*
 * Produces ExoPlayer data sources that read from the shared SimpleCache and fill it from the
 * network as they read. One instance serves the process; its limits are fixed by the first call.
 */
package com.torlalix.voicemash.util;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

/**
 * Data sources that read media through the app's shared disk cache, filling it as they go.
 */
public class CacheDataSourceFactory implements DataSource.Factory {
    private static CacheDataSourceFactory shared;

    private final DefaultDataSourceFactory defaultDatasourceFactory;
    private final long maxFileSize;
    private final long maxCacheSize;

    private CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
        this.maxCacheSize = maxCacheSize;
        this.maxFileSize = maxFileSize;
        defaultDatasourceFactory = new DefaultDataSourceFactory(context, "voicemash");
    }

    /**
     * Once built, later calls return the same instance and ignore their context and size
     * arguments.
     */
    public static synchronized CacheDataSourceFactory sharedCacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
        if (shared == null) {
            shared = new CacheDataSourceFactory(context, maxCacheSize, maxFileSize);
        }
        return shared;
    }

    @Override
    public DataSource createDataSource() {
        // The cache comes from GlobalVar, offered an LRU evictor bounded by maxCacheSize.
        SimpleCache simpleCache = GlobalVar.getInstance().getSharedSimpleCache(new LeastRecentlyUsedCacheEvictor(maxCacheSize));
        // Network reads go through the default source, cached spans are read by FileDataSource,
        // and written ones are split into files of at most maxFileSize; block-on-cache waits while
        // another reader holds a span, and ignore-cache-on-error falls back to the network after a
        // cache error.
        return new CacheDataSource(simpleCache, defaultDatasourceFactory.createDataSource(),
                new FileDataSource(), new CacheDataSink(simpleCache, maxFileSize),
                CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
    }
}
