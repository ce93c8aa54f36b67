// Stand-in for Linphone mediastreamer2 (org.linphone.mediastream), which no registry serves.
package org.linphone.mediastream;

/** Writes the joined arguments to the Android log. */
public final class Log {
    private static final String TAG = "Linphone";

    private Log() {
    }

    /**
     * Only e here; mediastreamer2's Log also offers d, i and w.
     */
    public static void e(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) {
            sb.append(o);
        }
        android.util.Log.e(TAG, sb.toString());
    }
}
