// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

public enum Reason {
    /**
     * A small subset of liblinphone's reasons; other SIP failure causes cannot be expressed here.
     */
    None, Unknown, IOError, NotAcceptable, Forbidden, Declined, NotFound, NotAnswered, Busy, TemporarilyUnavailable
}
