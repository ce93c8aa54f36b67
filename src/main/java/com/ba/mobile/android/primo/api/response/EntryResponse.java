/*
 * Holds a single VoiceMailMessage entry and returns it as is.
 */
package com.ba.mobile.android.primo.api.response;

import com.ba.mobile.android.primo.api.model.VoiceMailMessage;

public class EntryResponse {

    private VoiceMailMessage entry;

    public VoiceMailMessage getEntry() {
        return entry;
    }
}
