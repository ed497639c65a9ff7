// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer.cache.CacheFactory), not served by the
// registry.
package com.shuyu.gsyvideoplayer.cache;

public class CacheFactory {

    // The stand-in players stream without a cache; null (no cache manager) is the only setting
    // the app makes.
    public static void setCacheManager(Class<?> cacheManager) {
    }
}
