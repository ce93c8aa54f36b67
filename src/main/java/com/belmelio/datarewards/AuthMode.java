/*
 * Exposes the mode chosen by DataRewardsModule through static checks, so callers never hold the
 * mode themselves.
 */
package com.belmelio.datarewards;

/**
 * How the user signs in to the rewards backend, decided by the values given to the builder: a
 * user name wins, otherwise an MDN means OTP login, and with neither the SDK can't start.
 */
public enum AuthMode {
    USE_USERNAME,
    USE_OTP,
    FAILURE;

    static AuthMode current() {
        return DataRewardsModule.authMode();
    }

    /** @return the ordinal of the current mode */
    public static int getMode() {
        // The ordinal follows declaration order: USE_USERNAME 0, USE_OTP 1, FAILURE 2. Reordering
        // the constants changes this value.
        return current().ordinal();
    }

    public static boolean useUsernamePassword() {
        return current() == USE_USERNAME;
    }

    public static boolean useOtp() {
        return current() == USE_OTP;
    }

    /** OTP login goes through LoginActivity before the home screen. */
    public static boolean isLoginRequired() {
        return useOtp();
    }
}
