/*
 * Callback signalled when a contact list load starts and when it delivers results.
 */
package com.ba.mobile.android.primo.callback;

import com.ba.mobile.android.primo.contacts.model.Contact;

import java.util.List;

public interface ListLoadListener {
    void onLoaded(String key, List<Contact> list, String entryPoint);
    void onLoadStart();
}
