// Stand-in for MoPub's click callback (com.mopub.nativeads.ClickInterface).
package com.mopub.nativeads;

import android.view.View;

public interface ClickInterface {

    void handleClick(View view);
}
