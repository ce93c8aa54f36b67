/*
 * Reads a result-set element and its "complete" attribute into a MamFinElement wrapping an RSMSet.
 * Child elements are handled by name, and unknown ones are passed over. The method returns when
 * the element's own end tag is reached. Numeric fields keep -1 and text fields null when their
 * child is absent.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import java.io.IOException;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.messaging.xmpp.packet.MamFinElement;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an RSM set together with the "complete" flag into a MamFinElement.
 */
public class RsmSetProvider extends ExtensionElementProvider<MamFinElement> {
    private static final String TAG = "d";

    @Override
    public MamFinElement parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        String after = null;
        String before = null;
        String first = null;
        String last = null;
        // -1 marks each numeric field as not present.
        int index = -1;
        int firstIndex = -1;
        int max = -1;
        int count = -1;
        // Taken before next() advances past the start tag that carries it. Absent or any value
        // other than "true" (case ignored) counts as not complete; for example "TRUE" gives true
        // and "1" gives false.
        String complete = parser.getAttributeValue("", "complete");
        boolean isComplete =  complete != null && complete.equalsIgnoreCase("true");
        while (true) {
            int eventType = parser.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    switch (name) {
                        case "after":
                            after = parser.nextText();
                            break;
                        case "before":
                            before = parser.nextText();
                            break;
                        case "count":
                            try {
                                // A non-numeric count is logged and count stays -1. The same error
                                // in index or max is not caught and ends the parse with an
                                // exception.
                                count = ParserUtils.getIntegerFromNextText(parser);
                            } catch (NumberFormatException e){
                                LogManager.getInstance().logWithError(3, TAG, "ParserUtils.getIntegerFromNextText", e);
                            }
                            break;
                        case "first":
                            // The index attribute must be read before nextText, which moves the
                            // parser off the "first" start tag. It falls back to -1 when absent.
                            firstIndex = ParserUtils.getIntegerAttribute(parser, "index", -1);
                            first = parser.nextText();
                            break;
                        case "index":
                            index = ParserUtils.getIntegerFromNextText(parser);
                            break;
                        case "last":
                            last = parser.nextText();
                            break;
                        case "max":
                            max = ParserUtils.getIntegerFromNextText(parser);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == initialDepth) {
                        // The argument order follows RSMSet's constructor (after, before, count,
                        // index, last, max, first, firstIndex), which differs from the order the
                        // fields are declared above.
                        return new MamFinElement(new RSMSet(after, before, count, index, last, max, first, firstIndex), isComplete);
                    }
                    break;
            }
        }
    }

}
