// Stand-in for Fabric, the kit loader that starts Crashlytics: remembers the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static volatile List<Object> kits = Collections.emptyList();

    public static void with(Context context, Object... kitList) {
        kits = Collections.unmodifiableList(Arrays.asList(kitList));
    }
}
