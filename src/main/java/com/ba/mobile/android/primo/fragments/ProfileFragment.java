/*
 * Shows the profile screen for one username and picks one of four layouts: a device contact, a
 * server contact, a search result held in currentUser, or a bare username or phone number.
 * onCreateView reads the username argument, looks it up in ContactCache and binds the views.
 * onResume calls refreshContact, which sets displayMode, and updateForState then chooses the
 * visible buttons and one bind method for that mode. The click handlers read the shared fields
 * contact, username and displayMode when they are clicked, not when they are bound. Three local
 * broadcast receivers are registered in onStart and unregistered in onStop, and they rebind the
 * screen, the status icon or the block label. Calls go through showCallOptions and
 * performCallAction to CallLauncher, with call types 3, 4 and 5.
 */
package com.ba.mobile.android.primo.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.CallLauncher;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.SipPresenceManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.callback.MarkerListener;
import com.ba.mobile.android.primo.callback.SelectionListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactEntry;
import com.ba.mobile.android.primo.contacts.ContactSyncManager;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.dialogs.ChoiceListDialog;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.database.PrimoDatabase;
import com.ba.mobile.android.primo.util2.ImageLoader;
import com.ba.mobile.android.primo.util2.NetworkUtils;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.ba.mobile.android.primo.util2.RtlLocales;
import com.ba.mobile.android.primo.util2.ShareUtils;
import com.ba.mobile.android.primo.util2.UnicodeEscapes;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Members that are used here but not declared here, such as currentUser, primaryTypeface,
 * mediumTypeface, setActionBarTitle, findContactFor and searchUserInContacts, come from the
 * supertypes.
 */
public class ProfileFragment extends BaseUserFragment implements MarkerListener {

    public static final String FRAGMENT_TAG = "am";
    /**
     * bindViews fills every view reference once, during onCreateView. The bind and update methods
     * dereference these fields without checks, so none of them may run before onCreateView.
     */
    protected ImageView voiceButton;
    protected ImageView videoButton;
    protected ImageView chatButton;
    protected ImageView usernameAvatar;
    protected ImageView userAvatar;
    protected ImageView backgroundImage;
    protected ImageView statusImage;
    protected TextView profileMessageText;
    protected TextView userNameText;
    protected TextView countryText;
    protected TextView usernameDataText;
    /**
     * The six number texts pair with the six row layouts below by index. hasAnyPhoneNumber fills
     * them in order, so the screen shows at most six numbers.
     */
    protected TextView mobileDataText1;
    protected TextView mobileDataText2;
    protected TextView mobileDataText3;
    protected TextView mobileDataText4;
    protected TextView mobileDataText5;
    protected TextView mobileDataText6;
    protected RelativeLayout mobileLayout1;
    protected RelativeLayout mobileLayout2;
    protected RelativeLayout mobileLayout3;
    protected RelativeLayout mobileLayout4;
    protected RelativeLayout mobileLayout5;
    protected RelativeLayout mobileLayout6;
    protected LinearLayout userLayout;
    protected LinearLayout userDataLayout;
    protected LinearLayout actionLayout;
    protected LinearLayout usernameLayout;
    protected LinearLayout primoUserLayout;
    protected LinearLayout mobileLayout;
    protected LinearLayout callRulesLayout;
    protected LinearLayout callWithDataLayout;
    protected LinearLayout callWithVoiceLayout;
    protected TextView callWithVoiceText;
    protected TextView callWithDataText;
    protected TextView addContactButton;
    protected TextView favoriteButton;
    protected TextView sendContactButton;
    protected TextView removeContactButton;
    protected TextView inviteContactButton;
    protected TextView blockContactButton;
    protected ProgressBar progressBar;
    /**
     * Read from the "username" argument. It is the lookup key for the cache and the database, the
     * fallback display name, the chat target and the number that is dialled in mode 3.
     */
    private String username;
    /**
     * Null when the cache has no entry for username. refreshRunnable and the add-contact handler
     * replace it, and updateForState binds whatever it holds.
     */
    private Contact contact;
    /**
     * -1 means no mode found, 0 a device contact, 1 a server contact and 2 a search result in
     * currentUser. bindPhoneInfo sets 3 when username looks like a phone number. The menu, the
     * voice button, showCallOptions and refreshOnSipNotify all branch on this value.
     */
    private int displayMode = -1;
    private RelativeLayout whiteTransparentLayout;
    private View dividerView;
    /**
     * Each receiver is created again on every onStart, so the instance that onStop unregisters is
     * always the one registered in the same start/stop cycle.
     */
    private BroadcastReceiver networkStateReceiver;
    private BroadcastReceiver sipNotifyReceiver;
    private BroadcastReceiver contactBlockReceiver;
    private final Handler refreshHandler = new Handler();
    /**
     * Re-reads the cache for username and then runs the whole refresh. refreshContact may post
     * this runnable again, so it repeats until the cache returns an entry, the database no longer
     * knows the username, or onPause removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            contact = ContactCache.getInstance().findItem(username);
            refreshContact();
        }
    };

    /**
     * Putting the username in the arguments Bundle lets Android restore it when the fragment is
     * recreated. For example, newInstance("user1") stores {"username": "user1"}, and onCreateView
     * reads it back.
     */
    public static ProfileFragment newInstance(String username) {
        ProfileFragment nextFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("username", username);
        nextFragment.setArguments(args);
        return nextFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_primo_profile, container, false);
        // The views must be bound before the button updates below, because those updates write to
        // the view fields.
        bindViews(view);
        setActionBarTitle(getString(R.string.title_profile));

        // Only the favourite, block and call-rule widgets are set here. The full layout is bound
        // later, when onResume calls refreshContact.
        if (getArguments() != null) {
            username = getArguments().getString("username");
            contact = ContactCache.getInstance().findItem(username);
            // Update Favorite Button
            updateFavoriteButton();
            // Update Block Button
            updateBlockButton();

            updateCallButtons();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // All three receivers use the application context's LocalBroadcastManager, the same
        // instance that onStop unregisters from, so they get only broadcasts sent inside this app.
        networkStateReceiver = new NetworkStateReceiver();
        final IntentFilter networkStateFilter = new IntentFilter();
        networkStateFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                .registerReceiver(networkStateReceiver, networkStateFilter);

        sipNotifyReceiver = new SipNotifyReceiver();
        final IntentFilter sipNotifyFilter = new IntentFilter();
        // One receiver handles two actions, and onReceive tells them apart by the intent action.
        sipNotifyFilter.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
        sipNotifyFilter.addAction("com.primo.mobile.android.app.contactUpdate");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                .registerReceiver(sipNotifyReceiver, sipNotifyFilter);

        contactBlockReceiver = new ContactBlockReceiver();
        final IntentFilter blockContactFilter = new IntentFilter();
        blockContactFilter.addAction("com.primo.mobile.android.app.onContactBlock");
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                .registerReceiver(contactBlockReceiver, blockContactFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume picks up cache changes made while the fragment was paused, and
        // it restarts the retry loop that onPause cancelled.
        refreshContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending retry stops cache lookups and view rebinding while the fragment is
        // not in the foreground.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Each unregister runs only for a receiver that onStart created, and only while the
        // fragment is still attached to an activity.
        if (networkStateReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                    .unregisterReceiver(networkStateReceiver);
        }

        if (sipNotifyReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                    .unregisterReceiver(sipNotifyReceiver);
        }

        if (contactBlockReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext())
                    .unregisterReceiver(contactBlockReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items that the activity or other fragments added, so only the
        // profile menu's items appear.
        menu.clear();
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so it reflects the current displayMode and
        // contact. Delete-history is shown only for device contacts (mode 0).
        MenuItem deleteHistoryMenuItem = menu.findItem(R.id.delete_history);
        if (deleteHistoryMenuItem != null) {
            deleteHistoryMenuItem.setVisible(displayMode == 0);
        }

        MenuItem voiceCallMenuItem = menu.findItem(R.id.voice_call);
        MenuItem dataCallMenuItem = menu.findItem(R.id.data_call);

        if (voiceCallMenuItem != null) {
            // Both call items stay visible and are only enabled or disabled. Voice needs numbers
            // plus telephony. Data needs numbers plus canStartAudioCall(true, true).
            voiceCallMenuItem.setEnabled(contact != null && contact.hasNumbers() && NetworkUtils.isTelephonyReady());
        }
        if (dataCallMenuItem != null) {
            boolean visible = contact != null && contact.hasNumbers() && NetworkUtils.canStartAudioCall(true, true);
            dataCallMenuItem.setEnabled(visible);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The data item maps to call type 3 and the voice item to type 4. performCallAction turns
        // these into different CallLauncher calls.
        switch (item.getItemId()) {
            case R.id.data_call:
                showCallOptions(3, true);
                return true;
            case R.id.voice_call:
                // If telephony is not ready when the item is clicked, the click is still consumed
                // (true is returned) but nothing happens.
                if (NetworkUtils.isTelephonyReady()) {
                    showCallOptions(4, true);
                }
                return true;
            case R.id.delete_history:
                // History is deleted between the logged-in user's username and the username on
                // this profile.
                ChatMessagesManager.getInstance().sendDeletedHistory(AccountManager2.getInstance().getResponse().getUser().getUsername(), username);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void refreshContact() {
        // The mode is reset first, so a 3 left by an earlier bindPhoneInfo does not survive;
        // bindPhoneInfo works it out again on the default branch. Precedence: a cached contact
        // wins over currentUser, and within a contact the device form wins over the server form.
        displayMode = -1;
        if (contact != null) {
            if (contact.isDeviceContact()) {
                displayMode = 0;
                contact.getDeviceContact();
            } else {
                displayMode = 1;
                contact.getServerContact();
            }
        } else if (currentUser != null) {
            displayMode = 2;
        }

        // No mode was found, yet the database knows this username. Re-read the cache after 1000 ms
        // and run the whole refresh again. This repeats every second while the database has the
        // entry and the cache does not. The Handler posts to the thread that created this fragment.
        if (displayMode == -1) {
            if (PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, username) != null) {
                // Removing before posting keeps at most one retry pending, even when
                // refreshContact is called again from onResume during the wait.
                refreshHandler.removeCallbacks(refreshRunnable);
                refreshHandler.postDelayed(refreshRunnable, 1000);

            }
        }

        // Binding goes ahead even while a retry is pending, so the plain-username layout is shown
        // until the cache returns the entry.
        updateForState();
    }

    private boolean updateBlockButton() {
        boolean isNotBlocked = false;
        if (contact != null) {
            // The flag is the negation of the cache's blocked flag, read by contact when one
            // exists and otherwise by username. A null or empty username with no contact leaves it
            // false.
            isNotBlocked = !ContactCache.getInstance().isItemBlocked(contact);
        } else if (username != null && !username.isEmpty()) {
            isNotBlocked = !ContactCache.getInstance().isBlocked(username);
        }

        if (isNotBlocked) {
            // Block
            blockContactButton.setText(R.string.contacts_primo_profile_block);
        } else {
            // Un-Block
            blockContactButton.setText(R.string.contacts_primo_profile_un_block);
        }

        // The block click handler uses this result to choose its analytics event. The other
        // callers ignore it.
        return isNotBlocked;
    }

    private void updateCallButtons() {
        // The call-rules section needs three things: the dialing-rules preference on, a contact,
        // and a non-empty phone number list. Inside it, the data row depends on network
        // connectivity and the voice row on telephony. For example, with a network but no
        // telephony, the data row is visible, the voice row is gone and the section is shown. With
        // neither, both rows are gone and the section is hidden.
        if (UserPreferences.getInstance().isDialingRules() && contact != null) {
            if (contact.getPhoneNumbers() != null &&
                    !contact.getPhoneNumbers().isEmpty()) {
                boolean isShowRules = false;
                if (NetworkUtils.isNetworkConnected()) {
                    callWithDataLayout.setVisibility(View.VISIBLE);
                    isShowRules = true;
                } else {
                    callWithDataLayout.setVisibility(View.GONE);
                }

                if (NetworkUtils.isTelephonyReady()) {
                    callWithVoiceLayout.setVisibility(View.VISIBLE);
                    isShowRules = true;
                } else {
                    callWithVoiceLayout.setVisibility(View.GONE);
                }

                setContactRulesVisible(isShowRules);
            } else {
                setContactRulesVisible(false);
            }
        } else {
            setContactRulesVisible(false);
        }
    }

    private void bindViews(View view) {
        voiceButton = (ImageView) view.findViewById(R.id.button_primo_voice);
        videoButton = (ImageView) view.findViewById(R.id.button_primo_video);
        chatButton = (ImageView) view.findViewById(R.id.button_primo_chat);
        userNameText = (TextView) view.findViewById(R.id.primo_user_name);
        userNameText.setTypeface(mediumTypeface);
        userAvatar = (ImageView) view.findViewById(R.id.primo_user_avatar);
        usernameAvatar = (ImageView) view.findViewById(R.id.primo_username_avatar);
        countryText = (TextView) view.findViewById(R.id.primo_user_country);
        countryText.setTypeface(primaryTypeface);
        usernameDataText = (TextView) view.findViewById(R.id.textView_contact_primo_username_data);
        usernameDataText.setTypeface(primaryTypeface);

        mobileDataText1 = (TextView) view.findViewById(R.id.textView_contact_mobile_data_1);
        mobileDataText1.setTypeface(primaryTypeface);
        mobileDataText2 = (TextView) view.findViewById(R.id.textView_contact_mobile_data_2);
        mobileDataText2.setTypeface(primaryTypeface);
        mobileDataText3 = (TextView) view.findViewById(R.id.textView_contact_mobile_data_3);
        mobileDataText3.setTypeface(primaryTypeface);
        mobileDataText4 = (TextView) view.findViewById(R.id.textView_contact_mobile_data_4);
        mobileDataText4.setTypeface(primaryTypeface);
        mobileDataText5 = (TextView) view.findViewById(R.id.textView_contact_mobile_data_5);
        mobileDataText5.setTypeface(primaryTypeface);
        mobileDataText6 = (TextView) view.findViewById(R.id.textView_contact_mobile_data_6);
        mobileDataText6.setTypeface(primaryTypeface);

        mobileLayout1 = (RelativeLayout) view.findViewById(R.id.relative_layout_mobile_1);
        mobileLayout2 = (RelativeLayout) view.findViewById(R.id.relative_layout_mobile_2);
        mobileLayout3 = (RelativeLayout) view.findViewById(R.id.relative_layout_mobile_3);
        mobileLayout4 = (RelativeLayout) view.findViewById(R.id.relative_layout_mobile_4);
        mobileLayout5 = (RelativeLayout) view.findViewById(R.id.relative_layout_mobile_5);
        mobileLayout6 = (RelativeLayout) view.findViewById(R.id.relative_layout_mobile_6);

        // These row listeners only show the pressed state. bindPhoneRow replaces a row's listener
        // with a call action when calling is possible.
        mobileLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLayout1.setPressed(true);
            }
        });

        mobileLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLayout2.setPressed(true);
            }
        });

        mobileLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLayout3.setPressed(true);
            }
        });

        mobileLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLayout4.setPressed(true);
            }
        });

        mobileLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLayout5.setPressed(true);
            }
        });

        mobileLayout6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileLayout6.setPressed(true);
            }
        });

        addContactButton = (TextView) view.findViewById(R.id.add_contact_btn);
        favoriteButton = (TextView) view.findViewById(R.id.favorite_btn);
        sendContactButton = (TextView) view.findViewById(R.id.send_contact_btn);
        removeContactButton = (TextView) view.findViewById(R.id.remove_contact_btn);
        inviteContactButton = (TextView) view.findViewById(R.id.invite_contact_btn);
        blockContactButton = (TextView) view.findViewById(R.id.block_contact_btn);

        addContactButton.setTypeface(primaryTypeface);
        favoriteButton.setTypeface(primaryTypeface);
        sendContactButton.setTypeface(primaryTypeface);

        Locale locale = Locale.getDefault();
        // The locale is checked only when the view is created. For right-to-left locales the
        // send-contact icon switches to its RTL drawable on the right-hand side.
        if (RtlLocales.isRtl(locale)) {
            sendContactButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.profile_menu_send_contact_rtl, 0);
        }


        removeContactButton.setTypeface(primaryTypeface);
        inviteContactButton.setTypeface(primaryTypeface);
        blockContactButton.setTypeface(primaryTypeface);

        usernameLayout = (LinearLayout) view.findViewById(R.id.username_layout);
        userLayout = (LinearLayout) view.findViewById(R.id.linear_user);
        userDataLayout = (LinearLayout) view.findViewById(R.id.linear_user_data);
        callWithVoiceLayout = (LinearLayout) view.findViewById(R.id.call_with_voice_layout);
        callWithDataLayout = (LinearLayout) view.findViewById(R.id.call_with_data_layout);

        backgroundImage = (ImageView) view.findViewById(R.id.image_user_background);

        actionLayout = (LinearLayout) view.findViewById(R.id.linear_action);
        primoUserLayout = (LinearLayout) view.findViewById(R.id.relative_primo_user_layout);
        mobileLayout = (LinearLayout) view.findViewById(R.id.linear_mobile_layout);
        callRulesLayout = (LinearLayout) view.findViewById(R.id.linear_call_rules_layout);
        callWithVoiceText = (TextView) view.findViewById(R.id.call_with_voice);
        callWithDataText = (TextView) view.findViewById(R.id.call_with_data);

        callWithVoiceText.setTypeface(primaryTypeface);
        callWithDataText.setTypeface(primaryTypeface);

        whiteTransparentLayout = (RelativeLayout) view.findViewById(R.id.white_transparent);
        dividerView = view.findViewById(R.id.divider_header_options);

        statusImage = (ImageView) view.findViewById(R.id.profile_status);
        profileMessageText = (TextView) view.findViewById(R.id.profile_user_message);
        profileMessageText.setTypeface(primaryTypeface);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The progress bar starts hidden. Only the add-contact click shows it.
        setProgressVisibility(View.GONE);

        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // findContactFor runs inside the click. If it returns a contact, that contact
                // becomes current and refreshContact rebinds the screen in its mode. Otherwise the
                // screen stays as it is. Only bindSearchResult makes this button visible, because
                // setButtonsVisible always passes add as false.
                setProgressVisibility(View.VISIBLE);
                Contact tmpUser = findContactFor(currentUser);
                if (tmpUser != null) {
                    contact = tmpUser;
                    refreshContact();
                }
                setProgressVisibility(View.GONE);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value from getFa counts as not set when it is null, "false" or "0", ignoring
                // case. A click then sets "true" and shows the unfavorite label; any other value
                // is set to "false". The change is saved through the cache. This button is visible
                // only in mode 0.
                if (contact.getDeviceContact().getFa() == null
                        || contact.getDeviceContact().getFa().equalsIgnoreCase(String.valueOf(false))
                        || contact.getDeviceContact().getFa().equalsIgnoreCase("0")) {
                    contact.getDeviceContact().setFa(String.valueOf(true));
                    favoriteButton.setText(R.string.contacts_chats_option_unfavorite);
                } else {
                    contact.getDeviceContact().setFa(String.valueOf(false));
                    favoriteButton.setText(R.string.contacts_chats_option_favorite);
                }
                ContactCache.getInstance().saveContact(contact.getDeviceContact());
            }
        });

        sendContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no contact nothing is shared and no event is tracked.
                if (contact != null) {
                    ShareUtils.shareMediaFile(getActivity(), contact);
                    AnalyticsTracker.getInstance().trackEvent("Contact - Send Contact Details");
                }
            }
        });

        removeContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The steps run in this order: roster removal by device id, removal through the
                // sync manager, cache removal, a history-deletion message, and then back
                // navigation. All of them need a device contact.
                if (contact != null && contact.getDeviceContact() != null) {
                    SipPresenceManager.getInstance().removeUserFromRoster(contact.getDeviceId());
                    ContactSyncManager.getInstance().removePrimoContact(contact.getDeviceContact());
                    ContactCache.getInstance().removeItem(contact);
                    ChatMessagesManager.getInstance().sendDeletedHistory(AccountManager2.getInstance().getResponse().getUser().getUsername(), username);
                    getActivity().onBackPressed();
                }
            }
        });

        inviteContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded guards against a null activity when NavigationManager is called after
                // the fragment has detached.
                if (isAdded())
                    NavigationManager.getInstance(getActivity()).showInviteReward();
            }
        });

        blockContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocking needs the connection that SmackConnection reports; without it only a
                // toast is shown. The dialog gets the contact's address when there is a contact,
                // otherwise the raw username.
                if (SmackConnection.getInstance().isServiceConnected()) {
                    if (contact != null) {
                        NavigationManager.getInstance(getActivity()).showBlockContactDialog(contact.getAddress());
                    } else {
                        NavigationManager.getInstance(getActivity()).showBlockContactDialog(username);
                    }

                    // The label and the tracked event reflect the cache when the button is
                    // clicked. ContactBlockReceiver relabels the button later, when a block
                    // broadcast arrives.
                    if (updateBlockButton()) {
                        AnalyticsTracker.getInstance().trackEvent("Contact - Block");
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("Contact - Unblock");
                    }
                } else {
                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(), PrimoApplication.getInstance().getApplicationContext()
                            .getText(R.string.service_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });

        callWithVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The voice row rechecks telephony on click, while the data row calls right away.
                // updateCallButtons has already hidden the rows whose path was unavailable.
                if (NetworkUtils.isTelephonyReady()) {
                    showCallOptions(4, true);
                }
            }
        });

        callWithDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCallOptions(3, true);
            }
        });
    }

    private void updateFavoriteButton() {
        // Uses the same not-set test as the favourite click handler. Server contacts and the other
        // modes leave the button's label untouched.
        if (contact != null && contact.isDeviceContact()) {
            if (contact.getDeviceContact() != null) {
                if (contact.getDeviceContact().getFa() == null || contact.getDeviceContact().getFa().equalsIgnoreCase(String.valueOf(false))
                        || contact.getDeviceContact().getFa().equalsIgnoreCase("0")) {
                    favoriteButton.setText(R.string.contacts_chats_option_favorite);
                } else {
                    favoriteButton.setText(R.string.contacts_chats_option_unfavorite);
                }
            }
        }
    }

    private void updateForState() {
        // Every branch runs the same steps in the same order: button visibility, the call-rules
        // section, clickability, the mode's bind method and the divider. setButtonsVisible takes
        // favorite, add, send, remove, invite and block in that order, so mode 1, for example,
        // shows send, invite and block. Mode 3 also lands in the default branch, because
        // bindPhoneInfo sets it and then recomputes it.
        switch (displayMode) {
            case 0:
                setButtonsVisible(true, false, true, true, false, true);
                updateCallButtons();
                updateButtonsClickable();
                bindContactInfo();
                dividerView.setVisibility(View.VISIBLE);
                break;
            case 1:
                setButtonsVisible(false, false, true, false, true, true);
                updateCallButtons();
                updateButtonsClickable();
                bindPrimoInfo();
                dividerView.setVisibility(View.VISIBLE);
                break;
            case 2:
                setButtonsVisible(false, false, true, false, true, false);
                updateCallButtons();
                updateButtonsClickable();
                bindSearchResult(currentUser, false);
                dividerView.setVisibility(View.VISIBLE);
                break;
            default:
                setButtonsVisible(false, false, false, false, false, true);
                updateCallButtons();
                updateButtonsClickable();
                bindPhoneInfo();
                dividerView.setVisibility(View.GONE);
                break;
        }
    }

    private void setContactRulesVisible(boolean visibility) {
        if (visibility) {
            callRulesLayout.setVisibility(View.VISIBLE);
        } else {
            callRulesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The remove button's visibility is written twice, and the second write, which depends on
     * displayMode being 0, is the one that stays.
     */
    private void setButtonsVisible(boolean favorite, boolean add, boolean sendContact, boolean removeContact, boolean invite, boolean block) {
        addContactButton.setVisibility(add ? View.VISIBLE : View.GONE);
        favoriteButton.setVisibility(favorite ? View.VISIBLE : View.GONE);
        sendContactButton.setVisibility(sendContact ? View.VISIBLE : View.GONE);
        removeContactButton.setVisibility(removeContact ? View.VISIBLE : View.GONE);
        inviteContactButton.setVisibility(invite ? View.VISIBLE : View.GONE);
        blockContactButton.setVisibility(block ? View.VISIBLE : View.GONE);
        removeContactButton.setVisibility(displayMode == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * bindContactInfo and bindPrimoInfo both use this header code. A device contact with an image
     * URL is loaded by ImageLoader into the background, both avatars and the overlay. Otherwise a
     * photo bitmap from the contact is blurred for the background and set on both avatars, and the
     * overlay is shown only when such a bitmap exists.
     */
    private void bindHeader() {
        userDataLayout.setVisibility(View.VISIBLE);
        primoUserLayout.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);

        if (contact != null) {
            if (contact.isDeviceContact() && contact.getDeviceContact().getSmallUrlOrLarge() != null) {
                ImageLoader.getInstance().loadBannerImages(backgroundImage, userAvatar, usernameAvatar, whiteTransparentLayout, contact.getDeviceContact().getSmallUrlOrLarge());
            } else {
                Bitmap bitmap = contact.getPhoto();
                if (bitmap != null) {
                    backgroundImage.setImageBitmap(ImageManager.blurBitmap(bitmap));
                    userAvatar.setImageBitmap(bitmap);
                    usernameAvatar.setImageBitmap(bitmap);
                    whiteTransparentLayout.setVisibility(View.VISIBLE);
                } else {
                    whiteTransparentLayout.setVisibility(View.GONE);
                }
            }

            // The normalized numbers fill the phone rows. The voice button is bound with
            // audioCallOnly equal to whether at least one row got a number.
            List<String> numbers = contact.getNormalizedNumbers(true);
            boolean hasNumbers = hasPhoneNumbers(numbers);
            bindVoiceButton(true, hasNumbers);
            mobileLayout.setVisibility(hasNumbers ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasPhoneNumbers(List<String> numbers) {
        // The list is padded to six entries with nulls, and anything after the sixth is ignored.
        // With two numbers, rows 1 and 2 show, rows 3 to 6 are hidden, and the result is true. An
        // empty list hides all six rows and returns false. A null list returns false and leaves
        // the rows as they were.
        if (numbers != null) {
            String number1 = numbers.size() > 0 ? numbers.get(0) : null;
            String number2 = numbers.size() > 1 ? numbers.get(1) : null;
            String number3 = numbers.size() > 2 ? numbers.get(2) : null;
            String number4 = numbers.size() > 3 ? numbers.get(3) : null;
            String number5 = numbers.size() > 4 ? numbers.get(4) : null;
            String number6 = numbers.size() > 5 ? numbers.get(5) : null;
            return hasAnyPhoneNumber(number1, number2, number3, number4, number5, number6);
        }

        return false;
    }

    private void bindContactInfo() {
        bindHeader();

        if (contact != null && contact.getDeviceContact() != null) {
            com.ba.mobile.android.primo.contacts.Contact deviceContact = contact.getDeviceContact();
            String name = deviceContact.getContactFullName();
            // A blank or missing full name falls back to username. Either way the text goes
            // through UnicodeEscapes before it is shown.
            if (name == null || name.trim().isEmpty()) {
                name = username;
            }

            userNameText.setText(UnicodeEscapes.unescapeUnicode(name));

            // The country line uses getLr first and the residence string second. If both are
            // missing it is made INVISIBLE, which keeps its space in the layout, unlike GONE.
            if (deviceContact.getLr() != null && !deviceContact.getLr().isEmpty()) {
                countryText.setText(deviceContact.getLr());
            } else if (deviceContact.getResidenceString() != null && !deviceContact.getResidenceString().isEmpty()) {
                countryText.setText(deviceContact.getResidenceString());
            } else {
                countryText.setVisibility(View.INVISIBLE);
            }

            // A presence icon and last-seen text appear only when the device contact carries
            // presence data.
            bindContactStatus(contact);

            usernameDataText.setText(deviceContact.getUserName());

        }

        // bindContactInfo is the only caller that passes true to bindVideoButton, so the video
        // button can be enabled only in mode 0.
        bindVideoButton(true);
        bindChatButton(true);
    }

    private void bindPrimoInfo() {
        bindHeader();

        if (contact != null && contact.getServerContact() != null) {
            ContactEntry entry = contact.getServerContact();
            String name = entry.getContactFullName();
            // A blank full name falls back to username when getCo differs from username, and to
            // the contact's own full name when they are equal.
            if (name == null || name.trim().isEmpty()) {
                if (!username.equals(entry.getCo())) {
                    name = username;
                } else {
                    name = contact.getFullName();
                }
            }

            userNameText.setText(UnicodeEscapes.unescapeUnicode(name));

            // Four sources are tried in order: getLr, the residence string, getLo and the home
            // string.
            if (entry.getLr() != null && !entry.getLr().isEmpty()) {
                countryText.setText(entry.getLr());
            } else if (entry.getResidenceString() != null && !entry.getResidenceString().isEmpty()) {
                countryText.setText(entry.getResidenceString());
            } else if (entry.getLo() != null && !entry.getLo().isEmpty()) {
                countryText.setText(entry.getLo());
            } else if (entry.getHomeString() != null && !entry.getHomeString().isEmpty()) {
                countryText.setText(entry.getHomeString());
            } else {
                countryText.setVisibility(View.INVISIBLE);
            }

            countryText.setVisibility(View.INVISIBLE);
            profileMessageText.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
            primoUserLayout.setVisibility(View.GONE);
        }

        // Server contacts get chat but not video.
        bindVideoButton(false);
        bindChatButton(true);
    }

    /**
     * The parameter hides the contact field, so within this method "contact" means the search
     * result and this.contact means the cached entry.
     */
    private void bindSearchResult(IdentifiedContact contact, boolean showRules) {
        if (contact != null) {
            if (contact.getSmallUrlOrLarge() != null) {
                ImageLoader.getInstance().loadBannerImages(backgroundImage, userAvatar, usernameAvatar, whiteTransparentLayout, contact.getSmallUrlOrLarge());
            } else {
                whiteTransparentLayout.setVisibility(View.GONE);
            }

            // Unlike setButtonsVisible, this shows the add-contact button, which lets the user
            // turn the search result into a contact.
            addContactButton.setVisibility(View.VISIBLE);
            primoUserLayout.setVisibility(View.VISIBLE);
            countryText.setVisibility(View.VISIBLE);
            userDataLayout.setVisibility(View.VISIBLE);

            String name = contact.getContactFullName();
            if (name == null || name.trim().isEmpty()) {
                name = username;
            }
            userNameText.setText(UnicodeEscapes.unescapeUnicode(name));
            // The username line comes from the search result's getUn, not from the username field.
            usernameDataText.setText(contact.getUn());

            if (contact.getLr() != null && !contact.getLr().isEmpty()) {
                countryText.setText(contact.getLr());
            } else if (contact.getResidentAddressString() != null && !contact.getResidentAddressString().isEmpty()) {
                countryText.setText(contact.getResidentAddressString());
            } else {
                countryText.setVisibility(View.INVISIBLE);
            }
            profileMessageText.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);

            boolean hasNumber = hasAnyPhoneNumber(null, null, null, null, null, null);
            mobileLayout.setVisibility(hasNumber && this.contact.isServerContact() ? View.VISIBLE : View.GONE);

            bindVoiceButton(false, hasNumber);
            bindVideoButton(showRules);
            bindChatButton(false);
        }
    }

    private void bindPhoneInfo() {
        // This is the fallback layout: the raw username and nothing else from a profile.
        userNameText.setText(username);
        primoUserLayout.setVisibility(View.GONE);
        countryText.setVisibility(View.GONE);
        profileMessageText.setVisibility(View.GONE);
        statusImage.setVisibility(View.GONE);
        mobileLayout.setVisibility(View.GONE);
        userDataLayout.setVisibility(View.VISIBLE);

        // Patterns.PHONE is Android's built-in phone-number pattern. A match switches to mode 3,
        // which enables voice and chat for the raw number.
        if (Patterns.PHONE.matcher(username).matches()) {
            displayMode = 3;
        }

        bindVoiceButton(displayMode == 3, false);
        bindVideoButton(false);
        bindChatButton(displayMode == 3);

        // If the database already knows the username, refreshContact's retry loop waits for the
        // cache. Otherwise an asynchronous search runs, and its result is bound only if the
        // fragment is still added. displayMode stays unchanged, so a later updateForState comes
        // back to this layout and searches again.
        if (PrimoDatabase.getInstance().getPrimoContactByIdOrUsername(null, username) == null) {
            searchUserInContacts(username, new UserCallback() {
                @Override
                public void onUserFound(IdentifiedContact userFound) {
                    if (isAdded()) {
                        bindSearchResult(userFound, false);
                    }
                }
            });
        }
    }

    private boolean isActionEnabled(boolean audioCallOnly) {
        // && binds tighter than ||, so the check passes either when an audio call can start, or
        // when telephony is ready and audioCallOnly is set. For example, with no audio-call path,
        // telephony ready and audioCallOnly false, the result is false.
        return (NetworkUtils.canStartAudioCall(false, false) || NetworkUtils.isTelephonyReady() && audioCallOnly);
    }

    private boolean hasAnyPhoneNumber(String mobile1, String mobile2, String mobile3,
                                      String mobile4, String mobile5, String mobile6) {
        // Every row is bound, hidden or shown, even after a number has been found. The count is
        // just the number of non-empty rows, and any count above zero means true.
        int count = 0;

        count += bindPhoneRow(mobile1, mobileDataText1, mobileLayout1);
        count += bindPhoneRow(mobile2, mobileDataText2, mobileLayout2);
        count += bindPhoneRow(mobile3, mobileDataText3, mobileLayout3);
        count += bindPhoneRow(mobile4, mobileDataText4, mobileLayout4);
        count += bindPhoneRow(mobile5, mobileDataText5, mobileLayout5);
        count += bindPhoneRow(mobile6, mobileDataText6, mobileLayout6);

        return count > 0;
    }

    private int bindPhoneRow(String mobile, final TextView field, RelativeLayout layout) {
        int count;
        // A null or empty string hides both the row and its text and adds nothing to the count.
        if (mobile == null || mobile.equalsIgnoreCase("")) {
            layout.setVisibility(View.GONE);
            field.setVisibility(View.GONE);
            count = 0;
        } else {
            count = 1;
            layout.setVisibility(View.VISIBLE);
            field.setVisibility(View.VISIBLE);
            // Left-to-right marks keep the number readable in RTL layouts
            field.setText(String.format("%s%s%s", "\u200e", mobile, "\u200e"));

            // Rows become callable only while an action is possible. On click, the number is read
            // back from the field, marks included. If PhoneNumbers does not accept it as valid,
            // candidates built with the contact's country codes are offered in a picker, and the
            // chosen one is called with type 5.
            if (isActionEnabled(true)) {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String phoneNumber = field.getText().toString();
                        if (!PhoneNumbers.isValidNumber(phoneNumber)) {
                            List<String> numberCandidates = PhoneNumbers.getNumberCandidates(phoneNumber, contact.getCountryCodes());
                            showNumberPicker(numberCandidates, new SelectionListener() {
                                @Override
                                public void onSelect(String number) {
                                    performCallAction(number, 5, false);
                                }
                            });
                        } else {
                            performCallAction(phoneNumber, 5, false);
                        }
                    }
                });
                layout.setClickable(true);
                layout.setAlpha(1f);
            } else {
                // A disabled row is not clickable and is dimmed to 40 percent opacity, the same
                // convention every action control here uses.
                layout.setClickable(false);
                layout.setAlpha(0.4f);
            }
        }

        return count;
    }

    private void bindVoiceButton(boolean isPrimo, boolean audioCallOnly) {
        // The voice button is enabled only when the first flag is set and isActionEnabled passes.
        // That happens from bindHeader, and from bindPhoneInfo in mode 3. In mode 0 the click
        // starts a call of type 2 to username through CallLauncher when an audio call can start,
        // and otherwise offers numbers. Modes 1 and 3 always offer numbers, and other modes do
        // nothing.
        if (isPrimo && isActionEnabled(audioCallOnly)) {
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (displayMode == 1 || displayMode == 3) {
                        showCallOptions(5, false);
                    } else if (displayMode == 0) {
                        if (NetworkUtils.canStartAudioCall(false, false)) {
                            CallLauncher.getInstance().callWithType(username, 2, true, getActivity(), "Contact");
                        } else {
                            showCallOptions(5, false);
                        }
                    }
                }
            });
            voiceButton.setClickable(true);
            voiceButton.setAlpha(1f);
        } else {
            voiceButton.setClickable(false);
            voiceButton.setAlpha(0.4f);
        }
    }

    private void bindChatButton(boolean enable) {
        // Chat needs both a network connection and the caller's flag. The click opens the chat
        // with username and tracks an analytics event.
        if (!NetworkUtils.isNetworkConnected() || !enable) {
            chatButton.setClickable(false);
            chatButton.setAlpha(0.4f);
        } else {
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationManager.getInstance(getActivity()).showChat(username);
                    AnalyticsTracker.getInstance().trackEvent("Contact - Send Message");
                }
            });
            chatButton.setClickable(true);
            chatButton.setAlpha(1f);
        }
    }

    private void bindVideoButton(boolean rules) {
        // Video needs the flag and canStartVideoCall(false). The click starts a call of type 1 to
        // username.
        if (!rules || !NetworkUtils.canStartVideoCall(false)) {
            videoButton.setClickable(false);
            videoButton.setAlpha(0.4f);
        } else {
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallLauncher.getInstance().callWithType(username, 1, true, getActivity(), "Contact");
                }
            });
            videoButton.setClickable(true);
            videoButton.setAlpha(1f);
        }
    }

    private void updateButtonsClickable() {
        // All six action buttons are enabled or dimmed together, depending on connectivity,
        // whether or not the current mode shows them.
        if (NetworkUtils.isNetworkConnected()) {
            addContactButton.setClickable(true);
            addContactButton.setAlpha(1f);
            favoriteButton.setClickable(true);
            favoriteButton.setAlpha(1f);
            sendContactButton.setClickable(true);
            sendContactButton.setAlpha(1f);
            removeContactButton.setClickable(true);
            removeContactButton.setAlpha(1f);
            inviteContactButton.setClickable(true);
            inviteContactButton.setAlpha(1f);
            blockContactButton.setClickable(true);
            blockContactButton.setAlpha(1f);
        } else {
            addContactButton.setClickable(false);
            addContactButton.setAlpha(0.4f);
            favoriteButton.setClickable(false);
            favoriteButton.setAlpha(0.4f);
            sendContactButton.setClickable(false);
            sendContactButton.setAlpha(0.4f);
            removeContactButton.setClickable(false);
            removeContactButton.setAlpha(0.4f);
            inviteContactButton.setClickable(false);
            inviteContactButton.setAlpha(0.4f);
            blockContactButton.setClickable(false);
            blockContactButton.setAlpha(0.4f);
        }
    }

    private void showCallOptions(final int callType, final boolean audioCallOnly) {
        // The adapter needs an attached activity. It holds the entries the dialog offers.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_selectable_list_item);

        String number = null;
        int count = 0;
        if (contact != null) {
            // The count and the single number come from getNormalizedNumbers(false), while the
            // dialog lists getNormalizedNumbers(true). The picked index therefore maps into the
            // second list. With count 1 the number is called directly without a dialog; with count
            // 0 nothing happens.
            List<String> numbers = contact.getNormalizedNumbers(false);
            if (numbers != null && !numbers.isEmpty()) {
                adapter.addAll(contact.getNormalizedNumbers(true));
                count = numbers.size();
                number = numbers.get(0);
            } else if (contact.isDeviceContact()) {
                if (contact.getDeviceContact() != null && contact.getDeviceContact().getDeviceId() != null) {
                    number = contact.getDeviceContact().getDeviceId();
                    adapter.add(number);
                    count = 1;
                }
            }

            if (count == 1) {
                performCallAction(number, callType, audioCallOnly);
            } else if (count > 1) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phoneNumber = adapter.getItem(which);
                        performCallAction(phoneNumber, callType, audioCallOnly);
                    }
                });
                builder.show();
            }
        } else if (displayMode == 3) {
            number = username;
            performCallAction(number, callType, audioCallOnly);
        }
    }

    private void performCallAction(String phoneNumber, int callType, boolean audioCallOnly) {
        String number = phoneNumber;
        // A blank number is passed on as it is. Anything else goes through
        // PhoneNumbers.cleanNumber first.
        if (number.trim().length() > 0) {
            number = PhoneNumbers.cleanNumber(number);
        }

        // Type 4 calls with the progress bar, type 3 calls the destination and passes
        // audioCallOnly on, and type 5 calls with numbers. Any other type is ignored.
        switch (callType) {
            case 4:
                CallLauncher.getInstance().callWithProgress(progressBar, number, getActivity());
                break;
            case 3:
                CallLauncher.getInstance().callDestination(number, getActivity(), audioCallOnly, "Contact");
                break;
            case 5:
                CallLauncher.getInstance().callWithNumbers(null, number, getActivity(), "Contact");
                break;
        }
    }

    private void refreshOnSipNotify(String user) {
        // Only a device-contact screen (mode 0) reacts. The notified user must match username,
        // ignoring case, and then only the status icon and the last-seen text are rebound.
        if (user != null && displayMode == 0 &&
                username != null && user.equalsIgnoreCase(username)) {
            bindContactStatus(contact);
        }
    }

    private void bindContactStatus(Contact contact) {
        // The contact must not be null. Both callers keep to this: bindContactInfo checks it
        // first, and mode 0 is set only when a contact exists. With no presence, the status views
        // keep whatever state they had.
        com.ba.mobile.android.primo.contacts.Contact deviceContact = contact.getDeviceContact();
        org.jivesoftware.smack.packet.Presence userPresence = deviceContact != null ? deviceContact.getPresence() : null;
        if (userPresence != null) {
            SipPresenceManager.getInstance().showPresenceIcon(contact, statusImage);
            statusImage.setVisibility(View.VISIBLE);
            SipPresenceManager.getInstance().showLastSeenText(deviceContact, profileMessageText);
        }
    }

    private void setProgressVisibility(int visibility) {
        // The null check allows this to be called safely before bindViews has looked up the
        // progress bar.
        if (progressBar != null)
            progressBar.setVisibility(visibility);
    }

    private void showNumberPicker(List<String> numbers, final SelectionListener listener) {
        if (!isAdded()) {
            return;
        }

        // The numbers are copied into a new list, so a null or empty input gives an empty choice
        // list instead of a null. Cancelling the dialog does nothing.
        List<String> content = new ArrayList<>();
        if (numbers != null && !numbers.isEmpty()) {
            content.addAll(numbers);
        }

        new ChoiceListDialog(getActivity(), content, new ChoiceListDialog.ChoiceListener() {
            @Override
            public void onItemSelected(String number) {
                if (listener != null) {
                    listener.onSelect(number);
                }
            }

            @Override
            public void onCancelled() {

            }
        });
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connectivity change rebinds the current mode without re-reading the cache, so
            // contact and the mode stay as they were.
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                updateForState();
            }
        }
    }

    private class SipNotifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The SIP user extra is read here, and the status refresh is moved onto the UI thread,
            // but only while the fragment is added. A contact-update broadcast rebinds the current
            // mode at once, without a new cache lookup.
            if (intent.getAction().equals("com.primo.mobile.android.app.onSipNotifyReceived")) {
                if (isAdded()) {
                    final String user = intent.getStringExtra("com.primo.mobile.android.app.sipNotifyUser");
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshOnSipNotify(user);
                        }
                    });
                }
            } else if (intent.getAction().equals("com.primo.mobile.android.app.contactUpdate")) {
                updateForState();
            }
        }
    }

    private class ContactBlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onContactBlock")) {
                // The block label is updated 500 ms after the broadcast and reads the cache's
                // blocked state at that moment. The Handler is bound to the thread that delivers
                // the broadcast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateBlockButton();
                    }
                }, 500);
            }
        }
    }
}
