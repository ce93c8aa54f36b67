// Stand-in for the belmelio ads SDK's ad formats.
package com.belmelio.ads;

public enum AdFormat {
    NATIVE
}
