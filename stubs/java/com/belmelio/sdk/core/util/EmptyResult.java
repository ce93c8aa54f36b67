// Stand-in for the belmelio SDK core's empty result marker value.
package com.belmelio.sdk.core.util;

public enum EmptyResult {
    INSTANCE
}
