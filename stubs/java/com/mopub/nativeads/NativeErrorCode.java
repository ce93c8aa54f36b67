// Stand-in for MoPub's native ad error codes (com.mopub.nativeads.NativeErrorCode).
package com.mopub.nativeads;

public enum NativeErrorCode {
    UNSPECIFIED,
    NETWORK_INVALID_REQUEST,
    NETWORK_INVALID_STATE,
    NETWORK_NO_FILL,
    NETWORK_TIMEOUT,
    CONNECTION_ERROR,
    UNEXPECTED_RESPONSE_CODE,
    SERVER_ERROR_RESPONSE_CODE,
    NATIVE_ADAPTER_CONFIGURATION_ERROR,
    IMAGE_DOWNLOAD_FAILURE
}
