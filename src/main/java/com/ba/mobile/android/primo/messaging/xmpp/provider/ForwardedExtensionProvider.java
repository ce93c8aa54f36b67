/*
 * Unwraps a container element by finding a "forwarded" child in "urn:xmpp:forward:0" and
 * delegating its parsing to Smack's ForwardedProvider. Failures and unexpected elements are only
 * logged. The method returns null when nothing parsed, or the last successful result, once the
 * container's own end tag is reached.
 */
package com.ba.mobile.android.primo.messaging.xmpp.provider;

import java.io.IOException;

import com.ba.mobile.android.primo.account.LogManager;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ForwardedExtensionProvider extends ExtensionElementProvider<Forwarded>{

    /**
     * Log entries are tagged with Smack's ForwardedProvider class name rather than this class's
     * name.
     */
    private static final String TAG = ForwardedProvider.class.getName();


    @Override
    public Forwarded parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {

        Forwarded result = null;

        // The loop exits only by returning at the end tag of matching depth, or by an exception
        // from the parser itself.
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName();
                    String namespace = parser.getNamespace();

                    switch (elementName) {
                        case "forwarded":
                            if("urn:xmpp:forward:0".equals(namespace)) {
                                try {
                                    // The delegate gets the current depth so it stops at the
                                    // forwarded element's own end tag, and the scan here resumes
                                    // after it. If it throws, the error is logged and result keeps
                                    // its previous value.
                                    result = new ForwardedProvider().parse(parser, parser.getDepth());
                                } catch (Exception e) {
                                    LogManager.getInstance().logEntry(1, -3, TAG, "parsing result  failed ");
                                }
                            }else{
                                LogManager.getInstance().logEntry(1, -3, TAG, "parsing result  failed ");
                            }
                            break;
                        // This branch also sees the start tags nested inside a forwarded element
                        // whose namespace did not match or whose parsing failed, so each such
                        // nested element produces a log entry.
                        default:
                            LogManager.getInstance().logEntry(1, -3, TAG, "Unsupported forwarded packet type: " + elementName);
                            break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // At an end tag, getDepth equals the depth of the matching start tag. Only the
                    // container's own end tag ends the scan; nested end tags are passed over.
                    if (parser.getDepth() == initialDepth) {
                        return result;
                    }
                    break;
            }
        }
    }
}
