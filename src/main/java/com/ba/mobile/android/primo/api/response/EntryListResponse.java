/*
 * Holds a list of VoiceMailMessage entries, and getEntries hands back that same list instance.
 */
package com.ba.mobile.android.primo.api.response;

import com.ba.mobile.android.primo.api.model.VoiceMailMessage;

import java.util.List;

public class EntryListResponse {

    private List<VoiceMailMessage> entries;

    public List<VoiceMailMessage> getEntries() {
        return entries;
    }

}
