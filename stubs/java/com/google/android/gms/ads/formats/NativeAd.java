// Stand-in for AdMob's native ad base (com.google.android.gms.ads.formats.NativeAd).
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
