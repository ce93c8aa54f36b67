/*
 * Binds a list of CallHistory entries to RecyclerView rows, drawing each row as either an ad slot
 * or a call row with avatar, name or number, presence icon, latest-record time, call buttons and
 * delete controls. onCreateViewHolder inflates a row and wraps it in a CallViewHolder;
 * onBindViewHolder fills it and attaches fresh click and touch listeners that capture the entry's
 * stripped number and resolved contact. The calls list is shared with the caller: binding caches
 * contacts on its entries, and setAllChecked rewrites their checked and pinned flags. The
 * expandedNumbers set decides whether a row is drawn shifted sideways. Voice taps without a number
 * go through showCallOptions, which picks a number and hands it to dialNumber.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.account.UnreadBadgeManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.contacts.model.CallRecord;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactUtils;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.view.SwipeGestureListener;
import com.primo.mobile.android.app.R;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The adapter for the Calls list
 */

public class CallsAdapter extends RecyclerView.Adapter<CallsAdapter.CallViewHolder> {

    public final static String TAG = "f";
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    /**
     * Held by reference and read on every bind, so changes the caller makes to this list show up
     * after refresh(); binding also writes back into its entries.
     */
    private final List<CallHistory> calls;
    private final Activity activity;
    private Context context;
    /**
     * Keyed by the raw entry name from getName(), not the SIP-stripped number the rest of the row
     * uses; a row is drawn in the shifted layout only when its name is in this set.
     */
    private HashSet<String> expandedNumbers = new HashSet<>();


    /**
     * The activity serves as both the inflation context and the host for dialogs, navigation and
     * call launches; both typefaces are read once here and reused for every row.
     */
    public CallsAdapter(Activity activity, List<CallHistory> calls) {
        this.context = activity;
        this.calls = calls;
        this.activity = activity;
        this.regularTypeface = PrimoApplication.getInstance().getRegularTypeface();
        this.boldTypeface = PrimoApplication.getInstance().getBoldTypeface();
    }

    /**
     * attachToRoot is false because the RecyclerView adds the row view itself; passing the parent
     * still lets the row's layout params resolve against it.
     */
    public CallViewHolder createCallViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_calls_item, parent, false);
        return new CallViewHolder(v);

    }

    /**
     * Holders are recycled, so each view property a branch sets needs a matching reset in the
     * other branch, or a row can keep state from the entry it showed before.
     */
    public void bindCallViewHolder(final CallViewHolder holder, int position) {
        final CallHistory recentCall = calls.get(position);
        final Contact deviceContact;

        // Ad-slot entries are rendered as an ad, not a call row. The early return means none
        // of the call, delete or touch listeners below are attached to that holder.
        if (recentCall.isAdSlot()) {
            holder.mainLayout.setVisibility(View.GONE);
            if (holder.bannerContainer != null) {
                AdManager.getInstance().showScreenAd(holder.bannerContainer, "CallsListFragment");
            }
            return;
        }

        // Both visibilities are set because this holder may have last shown an ad slot, which
        // hides mainLayout.
        holder.bannerContainer.setVisibility(View.GONE);
        holder.mainLayout.setVisibility(View.VISIBLE);


        // Final so the listeners below can capture it; the code checks it for null in several
        // places, and those checks pick the fallback paths.
        final String number = ContactUtils.stripSipDomain(recentCall.getName());

        // The cache lookup runs once per entry: the result, even null, is stored on the entry and
        // it is marked resolved, so later binds take the else branch and never search the cache
        // again.
        if (!recentCall.isContactResolved() && recentCall.getContact() == null) {
            deviceContact = ContactCache.getInstance().findItem(number);
            recentCall.setContactResolved(true);
            recentCall.setContact(deviceContact);
        } else {
            deviceContact = recentCall.getContact();
        }

        // Rows with no matching contact show the stripped number as their title.
        holder.nameText.setText(deviceContact != null ? deviceContact.getFullName() : number);

        // The avatar comes from one of three sources: a server contact's remote small-or-large
        // URL, a local contact's photo URI, or a fixed drawable. A number equal to "Primo", in any
        // letter case, gets its own image whether or not a contact was found.
        if (deviceContact != null) {
            holder.contactImage.setBackground(ContextCompat.getDrawable(activity, R.drawable.img_contact_circle));
            if (deviceContact.getDeviceContact() != null) {
                if (number != null && number.equalsIgnoreCase("Primo"))
                    holder.contactImage.setImageResource(R.drawable.primo_circle_img);
                else
                    ImageLoader.getInstance().loadImage(holder.contactImage, R.drawable.contact_image,
                            R.drawable.img_contact_circle, deviceContact.getDeviceContact().getSmallUrlOrLarge());
            }
            else {
                ImageLoader.getInstance().loadLocalImage(holder.contactImage, R.drawable.contact_image,
                        R.drawable.img_contact_circle, deviceContact.getPhotoUri());
            }
        } else {
            if (number != null && number.equalsIgnoreCase("Primo"))
                holder.contactImage.setImageResource(R.drawable.primo_circle_img);
            else
                holder.contactImage.setImageResource(R.drawable.contact_image);
        }

        // Called even when no contact was found, so the presence helper gets a chance to clear the
        // icon a recycled holder last showed.
        SipPresenceManager.getInstance().showPresenceIcon(deviceContact, holder.onlineStatusImage);


        // Only the first record drives the time text, colours, direction icon and typeface; with
        // an empty record list this whole block is skipped and none of them are set for this row.
        if (recentCall.getRecords().size() > 0) {
            CallRecord record = recentCall.getRecords().get(0);

            // display only hours for today, otherwise display full date
            if (DateUtils.isToday(record.getDate().getTime())) {
                // Today's calls show just a short time in the default locale; older calls show the
                // long date format with no time.
                holder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(record.getDate()));
            } else {
                DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
                holder.timeText.setText(df.format(record.getDate()));
            }

            // record types 4 and 5 are shown as missed calls
            if (record.getType() == 4 || record.getType() == 5) {
                holder.timeText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.recents_missed_call));
                holder.nameText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.recents_missed_call));
            }
            else {
                holder.timeText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.contact_date_calls));
                holder.nameText.setTextColor(ContextCompat.getColor(PrimoApplication.getInstance().getApplicationContext(), R.color.contact_name_calls));
            }


            // Only types 0, 1 and 4 set a direction icon. Type 5 is coloured as missed above but
            // matches no case here, so it keeps whatever left drawable the view already had.
            switch (record.getType()) {
                case 0:
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.recent_call_incoming), null, null, null);
                    break;
                case 1:
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.recent_call_outgoing), null, null, null);
                    break;
                case 4:
                    holder.timeText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, R.drawable.recent_calls_incoming_missed), null, null, null);
                    break;
            }

            applyTypeface(record, holder.nameText, holder.timeText);
        }


        // The checked flag is the row's selection state: setAllChecked writes it and
        // hasCheckedItems reads it. Only checked rows show the delete circle.
        if (recentCall.isChecked()) {
            holder.deleteCircleWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.deleteCircleWrapper.setVisibility(View.GONE);
        }

        // The delete button is hidden on every bind and only revealed by tapping the delete
        // circle, so a recycled row never opens already showing it.
        holder.deleteLayout.setVisibility(View.GONE);
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These calls clear the recents, stored call info and unread badge for this
                // number, then redraw. Nothing here removes the entry from calls, so the refreshed
                // rows reflect whatever that list holds afterwards.
                RecentsManager.getInstance().removeCallRecentsFor(number, -1L);
                ChatMessagesManager.getInstance().deleteCallInfo(number);
                UnreadBadgeManager.getInstance().removeUnreadOfType(number, 1);
                notifyDataSetChanged();
                AnalyticsTracker.getInstance().trackEvent("Delete Call Log Entry");
            }
        });

        // Video is offered only for a server-backed contact whose user name is non-null and is not
        // "Primo". Disabled buttons are dimmed to 0.2 alpha, and a disabled view consumes taps
        // without firing its click listener.
        if (deviceContact != null && deviceContact.getDeviceContact() != null && deviceContact.getDeviceContact().getUserName() != null && !deviceContact.getDeviceContact().getUserName().equalsIgnoreCase("Primo")) {
            holder.onlineStatusLayout.setVisibility(View.VISIBLE);
            holder.videoCallButton.setEnabled(true);
            holder.videoCallButton.setAlpha(1.0f);
        } else {
            holder.onlineStatusLayout.setVisibility(View.GONE);
            holder.videoCallButton.setEnabled(false);
            holder.videoCallButton.setAlpha(0.2f);
        }

        // Voice stays enabled for any found contact except kind 5, so the null-number fallback in
        // the voice listener only runs when a contact exists.
        if (deviceContact != null && deviceContact.getKind() != 5) {
            holder.voiceCallButton.setEnabled(true);
            holder.voiceCallButton.setAlpha(1.0f);
        } else {
            holder.voiceCallButton.setEnabled(false);
            holder.voiceCallButton.setAlpha(0.2f);
        }

        // Opens the delete button for this row. userDataLayout gets left padding of one margin
        // width and right padding of one margin plus two section widths, and rowLayout moves left
        // by the delete layout width. With margin 16px, section 48px and delete 80px: padding 16
        // left and 112 right, margin -80.
        holder.deleteCircleWrapper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                holder.userDataLayout.setPadding((int) activity.getResources().getDimension(R.dimen.recent_margin_layout_width), 0, (int)
                        (activity.getResources().getDimension(R.dimen.recent_margin_layout_width) + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width)
                                + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width)), 0);

                holder.deleteLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                checkBoxParams.setMargins((int) -activity.getResources().getDimension(R.dimen.recent_delete_layout_width), 0, 0, 0);
                holder.rowLayout.setLayoutParams(checkBoxParams);
            }
        });


        // A new params object on every bind replaces any negative margin left by a delete-circle
        // tap on this recycled holder.
        RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Collapsed rows get zero padding and margin. Expanded rows get right padding of margin +
        // section + section*2, because the *2 applies only to the last term, and a left margin of
        // minus two sections. With margin 16px and section 48px: right padding 16+48+96 = 160 and
        // margin -96.
        if (!expandedNumbers.contains(recentCall.getName())) {
            holder.userDataLayout.setPadding(0, 0, 0, 0);
            checkBoxParams.setMargins(0, 0, 0, 0);
            holder.rowLayout.setLayoutParams(checkBoxParams);
        }
        else {
            holder.userDataLayout.setPadding(0, 0, (int)
                    (activity.getResources().getDimension(R.dimen.recent_margin_layout_width) + activity
                            .getResources().getDimension(R.dimen.recent_calls_section_layout_width)
                            + activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width) * 2), 0);
            checkBoxParams.setMargins((int) (activity.getResources().getDimension(R.dimen.recent_calls_section_layout_width) * (-2))
                    , 0, 0, 0);
            holder.rowLayout.setLayoutParams(checkBoxParams);
        }


        // With a number, it calls with fallback and marks the recent as read. Without one, it asks
        // showCallOptions to find a number from the contact's own list.
        holder.voiceCallButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v2) {

                if (number != null) {
                    CallLauncher.getInstance().callWithFallback(number, activity, "Calls");
                    RecentsManager.getInstance().markCallRecentRead(number);
                    AnalyticsTracker.getInstance().trackEvent("Tap Call from Call Log Entry");
                }
                else {
                    showCallOptions(5, false, deviceContact);
                }
            }
        });

        holder.videoCallButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The video call always uses the stripped number; the button is only enabled for
                // server-backed contacts, as set above.
                CallLauncher.getInstance().callWithType(number, 1, true, activity, "Calls");
                RecentsManager.getInstance().markCallRecentRead(number);
                AnalyticsTracker.getInstance().trackEvent("Tap Call from Call Log Entry");
            }
        });

        holder.contactDataLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The entry's subject is preferred over the stripped number as the user name to
                // call. Only when both are null does the tap fall back to opening a chat at the
                // contact's non-empty address. Read-marking uses number even when subject was
                // dialed.
                String telephone = recentCall.getSubject();
                if (telephone == null && number != null)
                    telephone = number;
                if (telephone != null) {
                    CallLauncher.getInstance().callByUsername(telephone, activity, "Calls");
                    RecentsManager.getInstance().markCallRecentRead(number);
                    AnalyticsTracker.getInstance().trackEvent("Tap Call from Call Log Entry");
                }
                else if (deviceContact != null && deviceContact.getAddress() != null && !deviceContact.getAddress().isEmpty()) {
                    NavigationManager.getInstance(activity).showChat(deviceContact.getAddress());
                    RecentsManager.getInstance().markCallRecentRead(deviceContact.getAddress());
                }
            }
        });

        // A fresh pair is built on every bind, so taps on a recycled holder act on the current
        // entry's number and contact and not those it showed before.
        SwipeTouchListener rowListener = new SwipeTouchListener(context, holder.rowLayout, holder.userDataLayout, number, deviceContact);
        SwipeTouchListener avatarListener = new SwipeTouchListener(context, holder.rowLayout, holder.userDataLayout, number, deviceContact);
        holder.rowLayout.setOnTouchListener(rowListener);
        holder.avatarLayout.setOnTouchListener(avatarListener);

    }


    /**
     * Chooses a number from the contact and dials it. A single candidate is dialed at once,
     * several open a picker, and none does nothing. A null contact returns before anything is
     * built.
     */
    private void showCallOptions(final int type, final boolean isVideo, Contact contact) {
        final ArrayAdapter<String> numbersAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_selectable_list_item);

        String number = null;
        int countMatch = 0;

        if (contact == null) {
            return;
        }

        // The match count and the single-match number come from getNormalizedNumbers(false), while
        // the dialog lists getNormalizedNumbers(true). With no match and no device phone number,
        // nothing is dialed and no dialog is shown.
        List<String> matchPrimo = contact.getNormalizedNumbers(false);
        if (matchPrimo != null && !matchPrimo.isEmpty()) {
            List<String> matchUser = contact.getNormalizedNumbers(true);
            numbersAdapter.addAll(matchUser);
            countMatch = matchPrimo.size();
            number = matchPrimo.get(0);
        }
        else if (contact.isDeviceContact() && contact.getDeviceContact() != null && contact.getDeviceContact().getPrimaryNumber() != null) {
            number = contact.getDeviceContact().getPrimaryNumber();
            numbersAdapter.add(number);
            countMatch = 1;
        }

        // Example: matchPrimo holding two numbers gives countMatch 2 and opens the picker; holding
        // one dials it directly, even if getNormalizedNumbers(true) returned more.
        if (countMatch == 1) {
            dialNumber(number, type, isVideo);
        }

        else if (countMatch > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setAdapter(numbersAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen number is taken from the displayed list, not from matchPrimo, so
                    // it may differ from the number a single match would have dialed.
                    String number = numbersAdapter.getItem(which);
                    dialNumber(number, type, isVideo);
                }
            });

            builder.show();
        }

    }

    /**
     * number must be non-null, since trim() is called on it first. Blank input is passed on
     * uncleaned. Only type 5 places a call, and every caller shown here passes 5.
     */
    private void dialNumber(String number, int type, boolean isVideo) {
        if (number.trim().length() > 0) {
            number = PhoneNumbers.cleanNumber(number);
        }

        if (type == 5) {
            CallLauncher.getInstance().callWithNumbers(null, number, activity, "Contact");
        }
    }

    /**
     * Both text views get a typeface either way, so a recycled row never keeps the bold style of
     * an earlier incoming entry.
     */
    private void applyTypeface(CallRecord item, TextView nameText, TextView timeText) {
        if (item.isIncoming()) {
            nameText.setTypeface(boldTypeface);
            timeText.setTypeface(boldTypeface);
        } else {
            nameText.setTypeface(regularTypeface);
            timeText.setTypeface(regularTypeface);
        }
    }

    /**
     * This method will check all the items in the list
     */
    public void setAllChecked(boolean isChecked) {
        // Every entry gets the same checked flag and is unpinned, and the expanded set is emptied. An
        // empty list only triggers the refresh.
        int rowCount = calls.size();
        if (rowCount > 0) {
            for (int i = rowCount - 1; i >= 0; i--) {
                calls.get(i).setChecked(isChecked);
                calls.get(i).setPinned(false);
                expandedNumbers.clear();
            }
        }

        // Runs even for an empty list, so all visible rows rebind and show or hide their delete
        // circle to match the new flags.
        notifyDataSetChanged();
    }

    /**
     * Will check if the list has checked items
     */
    public boolean hasCheckedItems() {
        // Returns true at the first checked entry found, scanning from the end. Returns false for an
        // empty list.
        boolean hasCheckedItems = false;
        int rowCount = calls.size();

        if (rowCount > 0) {
            for (int i = rowCount - 1; i >= 0; i--) {
                if (calls.get(i).isChecked()) {
                    hasCheckedItems = true;
                    break;
                }
            }
        }
        return hasCheckedItems;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows; any non-zero count relies on bindCallViewHolder reading
        // calls directly.
        return calls != null ? calls.size() : 0;
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, int position) {
        // All binding work lives in bindCallViewHolder; this override only delegates.
        bindCallViewHolder(holder, position);

    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCallViewHolder(parent, viewType);
    }

    /**
     * Here goes the controls for every row within the list
     */
    public class CallViewHolder extends RecyclerView.ViewHolder {

        ImageView contactImage;
        ImageView onlineStatusImage;
        TextView nameText;
        TextView timeText;
        ImageView voiceCallButton;
        ImageView videoCallButton;
        RelativeLayout rowLayout;
        LinearLayout userDataLayout;
        RelativeLayout contactDataLayout;
        LinearLayout deleteLayout;
        LinearLayout deleteCircleWrapper;
        RelativeLayout avatarLayout;
        RelativeLayout onlineStatusLayout;
        RelativeLayout mainLayout;
        LinearLayout bannerContainer;

        CallViewHolder(View itemView) {
            super(itemView);
            contactImage = (ImageView) itemView.findViewById(R.id.contact_call_img);
            onlineStatusImage = (ImageView) itemView.findViewById(R.id.online_status);
            nameText = (TextView) itemView.findViewById(R.id.contact_name_txt);
            timeText = (TextView) itemView.findViewById(R.id.contact_call_time_txt);
            voiceCallButton = (ImageView) itemView.findViewById(R.id.voice_call);
            videoCallButton = (ImageView) itemView.findViewById(R.id.video_call);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.relative_row_layout);
            userDataLayout = (LinearLayout) itemView.findViewById(R.id.user_data);
            contactDataLayout = (RelativeLayout) itemView.findViewById(R.id.contact_data);
            deleteLayout = (LinearLayout) itemView.findViewById(R.id.recent_delete_layout);
            deleteCircleWrapper = (LinearLayout) itemView.findViewById(R.id.recent_delete_circle_wrapper);
            avatarLayout = (RelativeLayout) itemView.findViewById(R.id.avatar);
            onlineStatusLayout = (RelativeLayout) itemView.findViewById(R.id.online_status_layout);

            // Starting typeface only; applyTypeface overrides it on bind when the entry has
            // records.
            nameText.setTypeface(regularTypeface);
            timeText.setTypeface(regularTypeface);

            mainLayout = (RelativeLayout) itemView.findViewById(R.id.main_layout);
            // bindCallViewHolder null-checks this in the ad-slot branch before showing an ad into
            // it.
            bannerContainer = (LinearLayout) itemView.findViewById(R.id.banner_container);

        }


    }

    /**
     * Touch listener for a row: a tap opens the chat or places the call
     */
    private class SwipeTouchListener extends SwipeGestureListener {

        private RelativeLayout rowView;
        private LinearLayout userDataView;
        private String number;
        private Contact contact;

        public SwipeTouchListener(final Context ctx, RelativeLayout checksLayout, LinearLayout userDataView, String number, Contact contact) {
            super(ctx);
            // checksLayout is the row's relative layout and is stored as rowView, the view whose
            // pressed state this listener toggles.
            this.rowView = checksLayout;
            this.userDataView = userDataView;
            this.number = number;
            this.contact = contact;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The base listener sees every event first and its result is ignored; returning true
            // keeps the whole gesture with this listener, so later events reach it.
            super.onTouch(view, motionEvent);
            // Every ACTION_UP runs the tap action, including one that ends a drag, since the swipe
            // callbacks below do nothing.
            if (view != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {

                // this is a tap: release the pressed state shortly after
                Handler handler = new Handler();
                // Posted on the looper of the thread handling touches, this clears the pressed
                // highlight 50 ms later so it stays briefly visible after the finger lifts.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        rowView.setPressed(false);
                    }
                }, 50);

                // act on the tapped item
                if (number == null) {
                    if (contact != null) {
                        NavigationManager.getInstance(activity).showChat(contact.getAddress());
                        RecentsManager.getInstance().markCallRecentRead(contact.getAddress());
                    }
                } else if (contact != null) {
                    if (contact.isDeviceContact() || contact.isServerContact()) {
                        NavigationManager.getInstance(activity).showChat(number);
                        RecentsManager.getInstance().markCallRecentRead(number);
                    } else {
                        RecentsManager.getInstance().markCallRecentRead(number);
                        CallLauncher.getInstance().callWithFallback(number, activity, "Calls");
                    }
                } else {
                    NavigationManager.getInstance(activity).showChat(number);
                    RecentsManager.getInstance().markCallRecentRead(number);
                }


            } else if (view != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // set as pressed
                rowView.setPressed(true);
            } else if (view != null && (motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction()
                    == MotionEvent.ACTION_OUTSIDE)) {
                // turn off pressed mode
                rowView.setPressed(false);
            }

            return true;

        }

        /**
         * No swipe direction has an action; rows react only through the press and tap handling in
         * onTouch.
         */
        @Override
        public void onSwipeRight(MotionEvent e1, MotionEvent e2) {

        }

        @Override
        public void onSwipeLeft(MotionEvent e1, MotionEvent e2) {

        }

        @Override
        public void onSwipeDown() {

        }

        @Override
        public void onSwipeUp() {

        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Redraws every row; callers use it after changing the shared calls list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

}
