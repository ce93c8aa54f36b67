// Stand-in for Facebook Audience Network's ad interface (com.facebook.ads.Ad); ads are not served in this build.
package com.facebook.ads;

public interface Ad {
}
