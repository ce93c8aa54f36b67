/*
 * Receives a geography lookup result, an empty-result notice, or an error message.
 */
package com.ba.mobile.android.primo.api.geo;

import com.ba.mobile.android.primo.api.geo.model.GeoResponse;

public interface GeoCallback {
    public void onSuccess(GeoResponse geo);
    public void onNoData();
    public void onError(String errorMessage);
}
