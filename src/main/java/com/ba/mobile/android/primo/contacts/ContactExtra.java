/*
 * Adds locally kept state to the Contact base type: a pinned flag exposed as isSelected and
 * setSelected, a timestamp, flag, rank, label, nickname, notes, title, and deletion and sync
 * state. The two constructors that take arguments pass them straight to the base constructors.
 * Only the no-argument constructor sets pinned, to false, which is also the default value of a
 * boolean field.
 */
package com.ba.mobile.android.primo.contacts;

import com.ba.mobile.android.primo.api.account2.Contact;

public class ContactExtra extends Contact
{
	private boolean pinned;
	private long timestamp;
    private boolean flagged;
    private int rank;

    /**
     * ContactSyncManager stores a base64 image here, which updateAvatarAndBroadcast later decodes
     * into the avatar.
     */
    private String label;
    /**
     * Read and written through getNickname and setNickname; ContactSyncManager stores the saved
     * avatar file path here.
     */
    private String nickname2;
    
    /**
     * ContactSyncManager writes the avatar URL from a download here.
     */
    private String notes;
    private String title;

    private boolean deleted;
    private int syncState;

    public ContactExtra()
    {
    	this.pinned = false;
    }

    public ContactExtra(String sn, String g1, String g2, String g3) 
    {
		super(sn, g1, g2, g3);
	}

    public ContactExtra(String fn, String ln, String rc, String cr, String db) 
    {
        super(fn, ln, rc, cr, db);
    }

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

    public boolean isFlagged()
    {
        return flagged;
    }

    public void setFlagged(boolean flagged)
    {
        this.flagged = flagged;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getNickname()
    {
        return nickname2;
    }

    public void setNickname(String nickname)
    {
        this.nickname2 = nickname;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

	/**
	 * Reads the pinned field; selection and pinning share this one flag.
	 */
	public boolean isSelected() 
	{
		return pinned;
	}

	public void setSelected(boolean selected)
	{
		this.pinned = selected;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    /**
     * 1 once the contact has been sent to the server (the stored flag column).
     */
    public int getSyncState()
    {
        return syncState;
    }

    public void setSyncState(int syncState)
    {
        this.syncState = syncState;
    }
}
