/*
 * Shows a list of blocked user keys, resolving each to a cached contact's name and avatar where
 * possible, and lets the user unblock one through a two-step delete control. The constructor wraps
 * each key in a Tag whose selected flag decides whether a row shows its delete circle.
 * setAllSelected sets that flag on every row and rebinds, and hasSelection reports whether any row
 * is flagged. Tapping the circle reveals the delete layout, and tapping that layout unblocks the
 * user over the XMPP connection, drops the row and refreshes the whole list.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.model.Tag;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BlockedUsersAdapter extends RecyclerView.Adapter {
	private Context context;
	/**
	 * The adapter's own rows; the constructor only reads the list it is given, so removing a row
	 * here never changes the caller's list.
	 */
	private final List<Tag> blockedUsers = new ArrayList<>();


	public static class BlockedViewHolder extends RecyclerView.ViewHolder {
		public TextView nameView;
		public ImageView avatarView;
		public LinearLayout deleteCircle;
		public LinearLayout deleteLayout;
		/**
		 * Row index written on every bind and read back by the delete layout's click listener to
		 * find which Tag to unblock.
		 */
		public int position;

		BlockedViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView) itemView.findViewById(R.id.text_contact_name);
			avatarView = (ImageView) itemView.findViewById(R.id.iconPrimo);
			nameView.setTypeface(PrimoApplication.getInstance().getRegularTypeface());
			deleteLayout = (LinearLayout) itemView.findViewById(R.id.block_delete_layout);
			deleteCircle = (LinearLayout) itemView.findViewById(R.id.block_delete_circle_wrapper);

			//todo: check for RTL instead using current locale
			if (RtlLocales.isRtl(Locale.getDefault())) {
				nameView.setGravity(Gravity.END);
			} else {
				nameView.setGravity(Gravity.START);
			}
		}

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((BlockedViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public BlockedUsersAdapter(Activity mContext, List<String> blockedUserList) {
		// Keeps the application context rather than the activity; it is used to inflate rows and
		// resolve colours.
		context = mContext.getApplicationContext();
		for(String s : blockedUserList){
			blockedUsers.add(new Tag(s));
		}
	}

	public BlockedViewHolder createHolder(ViewGroup parent, int viewType) {
		BlockedViewHolder holder;
		View v = LayoutInflater.from(context).inflate(R.layout.adapter_block_list, parent, false);
		holder = new BlockedViewHolder(v);
		v.setTag(holder);
		return holder;
	}

	public void bindViewHolder(BlockedViewHolder holder, int position) {
		Contact contact = null;
		boolean hasContact = false;
		String mNumber = blockedUsers.get(position).getText();
		// Only keys that are not phone numbers are looked up in the contact cache; a phone number,
		// or a key with no cached contact, falls back to showing the raw key with no avatar.
		if (PhoneNumbers.isNonNumber(mNumber)) {
			contact = ContactCache.getInstance().getItemByKey(mNumber);
			hasContact = true;
		}
		
		// A selected row shows the delete circle and leaves the delete layout's visibility as it
		// was, so the layout appears only after the circle is tapped; an unselected row hides
		// both.
		if(blockedUsers.get(position).isSelected()){
			holder.deleteCircle.setVisibility(View.VISIBLE);
		} else {
			holder.deleteCircle.setVisibility(View.GONE);
			holder.deleteLayout.setVisibility(View.GONE);
		}

		// Listeners are recreated on every bind and fetch the holder from the clicked view's tag,
		// which is set at the end of this method, instead of capturing it.
		holder.deleteCircle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinearLayout p = (LinearLayout)view;
				BlockedViewHolder holder = (BlockedViewHolder)p.getTag();
				holder.deleteLayout.setVisibility(View.VISIBLE);
			}
		});

		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinearLayout p = (LinearLayout)view;
				BlockedViewHolder holder = (BlockedViewHolder)p.getTag();
				// The index comes from the holder's stored position, so it matches the row most
				// recently bound to this view.
				int mPosition = holder.position;
				holder.deleteLayout.setVisibility(View.GONE);
				Tag blockedUserTag = blockedUsers.get(mPosition);
				// Unblocks using the Tag's text, the same key that was shown or looked up above,
				// before the row is removed locally.
				SmackConnection.getInstance().unBlockUserWithJID(blockedUserTag.getText());
				blockedUsers.remove(blockedUserTag);
				// A full refresh is used because the removal shifts every later index; the
				// positions stored in holders are rewritten when the rows rebind.
				notifyDataSetChanged();
				AnalyticsTracker.getInstance().trackEvent("Delete Blocked Users");
			}
		});

		if (hasContact && (null != contact)) {
			holder.position = position;
			holder.nameView.setText(contact.getFullName());
			holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.black));
			holder.avatarView.setVisibility(View.VISIBLE);
			if (null != contact.getDeviceContact()) {
				ImageLoader.getInstance().loadImage(holder.avatarView, R.drawable.contact_image, R.drawable.img_contact_circle, contact.getDeviceContact().getSmallUrlOrLarge());
			} else {
				ImageLoader.getInstance().loadLocalImage(holder.avatarView, R.drawable.contact_image, R.drawable.img_contact_circle, contact.getPhotoUri());
			}
		} else {
			holder.position = position;
			holder.nameView.setText(mNumber);
			holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.black));
			holder.avatarView.setVisibility(View.GONE);
		}
		// These tags are set after the listeners are attached, but the listeners read them only at
		// click time, so the order within the bind does not matter.
		holder.deleteLayout.setTag(holder);
		holder.deleteCircle.setTag(holder);
	}


	@Override
	public int getItemCount() {
		return blockedUsers != null ? blockedUsers.size() : 0;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	public void setAllSelected(boolean allSelected){
		// Walks the rows from last to first setting each flag, then rebinds all rows so the
		// circles appear or disappear; an empty list only triggers the refresh.
		int size = blockedUsers.size();
		if(size > 0) {
			for (int i = size-1; i >= 0; i--) {
				Tag blockedUserTag = blockedUsers.get(i);
				blockedUserTag.setSelected(allSelected);
			}
		}
		notifyDataSetChanged();
	}

	public boolean hasSelection(){
		// Returns true as soon as a selected Tag is found while scanning from the end, and false
		// for an empty list.
		int size = blockedUsers.size();
		boolean hasSelected = false;
		if(size > 0) {
			for (int i = size-1; i >= 0; i--) {
				Tag blockedUserTag = blockedUsers.get(i);
				if(blockedUserTag.isSelected()){
					hasSelected = true;
					break;
				}
			}
		}
		return hasSelected;
	}

}
