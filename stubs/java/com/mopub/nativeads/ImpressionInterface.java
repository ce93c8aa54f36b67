// Stand-in for MoPub's impression callback (com.mopub.nativeads.ImpressionInterface).
package com.mopub.nativeads;

import android.view.View;

public interface ImpressionInterface {

    int getImpressionMinTimeViewed();

    void recordImpression(View view);
}
