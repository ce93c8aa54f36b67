/*
 * Overlay whose view is a black column with a native ad from the primary unit filling the space
 * above a cancel button. Each new instance becomes the static current one, which CallUi and
 * LockScreenUi use to hide or show it. release hides the view and clears the static only if no
 * newer instance has replaced it.
 */
package com.belmelio.lockscreen.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belmelio.ads.AdFormat;
import com.belmelio.ads.AdManager;
import com.belmelio.ads.AdUnit;
import com.belmelio.lockscreen.AdConfig;
import com.belmelio.lockscreen.LockScreenModule;
import com.belmelio.sdk.core.log.Logger;

/**
 * The ad wall: a native ad of the primary unit over the keyguard, closed by its button or when
 * the user unlocks. The service holds the current instance.
 */
public class AdWallView extends OverlayView {

    /**
     * Holds only the newest instance; an older one can no longer be reached through current().
     */
    private static AdWallView sCurrent;

    public AdWallView() {
        sCurrent = this;
    }

    static AdWallView current() {
        return sCurrent;
    }

    @Override
    View createView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.BLACK);

        FrameLayout adContainer = new FrameLayout(context);
        // Height 0 with weight 1 lets the ad container take all the space the button leaves.
        layout.addView(adContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        try {
            LockScreenModule.adModule(AdConfig.PRIMARY).showAd(adContainer, AdFormat.NATIVE, new AdManager.AdListener() {
                @Override
                public void onAdLoaded(AdUnit adUnit, AdFormat adFormat) {
                    // An event is recorded only when an ad loads; on failure the wall is logged
                    // and stays up without an ad.
                    LockScreenModule.saveEvent("lockscreen", "adwall", "shown");
                }

                @Override
                public void onAdFailed(AdUnit adUnit, AdFormat adFormat, String reason) {
                    Logger.info("lockapp", "Ad wall without ad: " + reason);
                }
            });
        } catch (IllegalStateException e) {
            // LockScreenModule.init has not run in this process
            Logger.warn("lockapp", "Ad wall without ad: " + e.getMessage());
        }

        Button close = new Button(context);
        close.setText(android.R.string.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides without releasing, so the instance stays current and LockScreenUi.show can
                // bring it back.
                hide();
            }
        });
        layout.addView(close);
        return layout;
    }

    public void release() {
        hide();
        // The check keeps an older instance's release from clearing a newer current one.
        if (sCurrent == this) {
            sCurrent = null;
        }
    }
}
