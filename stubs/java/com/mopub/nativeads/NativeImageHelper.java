// Stand-in for MoPub's image pre-cacher (com.mopub.nativeads.NativeImageHelper), fetching through Picasso.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public final class NativeImageHelper {

    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(NativeErrorCode errorCode);
    }

    private NativeImageHelper() {
    }

    public static void preCacheImages(final Context context, List<String> imageUrls, final ImageListener listener) {
        final List<String> urls = new ArrayList<>(imageUrls);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = true;
                // Images are fetched one after another, and the first failure skips the rest,
                // whereas MoPub's helper requests all the URLs at once.
                for (String url : urls) {
                    try {
                        Picasso.with(context).load(url).get();
                    } catch (Exception e) {
                        ok = false;
                        break;
                    }
                }
                final boolean cached = ok;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cached) listener.onImagesCached();
                        else listener.onImagesFailedToCache(NativeErrorCode.IMAGE_DOWNLOAD_FAILURE);
                    }
                });
            }
        }).start();
    }
}
