/*
 * Binds recent chat entries to list rows. An ad-slot item becomes a banner; any other item becomes
 * a row with the contact's name or bare number, the last message, its time and an avatar with
 * presence. Contact lookups are cached on each item, though the avatar click looks the contact up
 * again. A row can slide to reveal a delete area or, for names in selectedIds, a voice-call area,
 * by changing padding and using negative margins. setAllChecked and hasSelection read and write
 * the items' checked flags, and the delete action and refresh redraw through notifyDataSetChanged.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.account.UnreadBadgeManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.contacts.model.CallRecord;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactUtils;
import com.ba.mobile.android.primo.util2.DateTimeUtils;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.primo.mobile.android.app.R;
import com.vanniktech.emoji.EmojiTextView;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;

/**
 * Chat list rows for a list of CallHistory items. An item flagged isAdSlot renders as an ad banner
 * instead of a chat row. Each item's checked flag is its edit-mode checked state (see
 * setAllChecked and hasSelection).
 */
public class RecentChatsAdapter extends RecyclerView.Adapter<RecentChatsAdapter.RecentViewHolder> {

    /**
     * Log tag passed to LogManager for failures while binding a row.
     */
    public final static String TAG = "g";

    /**
     * Names, as returned by CallHistory.getName, whose rows bind with the voice-call area shown
     * and the row shifted left; setAllChecked empties it.
     */
    private HashSet<String> selectedIds = new HashSet<>();

    /**
     * Application context, used for inflating rows and reading colors; drawables, dimensions and
     * navigation go through activity.
     */
    private Context context;
    private Activity activity;
    /**
     * Held by reference as passed in. getItemCount treats null as empty, but the other methods
     * index it directly.
     */
    private final List<CallHistory> items;

    public RecentChatsAdapter(Activity activity, List<CallHistory> items) {
        this.context = activity.getApplicationContext();
        this.items = items;
        this.activity = activity;
    }

    /**
     * viewType is ignored: every row inflates one layout that holds both the banner and the chat
     * views, and onBindViewHolder shows one of them.
     */
    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.adapter_chats_item, viewGroup, false);
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecentViewHolder holder, int position) {


        final CallHistory recentItem = this.items.get(position);


        // Holders are recycled between ad and chat items, so each branch hides the other's main
        // view.
        if (recentItem.isAdSlot()) {
            holder.mainLayout.setVisibility(View.GONE);
            if (holder.bannerContainer != null) {
                AdManager.getInstance().showScreenAd(holder.bannerContainer, "ChatsListFragment");
            }
        } else {
            holder.bannerContainer.setVisibility(View.GONE);
            holder.mainLayout.setVisibility(View.VISIBLE);

            // The stripped number is captured by every click listener below and used as the key
            // for the cache, navigation, calls and deletion.
            final String phone = ContactUtils.stripSipDomain(recentItem.getName());

            Contact contact;

            if (!recentItem.isContactResolved()) {
                //  the contact is not already saved in recentItem -> save it now
                contact = ContactCache.getInstance().findItem(phone);
                // The contact lookup runs once per item. isContactResolved is set even when the cache
                // returns null, so a missing contact stays null on later binds and is not looked
                // up again.
                recentItem.setContactResolved(true);
                recentItem.setContact(contact);

            } else {
                contact = recentItem.getContact();
            }

            // Falls back to the bare number when no contact was found.
            String text = (contact != null) ? contact.getFullName() : phone;

            holder.nameText.setText(text);


            String message = recentItem.getNote();

            if (message == null) {
                try {
                    message = recentItem.getNote();

                } catch (Exception e) {
                    LogManager.getInstance().logWithError(3, TAG, "recentItem.getLastMessage()", e);
                }
            }

            // Unicode escapes in the note are turned into characters for the EmojiTextView. A
            // failure is logged and leaves the text the holder showed before.
            try {
                holder.messageText.setText(UnicodeEscapes.unescapeUnicode(message));

            } catch (Exception e) {
                LogManager.getInstance().logWithError(1, TAG, "EmojiTextView", e);
            }

            // A contact with a device contact shows either the fixed image for the one special
            // name, compared case-insensitively, or its remote picture with the presence layout. A
            // contact without one shows its local photo without presence. With no contact,
            // presence is hidden and the special image or the default image is used.
            if (contact != null) {
                holder.callImage.setBackground(ContextCompat.getDrawable(activity, R.drawable.img_contact_circle));
                if (contact.getDeviceContact() != null) {
                    if (phone != null && phone.equalsIgnoreCase("Primo")) {
                        holder.onlineStatusLayout.setVisibility(View.GONE);
                        holder.callImage.setImageResource(R.drawable.primo_circle_img);
                    } else {

                        holder.onlineStatusLayout.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().loadImage(holder.callImage, R.drawable.contact_image, R.drawable.img_contact_circle, contact.getDeviceContact().getSmallUrlOrLarge());
                    }

                } else {
                    ImageLoader.getInstance().loadLocalImage(holder.callImage, R.drawable.contact_image, R.drawable.img_contact_circle, contact.getPhotoUri());
                    holder.onlineStatusLayout.setVisibility(View.GONE);
                }
            } else {
                holder.onlineStatusLayout.setVisibility(View.GONE);
                if (phone != null && phone.equalsIgnoreCase("Primo")) {

                    holder.callImage.setImageResource(R.drawable.primo_circle_img);
                } else {
                    holder.callImage.setImageResource(R.drawable.contact_image);

                }
            }

            // The contact may be null here.
            SipPresenceManager.getInstance().showPresenceIcon(contact, holder.onlineStatus);


            // The record at index 0 is treated as the latest. A record dated today shows a short
            // locale time; older ones get DateTimeUtils' relative date. With no records, the time
            // text, typefaces and colors keep whatever the recycled holder last showed.
            if (recentItem.getRecords().size() > 0) {
                CallRecord lastRecord = recentItem.getRecords().get(0);

                if (DateUtils.isToday(lastRecord.getDate().getTime())) {

                    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

                    String time = timeFormat.format(lastRecord.getDate());

                    holder.timeText.setText(time);

                } else {
                    String relativeDate = DateTimeUtils.formatRelativeDate(lastRecord.getDate());
                    holder.timeText.setText(relativeDate);
                }

                applyTypeface(lastRecord, holder.nameText, holder.messageText);
                applyTextColors(lastRecord, holder.messageText, holder.timeText);
            }


            // Checked rows show the delete circle.
            if (recentItem.isChecked()) {
                holder.deleteCircle.setVisibility(View.VISIBLE);
            } else {
                holder.deleteCircle.setVisibility(View.GONE);
            }
            // Every bind closes the delete area; it reopens only through a tap on the delete
            // circle.
            holder.deleteLayout.setVisibility(View.GONE);
            holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Removes this number's recents entry, stored messages and unread badge
                    // through their managers, then redraws. The items list itself is not changed
                    // here.
                    RecentsManager.getInstance().removeChatRecentsFor(phone, -1L);

                    ChatMessagesManager.getInstance().deleteChatMessages(phone);

                    UnreadBadgeManager.getInstance().removeUnreadOfType(phone, 2);

                    notifyDataSetChanged();


                    AnalyticsTracker.getInstance().trackEvent("Delete Chat Log Entry");

                }
            });

            holder.deleteCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Pads the row's text by one margin on the left and by margin plus twice the
                    // section width on the right, then shifts the whole row left by the delete
                    // width. With a margin of 10, a section of 60 and a delete width of 80, the
                    // padding is 10 and 130 and the left margin is -80.
                    holder.userData.setPadding((int) activity.getResources().getDimension(R.dimen.recent_margin_layout_width), 0, (int) (activity.getResources().getDimension(R.dimen.recent_margin_layout_width) + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width) + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width)), 0);

                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.voiceCallLayout.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams viewButtonP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    viewButtonP.setMargins((int) -activity.getResources().getDimension(R.dimen.recent_delete_layout_width), 0, 0, 0);
                    holder.rowLayout.setLayoutParams(viewButtonP);
                }
            });


            // Fresh LayoutParams on each bind, so both branches below reset any shift left by the
            // delete circle or by a previous item.
            RelativeLayout.LayoutParams viewButtonP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The voice-call area is clickable only with a network connection and dims to alpha
            // 0.4 without one. Right padding is margin plus three section widths and the left
            // margin is minus two section widths, so a margin of 10 and a section of 60 give 190
            // and -120.
            if (selectedIds.contains(recentItem.getName())) {

                boolean isNetworkConnected = NetworkUtils.isNetworkConnected();

                holder.voiceCallLayout.setVisibility(View.VISIBLE);
                holder.voiceCallLayout.setEnabled(isNetworkConnected);
                holder.voiceCallLayout.setAlpha(isNetworkConnected ? 1.0f : 0.4f);

                holder.userData.setPadding(0, 0, (int) (activity.getResources().getDimension(R.dimen.recent_margin_layout_width) + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width) + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width) * 2), 0);

                viewButtonP.setMargins((int) (activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width) * (-2)), 0, 0, 0);
                holder.rowLayout.setLayoutParams(viewButtonP);


            } else {
                // Unselected rows get zero padding and margin, undoing any earlier shift of a
                // recycled holder.
                holder.voiceCallLayout.setVisibility(View.GONE);
                holder.userData.setPadding(0, 0, 0, 0);
                viewButtonP.setMargins(0, 0, 0, 0);
                holder.rowLayout.setLayoutParams(viewButtonP);
            }

            // Tapping the text area opens the chat for this number.
            holder.userData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    NavigationManager.getInstance(activity).showChat(phone);

                }
            });

            holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Looks the contact up again instead of using the item's cached one, so a
                    // contact added to the cache since the bind is found.
                    Contact chatContact = ContactCache.getInstance().findItem(phone);

                    // A missing contact, or one with neither a device nor a server contact, clears
                    // the current contact.
                    if (chatContact == null || chatContact.getDeviceContact() == null && chatContact.getServerContact() == null) {
                        PrimoApplication.getInstance().setOpenChatContact(null);
                    }

                    // A found contact opens its profile by primary address. Without one, the
                    // special name opens its chat and any other number opens a profile by the
                    // number.
                    if (chatContact != null) {

                        NavigationManager.getInstance(activity).showContactProfile(chatContact.getPrimaryAddress());

                    } else if (phone != null) {

                        if (!phone.equalsIgnoreCase("Primo")) {
                            NavigationManager.getInstance(activity).showContactProfile(phone);
                        } else {
                            //open chat activity for Primo
                            NavigationManager.getInstance(activity).showChat(phone);
                        }
                    }

                }
            });


            holder.voiceCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts a call to this number through CallLauncher, passing "Chat" as the
                    // source.
                    CallLauncher.getInstance().callWithFallback(phone, activity, "Chat");

                }
            });
        }
    }

    /**
     * Static, so it holds no reference to the adapter; it looks up the row's views once and gives
     * the three text views the regular typeface.
     */
    public static class RecentViewHolder extends RecyclerView.ViewHolder {

        ImageView callImage;
        ImageView onlineStatus;
        TextView nameText;
        EmojiTextView messageText;
        TextView timeText;
        RelativeLayout rowLayout;
        LinearLayout userData;
        LinearLayout deleteLayout;
        LinearLayout deleteCircle;
        LinearLayout bannerContainer;
        RelativeLayout avatarLayout;
        RelativeLayout onlineStatusLayout;
        LinearLayout voiceCallLayout;
        RelativeLayout mainLayout;

        ImageButton voiceCallButton;

        RecentViewHolder(View itemView) {
            super(itemView);

            callImage = (ImageView) itemView.findViewById(R.id.contact_call_img);
            onlineStatus = (ImageView) itemView.findViewById(R.id.online_status);

            nameText = (TextView) itemView.findViewById(R.id.contact_name_txt);
            messageText = (EmojiTextView) itemView.findViewById(R.id.contact_chat_message_txt);
            timeText = (TextView) itemView.findViewById(R.id.contact_call_time_txt);

            rowLayout = (RelativeLayout) itemView.findViewById(R.id.relative_row_layout);
            userData = (LinearLayout) itemView.findViewById(R.id.user_data);
            voiceCallLayout = (LinearLayout) itemView.findViewById(R.id.voice_call_layout);
            voiceCallButton = (ImageButton) itemView.findViewById(R.id.voice_call_btn);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.recent_delete_layout);
            deleteCircle = (LinearLayout) itemView.findViewById(R.id.recent_delete_circle_wrapper);
            avatarLayout = (RelativeLayout) itemView.findViewById(R.id.avatar);
            onlineStatusLayout = (RelativeLayout) itemView.findViewById(R.id.online_status_layout);

            nameText.setTypeface(PrimoApplication.getInstance().getRegularTypeface());
            messageText.setTypeface(PrimoApplication.getInstance().getRegularTypeface());
            timeText.setTypeface(PrimoApplication.getInstance().getRegularTypeface());

            mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_layout);

            bannerContainer = (LinearLayout) itemView.findViewById(R.id.banner_container);

        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();

        } else {
            return 0;
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }


    /**
     * An incoming last record makes the name and message bold, anything else regular. Setting both
     * cases on every bind resets recycled rows.
     */
    private void applyTypeface(CallRecord record, TextView nameText, TextView messageText) {

        if (record.isIncoming()) {

            nameText.setTypeface(PrimoApplication.getInstance().getBoldTypeface());
            messageText.setTypeface(PrimoApplication.getInstance().getBoldTypeface());

        } else {

            nameText.setTypeface(PrimoApplication.getInstance().getRegularTypeface());
            messageText.setTypeface(PrimoApplication.getInstance().getRegularTypeface());
        }


    }

    /**
     * For an incoming last record, the message uses the contact-name color and the time the
     * message-time color. For an outgoing one, both use the date color.
     */
    private void applyTextColors(CallRecord record, TextView messageText, TextView timeText) {

        boolean incoming = record.isIncoming();
        int type = record.getType();

        if (type != 4 || type != 5) {

            int nameColor = ContextCompat.getColor(context, R.color.contact_name_calls);
            int dateColor = ContextCompat.getColor(context, R.color.contact_date_calls);

            messageText.setTextColor(!incoming ? dateColor : nameColor);
            int timeColor = ContextCompat.getColor(context, R.color.contact_msg_time);
            int timeGrayColor = ContextCompat.getColor(context, R.color.contact_date_calls);
            timeText.setTextColor(!incoming ? timeGrayColor : timeColor);
        }
    }

    /**
     * Sets every item's checked state, unpins it and collapses all expanded rows, then
     * redraws. With an empty list, only the redraw happens.
     */
    public void setAllChecked(boolean isChecked) {
        int last = this.items.size();
        if (last > 0) {
            for (int i = last - 1; i >= 0; i--) {
                this.items.get(i).setChecked(isChecked);
                this.items.get(i).setPinned(false);
                selectedIds.clear();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true at the first checked item found scanning from the end, and false for an empty
     * list; selectedIds is not consulted.
     */
    public boolean hasSelection() {
        int last = this.items.size();
        if (last > 0) {
            for (int i = last - 1; i >= 0; i--) {
                if (this.items.get(i).isChecked()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Redraws every row. Contacts already resolved on items stay cached, because this does not
     * reset isContactResolved.
     */
    public void refresh() {

        notifyDataSetChanged();
    }
}
