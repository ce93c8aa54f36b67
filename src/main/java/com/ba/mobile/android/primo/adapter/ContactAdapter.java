/*
 * Shows Contact objects as rows of a contact list, reusing inflated rows through a
 * ContactViewHolder stored in each row's tag. Click listeners are attached only when a row is
 * first inflated. At tap time they find their contact through the holder's position, which getView
 * rewrites on every bind, so a recycled row's buttons act on the contact it now shows. The options
 * button flips the contact's expanded flag, collapses the other rows, sets shouldAnimate and calls
 * notifyDataSetChanged; the rebind then opens that row's panel with the show animation. The
 * favorite button writes the flag to the device contact, saves it through ContactCache and
 * refreshes the list.
 */
package com.ba.mobile.android.primo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactUtils;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

/**
 * Overrides getCount and getView to read the list passed in directly, so edits to that list show
 * only after notifyDataSetChanged.
 */
public class ContactAdapter extends ArrayAdapter<Contact> {

    private final Context context;
    /**
     * The same list handed to the superclass. Listeners index into it at tap time, so it must
     * still hold the position a holder last recorded.
     */
    private final ArrayList<Contact> contacts;

    private Typeface typeface;

    public static final String TAG = "i";
    private volatile boolean busy, ready;
    private Activity activity;
    private Animation showAnimation;
    /**
     * Set by the options button and cleared by the first bind that turns a hidden options panel
     * visible, so one tap animates at most one panel.
     */
    private boolean shouldAnimate = false;


    public ContactAdapter(Activity activity, ArrayList<Contact> contacts) {
        // Inflation uses the application context, while the activity is kept for navigation,
        // hiding the keyboard and loading animations.
        super(activity.getApplicationContext(), R.layout.adapter_contact, contacts);

        context = activity.getApplicationContext();
        busy = false;
        ready = false;
        this.activity = activity;
        this.contacts = contacts;
        typeface = PrimoApplication.getInstance().getRegularTypeface();
        loadAnimations(this.activity);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing.
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The contact is read before the row is inflated or reused because the inflate branch
        // already uses its hidden flag.
        final Contact contact = contacts.get(position);

        View rowView = convertView;

        RelativeLayout rowLayout;
        RelativeLayout mainLayout;
        TextView nameText;
        TextView favoriteText;
        TextView residenceText;
        ImageView statusIcon;
        ImageView primoIcon;
        LinearLayout inviteButton;
        ImageButton moreOptionsButton;
        LinearLayout chatOptionsLayout;
        RelativeLayout callButton;
        RelativeLayout messageButton;
        RelativeLayout favoriteButton;
        RelativeLayout videoButton;
        TextView callText;
        TextView callLabel;
        TextView messageText;


        // Only a freshly inflated row finds its views, applies the typeface and attaches
        // listeners; a reused row takes all of these from its holder.
        if (rowView == null) {
            rowView = LayoutInflater.from(context)
                    .inflate(R.layout.adapter_contact, parent, false);

            ContactViewHolder viewHolder = new ContactViewHolder();

            rowLayout = (RelativeLayout) (rowView.findViewById(R.id.item_contact_row));
            mainLayout = (RelativeLayout) (rowView.findViewById(R.id.main));

            nameText = (TextView) rowView.findViewById(R.id.contact_name);
            nameText.setTypeface(typeface);

            residenceText = (TextView) rowView.findViewById(R.id.residence_txt);
            residenceText.setTypeface(typeface);

            statusIcon = (ImageView) rowView.findViewById(R.id.status);
            primoIcon = (ImageView) rowView.findViewById(R.id.iconPrimo);

            inviteButton = (LinearLayout) rowView.findViewById(R.id.invite_contact_btn);
            TextView inviteText = (TextView) rowView.findViewById(R.id.invite_contact_text);

            moreOptionsButton = (ImageButton) rowView.findViewById(R.id.contact_more_options_btn);

            inviteText.setTypeface(typeface);

            chatOptionsLayout = (LinearLayout) rowView.findViewById(R.id.chat_options_layout);

            callButton = (RelativeLayout) rowView.findViewById(R.id.call_btn);
            videoButton = (RelativeLayout) rowView.findViewById(R.id.video_btn);
            messageButton = (RelativeLayout) rowView.findViewById(R.id.message_btn);
            favoriteButton = (RelativeLayout) rowView.findViewById(R.id.favorite_btn);

            callText = (TextView) rowView.findViewById(R.id.call_btn_txt);
            callLabel = (TextView) rowView.findViewById(R.id.call_btn_txt);
            messageText = (TextView) rowView.findViewById(R.id.message_btn_txt);
            favoriteText = (TextView) rowView.findViewById(R.id.favorite_btn_txt);

            callText.setTypeface(typeface);
            messageText.setTypeface(typeface);
            favoriteText.setTypeface(typeface);
            callLabel.setTypeface(typeface);


            // Both the avatar and the whole row get a details listener. Each bind makes only one of
            // them clickable: the avatar for visible contacts and the whole row for hidden ones.
            if (!contact.isHidden()) {
                // This first visibility matches the contact that caused the inflation; the bind
                // section below sets it again for every contact.
                moreOptionsButton.setVisibility(View.VISIBLE);
            } else {
                moreOptionsButton.setVisibility(View.INVISIBLE);
            }
                primoIcon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The holder comes from the clicked view's tag, which getView resets on
                        // each bind, so its position is the row's current one.
                        ContactViewHolder viewHolder1 = (ContactViewHolder) ((ImageView) v).getTag();

                        Contact contact = contacts.get(viewHolder1.position);
                        String deviceId = contact.getDeviceId();
                        // A contact with no device id is opened by its address instead.
                        if (deviceId == null) {
                            deviceId = contact.getAddress();
                        }
                        hideKeyboard(v);
                        NavigationManager.getInstance(activity).showContactProfile(deviceId);
                        AnalyticsTracker.getInstance().trackEvent("Tapped Contact");
                    }
                });
            rowLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same lookup as the avatar listener, but it only fires for hidden
                        // contacts because the row is made clickable only for them.
                        ContactViewHolder viewHolder = (ContactViewHolder) ((RelativeLayout) v).getTag();

                        Contact contact = contacts.get(viewHolder.position);
                        String deviceId = contact.getDeviceId();
                        if (deviceId == null) {
                            deviceId = contact.getAddress();
                        }
                        hideKeyboard(v);
                        NavigationManager.getInstance(activity).showContactProfile(deviceId);
                        AnalyticsTracker.getInstance().trackEvent("Tapped Contact");
                    }
            });


            inviteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The invite button is visible only for rows whose contact is not a device
                    // contact.
                    NavigationManager.getInstance(activity).showInviteReward();
                }
            });


            moreOptionsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The cast to ImageView holds because ImageButton is an ImageView.
                    ContactViewHolder viewHolder = (ContactViewHolder) ((ImageView) v).getTag();

                    Contact contact = contacts.get(viewHolder.position);

                    if (contact.isExpanded()) {
                        contact.setExpanded(false);
                    } else {
                        contact.setExpanded(true);
                    }

                    // Only the tapped row keeps its options panel open
                    for (Contact c : contacts) {
                        // Contacts that share the tapped contact's non-null device id keep their
                        // current panel state.
                        if (c != contact && (contact.getDeviceId() == null || !contact.getDeviceId().equals(c.getDeviceId())))
                            c.setExpanded(false);
                    }

                    hideKeyboard(v);

                    // Setting shouldAnimate before notifyDataSetChanged lets the rebind of the
                    // tapped row start the show animation when its panel goes from GONE to
                    // VISIBLE.
                    shouldAnimate = true;

                    notifyDataSetChanged();

                }
            });


            callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactViewHolder viewHolder = (ContactViewHolder) v.getTag();

                    Contact contact = contacts.get(viewHolder.position);
                    // Unlike the message button, there is no fallback to the address here; the
                    // number is the device id with its SIP domain stripped.
                    String deviceId = contact.getDeviceId();

                    final String phoneNumber = ContactUtils.stripSipDomain(deviceId);

                    // The call goes through callWithFallback with "Contact" as the source label.
                    CallLauncher.getInstance().callWithFallback(phoneNumber, activity, "Contact");

                    // The same stripped number is used to mark the matching recent call as read.
                    RecentsManager.getInstance().markCallRecentRead(phoneNumber);
                }
            });


            videoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactViewHolder viewHolder = (ContactViewHolder) v.getTag();

                    Contact contact = contacts.get(viewHolder.position);

                    String deviceId = contact.getDeviceId();

                    final String phoneNumber = ContactUtils.stripSipDomain(deviceId);
                    // The video button uses callWithType with the same stripped number and source
                    // label as the call button.
                    CallLauncher.getInstance().callWithType(phoneNumber, 1, true, activity, "Contact");

                    RecentsManager.getInstance().markCallRecentRead(phoneNumber);

                }
            });

            messageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactViewHolder viewHolder = (ContactViewHolder) v.getTag();

                    Contact contact = contacts.get(viewHolder.position);
                    String deviceId = contact.getDeviceId();

                    if (deviceId == null) {
                        deviceId = contact.getAddress();
                    }

                    // The chat screen opens only when ContactCache has an entry under this key;
                    // otherwise the contact's profile opens.
                    Contact cachedContact = ContactCache.getInstance().getItemByKey(deviceId);

                    hideKeyboard(v);

                    if (cachedContact != null) {
                        NavigationManager.getInstance(activity).showChat(deviceId);
                    } else
                        NavigationManager.getInstance(activity).showContactProfile(deviceId);
                }
            });

            favoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactViewHolder viewHolder = (ContactViewHolder) v.getTag();

                    Contact contact = contacts.get(viewHolder.position);

                    // The flag is stored as the text "true" or "false", which isFavorite reads
                    // back.
                    if (isFavorite(contact)) {
                        contact.getDeviceContact().setFa(String.valueOf(false));
                    } else {
                        contact.getDeviceContact().setFa(String.valueOf(true));
                    }

                    // Saving and then refreshing flips the favorite button's label on the next
                    // bind.
                    ContactCache.getInstance().saveContact(contact.getDeviceContact());

                    notifyDataSetChanged();
                }
            });


            viewHolder.rowLayout = rowLayout;
            viewHolder.nameText = nameText;
            viewHolder.residenceText = residenceText;
            viewHolder.statusIcon = statusIcon;
            viewHolder.primoIcon = primoIcon;
            viewHolder.inviteButton = inviteButton;
            viewHolder.moreOptionsButton = moreOptionsButton;
            viewHolder.chatOptionsLayout = chatOptionsLayout;
            viewHolder.callButton = callButton;
            viewHolder.messageButton = messageButton;
            viewHolder.favoriteButton = favoriteButton;
            viewHolder.callText = callText;
            viewHolder.messageText = messageText;
            viewHolder.favoriteText = favoriteText;
            viewHolder.videoButton = videoButton;
            viewHolder.callLabel = callLabel;

            viewHolder.mainLayout = mainLayout;

            // Storing the holder in the row tag is what lets the reuse branch below skip every
            // findViewById call.
            rowView.setTag(viewHolder);

        } else {
            ContactViewHolder viewHolder = (ContactViewHolder) rowView.getTag();

            rowLayout = viewHolder.rowLayout;
            nameText = viewHolder.nameText;
            residenceText = viewHolder.residenceText;

            statusIcon = viewHolder.statusIcon;
            primoIcon = viewHolder.primoIcon;
            inviteButton = viewHolder.inviteButton;
            moreOptionsButton = viewHolder.moreOptionsButton;
            chatOptionsLayout = viewHolder.chatOptionsLayout;
            callButton = viewHolder.callButton;
            videoButton = viewHolder.videoButton;
            messageButton = viewHolder.messageButton;
            favoriteButton = viewHolder.favoriteButton;
            callText = viewHolder.callText;
            messageText = viewHolder.messageText;
            favoriteText = viewHolder.favoriteText;
            callLabel = viewHolder.callLabel;

            mainLayout = viewHolder.mainLayout;
        }
        // Read again here so that both the inflate and the reuse branch continue with the same
        // holder.
        ContactViewHolder viewHolder = (ContactViewHolder) rowView.getTag();

        // Every clickable view shares this holder, so updating the position once per bind
        // redirects all of the row's listeners.
        viewHolder.position = position;
        primoIcon.setTag(viewHolder);
        rowLayout.setTag(viewHolder);
        moreOptionsButton.setTag(viewHolder);
        callButton.setTag(viewHolder);
        videoButton.setTag(viewHolder);
        messageButton.setTag(viewHolder);
        favoriteButton.setTag(viewHolder);
        primoIcon.setClickable(!contact.isHidden());
        rowLayout.setClickable(contact.isHidden());


        // The presence icon is set first; the visibility rules below hide it for hidden contacts
        // and for contacts that are not device contacts.
        SipPresenceManager
                .getInstance()
                .showPresenceIcon(contact, statusIcon);

        nameText.setText(contact.getFullName());

        nameText.setTextColor(ContextCompat.getColor(context, R.color.black));

        // The favorite label is set only when a device contact object is present to read the flag
        // from.
        if (contact.isDeviceContact() && contact.getDeviceContact() != null) {

            if (isFavorite(contact)) {
                favoriteText.setText(R.string.contacts_chats_option_unfavorite);
            } else {
                favoriteText.setText(R.string.contacts_chats_option_favorite);
            }
        }


        // Device contacts show the status icon and the options button according to their hidden
        // flag, with no invite button and a white background. Other contacts show the invite
        // button, drop the options button and use the import background.
        if (contact.isDeviceContact()) {

            if (!contact.isHidden()) {
                statusIcon.setVisibility(View.VISIBLE);
                moreOptionsButton.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.INVISIBLE);
                moreOptionsButton.setVisibility(View.INVISIBLE);

            }
            inviteButton.setVisibility(View.GONE);
            mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));

        } else {
            statusIcon.setVisibility(View.INVISIBLE);
            inviteButton.setVisibility(View.VISIBLE);
            moreOptionsButton.setVisibility(View.GONE);
            mainLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.contact_import_background));

        }


        // Hidden contacts whose getIn() returns 0 get a name built from their device contact, a
        // remote avatar and a residence line; other hidden contacts get the placeholder image and
        // no residence.
        if (contact.isHidden()) {

            if (contact.getDeviceContact().getIn() == 0) {
                String name = "";
                String firstName = "";
                String lastName = "";
                if (contact.getDeviceContact().getFn() != null)
                    firstName = UnicodeEscapes.unescapeUnicode(contact.getDeviceContact().getFn());
                if (contact.getDeviceContact().getLn() != null)
                    lastName = UnicodeEscapes.unescapeUnicode(contact.getDeviceContact().getLn());

                // With only the first name "Ana" this gives "Ana " with a trailing space; with
                // neither name set it gives a single space, which the check below catches.
                name = firstName + " " + lastName;

                // Fall back to the display name when no first or last name is set
                if (name.equals("") || name.equals(" ")) {
                    name = UnicodeEscapes.unescapeUnicode(contact.getDeviceContact().getDisplayName());
                }
                nameText.setText(name);
                ImageLoader.getInstance().loadImage(
                        primoIcon,
                        R.drawable.contact_image,
                        R.drawable.img_contact_circle,
                        contact.getDeviceContact().getSmallUrlOrLarge());

                residenceText.setVisibility(View.VISIBLE);
                residenceText.setTextColor(ContextCompat.getColor(context, R.color.black));
                // Reads through contacts.get(position), which is the same contact bound above.
                String residence = contacts.get(position).getDeviceContact().getResidenceString();
                residenceText.setText(residence);
            } else {
                residenceText.setVisibility(View.GONE);
                // Passing a null URL leaves the avatar on its placeholder and circle resources.
                ImageLoader.getInstance().loadImage(
                        primoIcon,
                        R.drawable.contact_image,
                        R.drawable.img_contact_circle,
                        null);
            }
        } else {
            residenceText.setVisibility(View.GONE);
            if (contact.isDeviceContact()) {
                // Device contacts load a remote image, small size first, while other contacts load
                // from their local photo URI.
                ImageLoader.getInstance().loadImage(
                        primoIcon,
                        R.drawable.contact_image,
                        R.drawable.img_contact_circle,
                        contact.getDeviceContact().getSmallUrlOrLarge());
            } else {
                ImageLoader.getInstance()
                        .loadLocalImage(primoIcon, R.drawable.contact_image, R.drawable.img_contact_circle, contact.getPhotoUri());
            }
        }

        if (contact.isExpanded()) {
            moreOptionsButton.setImageResource(R.drawable.contact_list_options_close_selector);
            // The panel animates only when it was GONE, so rebinding a row that is already open
            // does not replay the animation.
            if (chatOptionsLayout.getVisibility() == View.GONE) {
                chatOptionsLayout.setVisibility(View.VISIBLE);
                if (shouldAnimate) {
                    chatOptionsLayout.startAnimation(showAnimation);
                    shouldAnimate = false;
                }
            }
        } else {
            moreOptionsButton.setImageResource(R.drawable.three_dot_horizontal);
            // Collapsed rows hide the panel and show the three-dot icon again.
            chatOptionsLayout.setVisibility(View.GONE);
        }


        rowView.setBackgroundColor(0xf3f3f3);

        return rowView;
    }

    private boolean isFavorite(Contact contact) {
        // A null flag, "false" in any letter case, or "0" means not a favorite; any other value,
        // such as "true" or "1", means favorite.
        return contact.getDeviceContact().getFa() != null && !contact.getDeviceContact().getFa().equalsIgnoreCase(String.valueOf(false)) && !contact.getDeviceContact().getFa().equalsIgnoreCase("0");
    }

    private void loadAnimations(Activity activity1) {
        // Loaded against the activity once, in the constructor, and reused for every panel that
        // opens.
        showAnimation = AnimationUtils.loadAnimation(activity1, R.anim.view_show);
        Animation hideAnimation = AnimationUtils.loadAnimation(activity1, R.anim.view_hide);

    }


    protected void hideKeyboard(View view) {
        // Both the activity and the view must be present; the keyboard is hidden for the window
        // that holds the tapped view.
        if (activity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Caches a row's views together with the list position it was last bound to; each listener
     * resolves its contact through that position.
     */
    public class ContactViewHolder {
        public RelativeLayout rowLayout;
        public RelativeLayout mainLayout;
        public ImageView primoIcon;
        public TextView residenceText;
        public TextView nameText;
        public ImageView statusIcon;
        public int position;
        public LinearLayout inviteButton;
        public ImageButton moreOptionsButton;
        public LinearLayout chatOptionsLayout;
        public RelativeLayout callButton;
        public RelativeLayout videoButton;
        public RelativeLayout messageButton;
        public RelativeLayout favoriteButton;
        public TextView callText;
        public TextView messageText;
        public TextView favoriteText;
        public TextView callLabel;
    }
}
