/*
 * Shared checks for MoPub native adapters: read the required account and placement ids from server
 * extras, and on a missing or empty value log an error, report NATIVE_ADAPTER_CONFIGURATION_ERROR
 * to the listener and return null so the caller only needs to return.
 */
package com.belmelio.lockscreen.contentfeed.handler.mopub;

import com.belmelio.sdk.core.log.Logger;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.NativeErrorCode;

import java.util.Map;

abstract class BaseMoPubAdapter extends CustomEventNative {

    /**
     * Return the accountId
     *
     * @return accountId | null
     */
    protected final String getAccountId(
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, String> serverExtras) {
        String accountId = serverExtras.get("account_id");
        // An empty string is rejected the same way as a missing key.
        if (accountId == null || accountId.length() == 0) {
            Logger.error("feedads", getClass().getSimpleName() + ": MoPub setup incorrect. Please check the account/app id.");
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            // The failure is reported to the listener before null is returned.
            accountId = null;
        }
        return accountId;
    }

    /**
     * Return the placementId
     *
     * @return placementId | null
     */
    protected final String getPlacementId(
            final CustomEventNativeListener customEventNativeListener,
            final Map<String, String> serverExtras) {
        String placementId = serverExtras.get("placement_id");
        // For example, a placement_id of "" or no placement_id key at all both give a
        // configuration error and a null result.
        if (placementId == null || placementId.length() == 0) {
            Logger.error("feedads", getClass().getSimpleName() + ": MoPub setup incorrect. Please check the placement id.");
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
            placementId = null;
        }
        return placementId;
    }
}
