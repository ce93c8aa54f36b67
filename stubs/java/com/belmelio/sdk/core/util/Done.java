// Stand-in for the belmelio SDK core's "step finished" marker value.
package com.belmelio.sdk.core.util;

public enum Done {
    INSTANCE
}
