/*
 * Shows contacts as a checkbox list and records each checkbox tap in the matching ContactState's
 * selected flag. Rows are recycled with a holder kept in the view's tag, and the holder's
 * position, refreshed on every getView, lets the click logic find the right ContactState. Keys
 * that are not phone numbers show the cached contact's full name when one exists; any other key is
 * shown as is.
 */
package com.ba.mobile.android.primo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactState;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

/**
 * An adapter for {@link ContactState} objects
 */

public class ContactSelectAdapter extends ArrayAdapter
{
    private final static String TAG = "c";
    private final Context context;
    private final ArrayList<ContactState> contacts;
    private Typeface typeface;

    /**
     * Returns the ContactState at the position, so callers of the ArrayAdapter API get the same
     * objects the list holds.
     */
    @Override
    public Object getItem(int position)
    {
        return getContact(position);
    }

    public class ContactViewHolder
    {
        public TextView nameView;
        public CheckBox checkBox;
        public int position;
    }

    /**
     * The list is kept by reference, so selection changes are written into the caller's own
     * ContactState objects.
     */
    public ContactSelectAdapter(Context context, ArrayList<ContactState> contacts)
    {
        super(context, R.layout.adapter_block_contact, contacts);
        this.context = context;
        this.contacts = contacts;
        typeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public int getCount()
    {
        return this.contacts != null ? this.contacts.size() : 0;
    }

    public ContactState getContact(int position)
    {
        return this.contacts.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ContactViewHolder holder;
        TextView nameView;
        CheckBox checkBox;

        // Inflates and looks up views only for a fresh row; a recycled row reuses the views stored
        // in its holder tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.adapter_block_contact, parent, false);
            holder = new ContactViewHolder();
            nameView = (TextView) convertView.findViewById(R.id.text_contact_name);
            nameView.setTypeface(typeface);
            checkBox = (CheckBox) convertView.findViewById(R.id.select);
            holder.nameView = nameView;
            holder.checkBox = checkBox;
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
            nameView = holder.nameView;
            checkBox = holder.checkBox;
        }

        holder = (ContactViewHolder) convertView.getTag();
        // The position is refreshed on every call because a recycled view may now show a different
        // row; the checkbox carries the holder so its listener reads this value.
        holder.position = position;
        checkBox.setTag(holder);

        Contact contact = null;
        boolean hasContact = false;
        ContactState contactState = contacts.get(position);
        // Only keys that are not phone numbers are looked up in the contact cache; a missing
        // contact falls back to the raw key.
        if (PhoneNumbers.isNonNumber(contactState.getKey())) {
            contact = ContactCache.getInstance().getItemByKey(contactState.getKey());
            hasContact = true;
        }

        if (hasContact && (null != contact)) {
            nameView.setText(contact.getFullName());
        } else {
            nameView.setText(contactState.getKey());
        }

        // A final copy lets the listener read the checkbox's state; it is the same view the
        // listener is attached to.
        final CheckBox checkBoxRef = checkBox;
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CheckBox checkBox = (CheckBox) v;
                // The position is read from the tag at click time rather than captured, so it
                // follows whichever row the view currently shows.
                int position = ((ContactViewHolder) checkBox.getTag()).position;
                ContactState contact = contacts.get(position);
                contact.setSelected(checkBoxRef.isChecked());
            }
        });

        // Restoring the checked state doesn't fire the OnClickListener, because that only runs on
        // a user click. Binding therefore never writes back to setSelected.
        checkBox.setChecked(contactState.isSelected());
        return convertView;
    }

}
