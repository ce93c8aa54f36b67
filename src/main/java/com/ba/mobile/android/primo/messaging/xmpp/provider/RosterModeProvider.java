/*
 * Reads the "default" attribute of a MAM preferences IQ into a MamDefaultType, then skips
 * everything inside until the IQ's own end tag. It returns a MamPrefsIQ built from that value
 * alone.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import com.ba.mobile.android.primo.messaging.xmpp.mam.MamPreferences.MamDefaultType;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MamPrefsIQ;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse archive prefs
 *
 */
public class RosterModeProvider extends IQProvider<MamPrefsIQ> {
    private static final String TAG = "f";

    @Override
    public MamPrefsIQ parse(XmlPullParser xmlPullParser, int i) throws IOException, XmlPullParserException {
        // Stays null when the attribute is missing or is not "roster", "always" or "never" (any
        // case).
        MamDefaultType default_ = null;

        // The attribute is read before the first next() call, while the parser is still on the
        // start tag that holds it.
        String d = xmlPullParser.getAttributeValue("", "default");
        if (d != null) {
            if (d.equalsIgnoreCase("roster")) default_ = MamDefaultType.roster;
            else if (d.equalsIgnoreCase("always")) default_ = MamDefaultType.always;
            else if (d.equalsIgnoreCase("never")) default_ = MamDefaultType.never;
        }

        while (true) {
            int eventType = xmlPullParser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = xmlPullParser.getName();
                    // No child element name is handled, so child elements and their contents
                    // contribute nothing to the result.
                    switch (name) {
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Only the end tag at the starting depth ends parsing. For example, with i = 1
                    // a nested end tag at depth 2 is skipped.
                    if (xmlPullParser.getDepth() == i) {
                        return new MamPrefsIQ(default_);
                    }
                    break;

            }
        }
    }
}
