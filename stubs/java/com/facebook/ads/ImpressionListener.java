// Stand-in for Facebook Audience Network's impression listener (com.facebook.ads.ImpressionListener).
package com.facebook.ads;

public interface ImpressionListener {

    void onLoggingImpression(Ad ad);
}
