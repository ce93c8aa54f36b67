/*
 * Empty marker interface that declares no methods; FetchHistoryTask implements it.
 */
package com.ba.mobile.android.primo.messaging.xmpp.handler;

public interface ChatEntity {
}
