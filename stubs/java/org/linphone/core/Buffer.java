// Stand-in for liblinphone 4.x (org.linphone.core), which no registry serves: an in-process SIP core, no SIP on the wire.
package org.linphone.core;

/** Opaque here: the in-process core never creates one; it only appears in listener signatures. */
public interface Buffer {
}
