package com.ba.mobile.android.primo.api.push;

public class ProfileMimeTypes {
    // MIME types of the app's custom contact profile rows.

    public final static Integer DEFAULT_LIMIT = 20;

    /**
     * The "vnd.android.cursor.item/" prefix marks a single-row item type under Android's
     * content-provider convention.
     */
    public static String MIME_TYPE_CALL_PROFILE
            = "vnd.android.cursor.item/com.primo.mobile.android.app.profile.call";
    public static String MIME_TYPE_IM_PROFILE
            = "vnd.android.cursor.item/com.primo.mobile.android.app.profile.im";


}
