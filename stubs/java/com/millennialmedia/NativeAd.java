// Stand-in for Millennial Media's native ad (com.millennialmedia.NativeAd); not reached, so every load ends with "no fill".
package com.millennialmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAd {

    public enum ComponentName {
        ICON_IMAGE, MAIN_IMAGE
    }

    public static class NativeErrorStatus {
        public static final int NO_FILL = 8;

        private final int errorCode;

        public NativeErrorStatus(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public interface NativeListener {
        void onLoaded(NativeAd nativeAd);

        void onLoadFailed(NativeAd nativeAd, NativeErrorStatus errorStatus);

        void onClicked(NativeAd nativeAd, ComponentName componentName, int elementId);

        void onAdLeftApplication(NativeAd nativeAd);

        void onExpired(NativeAd nativeAd);
    }

    private NativeListener listener;

    private NativeAd() {
    }

    public static NativeAd createInstance(String placementId, String nativeType) throws MMException {
        if (placementId == null || placementId.length() == 0) {
            throw new MMException("Unable to create native ad, placement ID must not be empty");
        }
        return new NativeAd();
    }

    public void setListener(NativeListener listener) {
        this.listener = listener;
    }

    /**
     * No ad is requested: the listener always gets NO_FILL, posted to the main looper after this
     * returns, whereas the SDK fetches an ad.
     */
    public void load(Context context, Object nativeAdMetadata) throws MMException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadFailed(NativeAd.this, new NativeErrorStatus(NativeErrorStatus.NO_FILL));
                }
            }
        });
    }

    public ImageView getIconImage() {
        return null;
    }

    public TextView getDisclaimer() {
        return null;
    }

    public TextView getTitle() {
        return null;
    }

    public TextView getBody() {
        return null;
    }

    public Button getCallToActionButton() {
        return null;
    }

    public String getCallToActionUrl() {
        return null;
    }

    public String getImageUrl(ComponentName componentName, int instanceId) {
        return null;
    }

    /**
     * This always throws here, since no ad ever loads.
     */
    public void fireImpression() throws MMException {
        throw new MMException("No ad loaded");
    }

    public void fireCallToActionClicked() {
    }
}
