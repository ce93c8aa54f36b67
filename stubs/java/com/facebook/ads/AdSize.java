// Stand-in for Facebook Audience Network's banner sizes (com.facebook.ads.AdSize).
package com.facebook.ads;

public enum AdSize {
    RECTANGLE_HEIGHT_250
}
