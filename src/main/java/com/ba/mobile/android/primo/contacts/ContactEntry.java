/*
 * Holds one contact from the address book, adding alternate phone and email lists, a user id,
 * display and photo fields, and hidden and device flags on top of ContactExtra. The sync
 * constructor stamps the entry with the sync start time and sets co from
 * DeviceInfo.generateDeviceUuid. The other methods flatten the entry into lists or strings:
 * getAllPhones and getPrimaryNumbers gather m1 to m3, and getSearchableName and buildFullName join
 * fields with no separator.
 */
package com.ba.mobile.android.primo.contacts;

import android.content.Context;
import android.net.Uri;

import com.ba.mobile.android.primo.api.push.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactEntry extends ContactExtra 
{
    /**
     * Extra numbers beyond m1 to m3; getAltPhones hands out this same list object, so callers fill
     * or change it in place.
     */
    private List<String> altPhones = new ArrayList<String>();
    private List<String> altEmails = new ArrayList<String>();

    private String userId;
	private String displayName;
	private Uri photoUri;
	private boolean hidden;
	private String thumbnailUri;
	private boolean deviceContact;

    public ContactEntry()
    {
    }

    /**
     * Used when entries are built during a sync: the timestamp records when that sync began.
     */
    public ContactEntry(String userId, long syncStartTime, Context context)
    {
        this.userId = userId;

        setTimestamp(syncStartTime);

        setCo(DeviceInfo.generateDeviceUuid(context));
    }

    /**
     * Unlike getPrimaryNumbers, this keeps empty strings and appends the alternates; for example
     * m1 "1", m2 null, m3 "" and alternates ["2"] give ["1", "", "2"].
     */
    public List<String> getAllPhones()
    {
        List<String> allPhones = new ArrayList<String>();

        if (m1 != null) {
            allPhones.add(m1);
        }
        if (m2 != null) {
            allPhones.add(m2);
        }
        if (m3 != null) {
            allPhones.add(m3);
        }

        if (altPhones != null && !altPhones.isEmpty()) {
            allPhones.addAll(altPhones);
        }

        return allPhones;
    }

    public List<String> getAltPhones()
    {
        return altPhones;
    }

    public List<String> getAltEmails()
    {
        return altEmails;
    }

    public String getDisplayName()
    {
        return displayName;
    }

	public String getUserId() 
	{
		return userId;
	}
	
	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public Uri getPhotoUri()
	{
		return photoUri;
	}
	
	public void setPhotoUri(Uri photoUri)
	{
		this.photoUri = photoUri;
	}
	
	public String getThumbnailUri()
	{
		return thumbnailUri;
	}

	public void setThumbnailUri(String thumbnailUri)
	{
		this.thumbnailUri = thumbnailUri;
	}

	/**
	 * Whether the entry comes from this device's address book.
	 */
	public void setDeviceContact(boolean deviceContact)
	{
		this.deviceContact = deviceContact;
	}

	/**
	 * The non-empty numbers of m1 to m3, in that order, without the alternates.
	 */
	public List<String> getPrimaryNumbers()
	{
		List<String> numbers = new ArrayList<String>();
		if (m1 != null && !m1.isEmpty()) {
			numbers.add(m1);
		}
		if (m2 != null && !m2.isEmpty()) {
			numbers.add(m2);
		}
		if (m3 != null && !m3.isEmpty()) {
			numbers.add(m3);
		}
		return numbers;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	/**
	 * Joins the fields with no separator, so fn "Ann" and ln "Lee" start the value as "AnnLee"; by
	 * Java string concatenation a null field appears as the text "null", and only the ends of the
	 * whole string are trimmed.
	 */
	public String getSearchableName()
	{
		String value = getFn() + getLn() + getMn() + joinAltPhones() + joinAltEmails() + getDb() + getZi() +
                getRc() + getCr() + getSr() + getFa();
		return value != null ? value.trim() : value;
	}

	/**
	 * Returns "" for a null or empty list, otherwise the alternates run together, e.g. ["12",
	 * "34"] gives "1234".
	 */
	public String joinAltPhones()
	{
        if (altPhones != null && !altPhones.isEmpty()) {
            String joinedPhones = "";
            for (String altPhone : altPhones) {
                joinedPhones += altPhone;
            }
            return joinedPhones;
        }

		return "";
	}

    public String joinAltEmails()
    {
        if (altEmails != null && !altEmails.isEmpty()) {
            String joinedEmails = "";
            for (String altEmail : altEmails) {
                joinedEmails += altEmail;
            }
            return joinedEmails;
        }

        return "";
    }

    /**
     * Starts from getContactFullName, with null treated as "", then appends every alternate phone
     * directly; full name "Ann" with alternates ["123", "456"] gives "Ann123456".
     */
    public String buildFullName()
    {
    	String fullName = getContactFullName();
    	if(fullName == null)
    	{
    		fullName = "";
    	}
    	
    	if(altPhones != null && !altPhones.isEmpty())
    	{
        	for(String phone : altPhones)
        	{
        		fullName += phone;
        	}
    	}
    	
        return fullName;
    }
}
