/*
 * Groups the MAM archiving settings. The enum constants are lowercase, so name() and valueOf() use
 * the same lowercase text as the values.
 */
package com.ba.mobile.android.primo.messaging.xmpp.mam;

/**
 * The archiving preferences of MAM (XEP-0313).
 */
public class MamPreferences {

    /**
     * The default archiving behaviour sent and read in the prefs element.
     */
    public enum MamDefaultType {
        always,
        never,
        roster
    }
}
