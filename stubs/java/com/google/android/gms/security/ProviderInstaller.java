// Stand-in for Play services' security provider installer: the platform's own provider is used as it is.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        // Nothing is installed here, unlike Play services, which patches the security provider.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
