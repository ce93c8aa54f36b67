// Stand-in for MoPub's argument checks (com.mopub.common.Preconditions).
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

public final class Preconditions {

    private Preconditions() {
    }

    public static final class NoThrow {

        private NoThrow() {
        }

        /** @return false (and logs) when the reference is null */
        public static boolean checkNotNull(Object reference, String errorMessage) {
            if (reference == null) {
                MoPubLog.d(errorMessage);
                return false;
            }
            return true;
        }
    }
}
