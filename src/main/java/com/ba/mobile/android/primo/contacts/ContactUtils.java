/*
 * Static helpers for contacts: one pairs a primo contact with its address book entry in the model
 * Contact, the other removes one fixed SIP domain from an address.
 */
package com.ba.mobile.android.primo.contacts;

public class ContactUtils
{
	public static com.ba.mobile.android.primo.contacts.model.Contact createPrimoContact(Contact primoContact, ContactEntry deviceContact)
	{
		// Both arguments go unchanged to the model Contact constructor.
		return new com.ba.mobile.android.primo.contacts.model.Contact(primoContact, deviceContact);
	}

    // Returns only the user part of an address on the SIP domain
	public static String stripSipDomain(String contactId)
    {
        if(contactId != null && contactId.contains("@"))
        {
            String splitfirst[] = contactId.split("@");
            if(splitfirst.length > 1)
            {
                String xmppdomain = splitfirst[1];
                if(xmppdomain.equals("sip.messenger.example"))
                {
                    String[] split = contactId.split("@");
                    contactId = split[0];
                }
            }
        }

        return contactId;
    }

}
