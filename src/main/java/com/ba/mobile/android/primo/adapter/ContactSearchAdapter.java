/*
 * Shows ContactHolder search results as rows with the contact's name, presence icon, photo and the
 * holder's label, reusing views through a ContactSearchViewHolder kept in the row tag. While the
 * busy flag is set, a contact that presence reports as offline gets a separately inflated
 * null-item layout in place of a normal row.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.model.ContactHolder;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class ContactSearchAdapter extends ArrayAdapter<ContactHolder> {

    private final Context context;
    private final ArrayList<ContactHolder> contacts;
    private Typeface typeface;
    public static final String TAG = "j";
    private volatile boolean busy = false;


    public ContactSearchAdapter(Activity activity, ArrayList<ContactHolder> contacts) {
        // Unlike ContactAdapter, this adapter uses the activity itself as its context.
        super(activity, R.layout.adapter_contact_search, contacts);

        this.context = activity;
        this.contacts = contacts;

        typeface = PrimoApplication.getInstance().getRegularTypeface();
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactHolder contactHolder = contacts.get(position);
        final Contact contact = contactHolder.getContact();
        // The offline check runs only while busy is true.
        if (busy && SipPresenceManager.getInstance().isUserOffline(contact))
            return LayoutInflater.from(context).inflate(R.layout.adapter_null_item, parent, false);

        View rowView = convertView;

        TextView nameText;
        TextView subtitleText;
        ImageView statusIcon;
        ImageView avatarIcon;

        if (rowView == null) {
            rowView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_contact_search, parent, false);

            ContactSearchViewHolder viewHolder = new ContactSearchViewHolder();

            nameText = (TextView) rowView.findViewById(R.id.contact_name);
            nameText.setTypeface(typeface);

            // The subtitle view is looked up with an id from the com.zendesk.sdk resources.
            subtitleText = (TextView) rowView.findViewById(com.zendesk.sdk.R.id.text2);

            statusIcon = (ImageView) rowView.findViewById(R.id.statusIcon);

            avatarIcon = (ImageView) rowView.findViewById(R.id.iconPrimo);

            viewHolder.nameText = nameText;
            viewHolder.subtitleText = subtitleText;
            viewHolder.statusIcon = statusIcon;

            viewHolder.avatarIcon = avatarIcon;
            rowView.setTag(viewHolder);
        } else {
            ContactSearchViewHolder viewHolder = (ContactSearchViewHolder) rowView.getTag();
            nameText = viewHolder.nameText;
            subtitleText = viewHolder.subtitleText;
            statusIcon = viewHolder.statusIcon;
            avatarIcon = viewHolder.avatarIcon;
        }


        SipPresenceManager
                .getInstance()
                .showPresenceIcon(contact, statusIcon);

        nameText.setText(contact.getFullName());
        nameText.setTextColor(ContextCompat.getColor(context, R.color.black));

        // Only device contacts keep the presence icon visible; others have it hidden but still
        // taking up space.
        if (contact.isDeviceContact()) {
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.INVISIBLE);
        }


        Bitmap photo = contact.getPhoto();

        // Both branches set the circle background; only the image differs, either the contact's
        // bitmap or the placeholder resource.
        if (photo != null) {
            avatarIcon.setImageBitmap(photo);
            avatarIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.img_contact_circle));

        } else {
            avatarIcon.setBackground(ContextCompat.getDrawable(context, R.drawable.img_contact_circle));
            avatarIcon.setImageResource(R.drawable.contact_image);
        }


        // The subtitle is the holder's label, not a field of the contact.
        subtitleText.setText(contactHolder.getLabel());

        rowView.setBackgroundColor(0xf3f3f3);
        return rowView;
    }

    public class ContactSearchViewHolder {
        public TextView nameText;
        public TextView subtitleText;
        public ImageView statusIcon;
        public ImageView avatarIcon;
    }
}
