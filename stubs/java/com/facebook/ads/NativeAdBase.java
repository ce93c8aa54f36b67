// Stand-in for Facebook Audience Network's native ad base (com.facebook.ads.NativeAdBase).
package com.facebook.ads;

public abstract class NativeAdBase implements Ad {

    public enum MediaCacheFlag {
        ALL
    }
}
