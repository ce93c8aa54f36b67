/*
 * Runs loading at startup through a single shared instance. start loads the stored contact cache,
 * and when that finishes it loads phone contacts if none are loaded yet, tracking progress in a
 * state field.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;

import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.PhoneContactsCache;

/**
 * Class contain methods executed on application startup.
 */

public class StartupHelper
{
    /**
     * 0 before start, 1 while loading runs, and 2 once the contact cache callback has run.
     */
    private int state;

    private static StartupHelper instance = null;

    private StartupHelper()
    {

    }

    public static synchronized StartupHelper getInstance()
    {
        if (null == instance) {
            instance = new StartupHelper();
        }
        return instance;
    }

    /**
     * The activity is captured by the callback and passed to PhoneContactsCache.loadContacts.
     */
    public void start(final Activity activity)
    {

        state = 1;

        // load persistent contacts
        ContactCache.getInstance().load(new Callback()
        {
            @Override
            public void onDone()
            {
                if (PhoneContactsCache.getInstance().getSortedContacts() == null) {
                    // phone contacts are not loaded yet
                    PhoneContactsCache.getInstance().loadContacts(activity);
                }
                state = 2;
            }
        }, false);

    }

    public interface Callback
    {
        void onDone();

    }

}
