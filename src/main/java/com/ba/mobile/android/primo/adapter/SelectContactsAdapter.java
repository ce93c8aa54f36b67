/*
 * Shows a list of contacts with optional check boxes and a text filter, keeping each contact's
 * selection on its device contact rather than in the adapter. The full list and the visible list
 * start as the same object. ContactFilter builds a new visible list from the full one on a worker
 * thread, and publishResults swaps it in under a shared lock and redraws. getView binds rows from
 * the visible list, while clearSelection and getSelectedContacts walk the full list, so selections
 * persist across filtering.
 */
package com.ba.mobile.android.primo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;

public class SelectContactsAdapter extends ArrayAdapter {

	private static final String TAG = "w";
	/**
	 * Shared by performFiltering, which runs off the UI thread, and publishResults, so a filter
	 * pass and the swap of the visible list don't interleave.
	 */
	private final Object filterLock = new Object();
	private final Context context;
	/**
	 * Full, unfiltered list given to the constructor; filtering never replaces it, and every
	 * filter pass and selection query reads it.
	 */
	private final ArrayList<Contact> contacts;
	private ContactFilter filter;
	/**
	 * Rows currently shown; the same object as contacts until the first filter result replaces it
	 * with a new list.
	 */
	private ArrayList<Contact> visibleContacts;
	/**
	 * When true, check boxes are hidden and the filter matches on source id instead of device id.
	 */
	private boolean hideCheckBoxes;

	public class ContactViewHolder {
		public TextView nameText;

		public CheckBox checkBox;

		public ImageView avatar;

		/**
		 * Rewritten on every bind, so a recycled row's check box listener reads the position the
		 * row shows now.
		 */
		public int position;
	}

	/**
	 * Clears over the full list, including contacts hidden by the filter; rows already on screen
	 * show the change only when they are bound again.
	 */
	public void clearSelection() {
		for (Contact contact : contacts) {
			if (contact != null && contact.getDeviceContact() != null) {
				if (contact.getDeviceContact().isSelected()) {
					contact.getDeviceContact().setSelected(false);
				}
			}
		}
	}

	public SelectContactsAdapter(Context context, ArrayList<Contact> values,
								 boolean hideCheckBoxes) {
		super(context, R.layout.adapter_select_contacts, values);
		this.context = context;
		this.contacts = values;
		filter = new ContactFilter();
		visibleContacts = values;
		this.hideCheckBoxes = hideCheckBoxes;

	}

	@Override
	public int getCount() {
		// A null visible list counts as zero rows.
		if (visibleContacts != null) {
			return visibleContacts.size();
		} else {
			return 0;
		}
	}

	public Contact getContact(int position) {
		return visibleContacts.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getContact(position);
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final TextView nameText;
		final CheckBox checkBox;
		final ImageView avatar;

		final CheckBox toggle;

		View rowView = convertView;
		// New rows get a holder stored as the view tag; recycled rows reuse the views cached in
		// that holder instead of looking them up again.
		if (rowView == null) {
			rowView = LayoutInflater.from(context).inflate(
					R.layout.adapter_select_contacts, parent, false);
			ContactViewHolder viewHolder = new ContactViewHolder();

			nameText = (TextView) rowView.findViewById(R.id.contact_name);

			checkBox = (CheckBox) rowView.findViewById(R.id.select);
			avatar = (ImageView) rowView.findViewById(R.id.iconPrimo);

			viewHolder.nameText = nameText;
			viewHolder.checkBox = checkBox;
			viewHolder.avatar = avatar;

			rowView.setTag(viewHolder);
		} else {
			ContactViewHolder viewHolder = (ContactViewHolder) rowView.getTag();
			nameText = viewHolder.nameText;

			checkBox = viewHolder.checkBox;
			avatar = viewHolder.avatar;
		}
		ContactViewHolder holder = (ContactViewHolder) rowView.getTag();
		holder.position = position;

		// the check box carries its holder so the click listener can find the row
		checkBox.setTag(holder);

		final Contact appContact = visibleContacts.get(position);
		final com.ba.mobile.android.primo.contacts.Contact devContact = appContact.getDeviceContact();
		boolean hasContact = (devContact != null) ? true : false;

		Bitmap avatarD = appContact.getPhoto();
		// Cleared first so a recycled row never keeps the previous contact's photo when this
		// contact has none.
		avatar.setImageDrawable(null);
		if (hasContact) {
			nameText.setText(appContact.getFullName());
			if (avatarD != null) {
				avatar.setImageBitmap(avatarD);
			}
		} else {
			try {
				nameText.setText(appContact.getFullName());
			} catch (Exception e) {
				LogManager.getInstance().logWithError(
						3,
						TAG,
						"appContact.getPhoneAbContact().getContactFullName()",
						e);
			}
		}

		toggle = checkBox;

		// INVISIBLE keeps the check box's space in the row, so names stay aligned whether or not
		// boxes are shown.
		if (this.hideCheckBoxes) {
			checkBox.setVisibility(View.INVISIBLE);
		} else {
			// A fresh listener is attached on each bind; it looks the contact up through the
			// holder's current position, so it follows recycled rows and a visible list changed by
			// filtering.
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final CheckBox checkbox = (CheckBox) v;
					final ContactViewHolder holder = (ContactViewHolder) checkbox
							.getTag();
					int pos = holder.position;

					final Contact cont = visibleContacts.get(pos);
					final com.ba.mobile.android.primo.contacts.Contact devContact = cont.getDeviceContact();

					if (toggle.isChecked()) {
						devContact.setSelected(true);
					} else {
						devContact.setSelected(false);
					}

				}
			});

			// setChecked does not fire the click listener, so restoring the stored state here
			// doesn't write the selection back.
			checkBox.setChecked(devContact.isSelected());
		}
		return rowView;
	}

	/**
	 * Reads the full list, so contacts that are selected but hidden by the current filter are
	 * returned too.
	 */
	public List<Contact> getSelectedContacts() {
		List<Contact> returnedContacts = new ArrayList<Contact>();
		for (Contact contact : contacts) {
			if (contact.getDeviceContact().isSelected()) {
				returnedContacts.add(contact);
			}
		}
		return returnedContacts;
	}

	private class ContactFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			// Matching is a case-insensitive substring test, not a prefix test: for prefix "LI"
			// the id "alice@host" matches because "alice" contains "li". An empty prefix matches
			// every contact whose id is non-null.
			final String prefixString = prefix.toString().toLowerCase();
			final FilterResults results = new FilterResults();
			synchronized (filterLock) {
				List<Contact> localValues = contacts;

				final int count = localValues.size();
				final ArrayList<Contact> newValues = new ArrayList<Contact>(
						count);
				String value = null;
				for (int i = 0; i < count; i++) {
					if (hideCheckBoxes) {
						value = localValues.get(i).getSourceId();
					} else {
						value = localValues.get(i).getDeviceId();
					}

					// only the part before "@" is matched
					if (value != null) {
						if (value.split("@")[0].toLowerCase().contains(
								prefixString)) {
							newValues.add(localValues.get(i));
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
				return results;
			}
		}

		@Override
		protected void publishResults(CharSequence constraint,
									  FilterResults results) {
			synchronized (filterLock) {
				// Only the visible list is replaced; contacts stays untouched, so each later
				// filter starts again from the full list.
				visibleContacts = (ArrayList<Contact>) results.values;
				notifyDataSetChanged();
			}
		}

	}
}
