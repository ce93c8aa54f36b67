/*
 * Holds the greetings as VoiceData items, and getGreetings returns that same list.
 */
package com.ba.mobile.android.primo.api.response;

import com.ba.mobile.android.primo.api.model.VoiceData;

import java.util.List;

public class GreetingListResponse {

    private List<VoiceData> greetings;

    public List<VoiceData> getGreetings() {
        return greetings;
    }
}
