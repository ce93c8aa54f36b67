/*
 * Shows the user's recent calls or voicemail messages in one list, with two tab buttons, keeping
 * one adapter per tab and swapping which one the shared RecyclerView shows. Call rows come from
 * RecentsManager. During a search, matching cached contacts that have no call history are
 * appended, and non-paying users get ad-slot rows inserted. handleIntent reacts to the broadcast
 * actions registered in onResume by reapplying the query, refreshing adapters, switching to
 * voicemail or rechecking the voicemail plan. selectedTab is the shared state that decides which
 * adapter showItems rebuilds and reloadData notifies.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.account.VoiceMailManager;
import com.ba.mobile.android.primo.adapter.CallsAdapter;
import com.ba.mobile.android.primo.adapter.VoicemailListAdapter;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.callback.SuccessErrorCallback;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.ba.mobile.android.primo.util2.EmoticonUtils;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

/**
 * Relies on inherited fields and hooks (query, entries, recyclerView, emptySection, searchView,
 * contactReceiver, applyQuery). The overrides here supply the data sources and build the adapter
 * for each tab.
 */
public class CallsListFragment extends SearchableListFragment {
    private CallsAdapter callsAdapter;
    private VoicemailListAdapter voiceMailAdapter;
    private Button callTabButton;
    private Button voiceMailTabButton;
    private ProgressBar progressBar;
    // 0: call history, 1: voicemail
    private int selectedTab = 0;
    /**
     * Contacts that match the search query but have no call history, shown after the history rows.
     * Null until the first query change, and reset to null by onQueryCleared.
     */
    private ArrayList<Contact> extraEntries = null;
    /**
     * Holds the two tab buttons. It is hidden whenever the account has no voicemail plan, as
     * decided in refreshPlanState.
     */
    private LinearLayout chooserLayout;


    /**
     * Gives the fragment an empty arguments bundle, so no state is passed in through arguments.
     */
    public static CallsListFragment newInstance() {
        CallsListFragment fragment = new CallsListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected RecyclerView createRecyclerView(View view) {
        return view.findViewById(R.id.calls_list);
    }

    /**
     * Call rows for tab 0 come from the RecentsManager singleton.
     */
    @Override
    protected ArrayList<CallHistory> createItems() {
        return RecentsManager.getInstance().getCallRecents();
    }

    /**
     * Voicemail rows for tab 1 come from the VoiceMailManager singleton.
     */
    @Override
    protected ArrayList<VoiceMailMessage> createEntries() {
        return VoiceMailManager.getInstance().getEntries();
    }

    /**
     * Passes the selection flag to the calls adapter as the checked state of every row. Does nothing
     * before that adapter exists.
     */
    @Override
    protected void setSelectionMode(boolean selectionMode) {
        if (callsAdapter != null) {
            callsAdapter.setAllChecked(selectionMode);
        }
    }

    /**
     * True only when the calls adapter exists and reports at least one checked row. Voicemail rows
     * are never considered.
     */
    @Override
    protected boolean isSelectionMode() {
        return callsAdapter != null && callsAdapter.hasCheckedItems();
    }

    /**
     * Builds a fresh adapter for the current tab on every call, so the previous adapter and its
     * observer are dropped. For tab 0 the list is first extended with the search extras. The
     * voicemail tab ignores the list argument and uses the inherited entries.
     */
    @Override
    protected void showItems(ArrayList<CallHistory> list) {
        if (selectedTab == 0) {

            // Paying users get the list without ad-slot rows. Everyone else gets an ad slot
            // after the first two entries.
            if (UserPreferences.getInstance().isPayingUser()) {
                callsAdapter = new CallsAdapter(getActivity(), appendExtras(list));
                // The observer keeps emptySection visible exactly while the adapter reports zero
                // items. It rechecks after full changes, inserts and removals, but not after item
                // moves or range changes.
                callsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        updateEmptyView();
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                        updateEmptyView();
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        super.onItemRangeRemoved(positionStart, itemCount);
                        updateEmptyView();
                    }

                    void updateEmptyView() {
                        emptySection.setVisibility(callsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            } else {
                // Extras are appended before ad slots are inserted, so the ad position counts
                // them. With history A and one extra contact C, appendExtras gives A,C, and
                // insertAdSlots then gives A,C,ad.
                callsAdapter = new CallsAdapter(getActivity(), insertAdSlots(appendExtras(list)));
                callsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        super.onChanged();
                        updateEmptyView();
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);
                        updateEmptyView();
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        super.onItemRangeRemoved(positionStart, itemCount);
                        updateEmptyView();
                    }

                    void updateEmptyView() {
                        emptySection.setVisibility(callsAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
            recyclerView.setAdapter(callsAdapter);
        } else if (selectedTab == 1) {
            // Uses the inherited entries rather than the list argument, so the voicemail tab shows
            // whatever entries holds when this runs.
            voiceMailAdapter = new VoicemailListAdapter(getActivity(), entries);
            voiceMailAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    updateEmptyView();
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    updateEmptyView();
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    updateEmptyView();
                }

                void updateEmptyView() {
                    emptySection.setVisibility(voiceMailAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
            });
            recyclerView.setAdapter(voiceMailAdapter);
        }
    }

    /**
     * Mutates both the given list and extraEntries. With no active query the list comes back
     * untouched. Otherwise each extra is dropped if its device contact's username equals that of
     * some history row's device contact, and each remaining extra is appended as a new CallHistory
     * row. For example, history with user u1 and extras u1,u2 leaves extras as u2 and returns the
     * history plus one row for u2.
     */
    private ArrayList<CallHistory> appendExtras(ArrayList<CallHistory> list) {
        if (query == null || query.isEmpty()) {
            return list;
        }

        if (extraEntries != null && !extraEntries.isEmpty()) {
            // Walks extraEntries from the end so that remove(j) does not shift indices still to be
            // visited. The inner break ensures each extra is removed at most once.
            for (int j = extraEntries.size() - 1; j >= 0; j--) {
                Contact extra = extraEntries.get(j);
                for (int i = list.size() - 1; i >= 0; i--) {
                    com.ba.mobile.android.primo.contacts.Contact contact = list.get(i).getContact().getDeviceContact();
                    // History rows whose contact has no device contact or no username cannot match
                    // and are skipped.
                    if (contact != null && contact.getUserName() != null) {
                        if (extra != null && extra.getDeviceContact() != null && contact.getUserName().equals(extra.getDeviceContact().getUserName())) {
                            extraEntries.remove(j);
                            break;
                        }
                    }
                }
            }
        }

        if (extraEntries != null && !extraEntries.isEmpty()) {
            for (Contact contact : extraEntries) {
                list.add(new CallHistory(contact));
            }
        }
        return list;
    }

    /**
     * Delegates to the calls adapter only; the voicemail adapter is not refreshed here.
     */
    @Override
    protected void refreshList() {
        if (callsAdapter != null) {
            callsAdapter.refresh();
        }
    }

    /**
     * Reports this screen's name to AdManager and redraws the call rows if that adapter has been
     * built.
     */
    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        AdManager.getInstance().setCurrentScreen("CallsListFragment");
        if (callsAdapter != null) {
            callsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The voicemail adapter is created here from entries and attached first, so tab 1 has an
        // adapter even before showItems builds one for it. The tab buttons then swap adapters
        // through switchTab.
        View view = inflater.inflate(R.layout.fragment_calls_list, container, false);
        setupViews(view);
        chooserLayout = view.findViewById(R.id.chooser);
        voiceMailAdapter = new VoicemailListAdapter(getActivity(), entries);

        recyclerView.setAdapter(voiceMailAdapter);

        callTabButton = view.findViewById(R.id.button_call_list);
        callTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(0);
            }
        });
        voiceMailTabButton = view.findViewById(R.id.button_voice_message_list);

        voiceMailTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(1);
            }
        });

        progressBar = view.findViewById(R.id.progress_bar);

        // Sets the chooser visibility from the current plan. Opening this screen also clears any
        // missed-call notification.
        refreshPlanState();
        NotificationHelper.getInstance().cancelMissedCallNotification();
        return view;
    }

    /**
     * Shows the tab chooser only when voicemail info with a plan exists. Without a plan the
     * chooser is hidden, and if the account also has no balance an account refresh is requested.
     * On success the chooser becomes visible if a plan has appeared; an error leaves it hidden.
     */
    private void refreshPlanState() {
        if (AccountManager2.getInstance().getVoiceMailInfo2() == null || AccountManager2.getInstance().getVoiceMailInfo2().getPlan() == null) {
            chooserLayout.setVisibility(View.GONE);
            if (!AccountManager2.getInstance().hasBalance()) {
                AccountManager2.getInstance().refreshAccountInfo(new SuccessErrorCallback() {
                    @Override
                    public void onSuccess(boolean success) {
                        if (AccountManager2.getInstance().getVoiceMailInfo2() != null && AccountManager2.getInstance().getVoiceMailInfo2().getPlan() != null) {
                            chooserLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(String message) {

                    }
                });
            }
        } else {
            chooserLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers the shared contactReceiver with the application-wide LocalBroadcastManager for
     * eight actions, and asks ChatMessagesManager to refresh recents when logged in. It then
     * reapplies the stored query, reselects the current tab and notifies its adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onRecentsListUpdate");
        filter.addAction("com.primo.mobile.android.app.onVoiceMailUpdate");
        filter.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
        filter.addAction("com.primo.mobile.android.app.onUserDataReload");
        filter.addAction("com.primo.mobile.android.app.contactUpdate");
        filter.addAction("com.primo.mobile.android.app.onRecentsCallListUpdate");
        filter.addAction("com.primo.mobile.android.app.onMeChatReadStatusReceived");
        filter.addAction("com.primo.mobile.android.app.onSetVoiceMailActive");
        if (AccountManager2.getInstance().isLoggedIn()) {
            ChatMessagesManager.getInstance().refreshRecents();
        }
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(contactReceiver, filter);
        applyQuery(query);
        switchTab(selectedTab);
        reloadData();
    }

    /**
     * Does nothing once detached, since getActivity can be null then. The notify is posted to the
     * UI thread and made while holding the lock on RecentsManager's callRecents, so other code
     * synchronizing on that list cannot change it during the notify. Only the adapter of the
     * selected tab is notified.
     */
    @Override
    public synchronized void reloadData() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (RecentsManager.getInstance().callRecents) {
                    if (selectedTab == 0) {

                        if (callsAdapter != null) {
                            callsAdapter.notifyDataSetChanged();
                        }
                    } else if (selectedTab == 1) {
                        if (voiceMailAdapter != null) {
                            voiceMailAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * Recents and voicemail updates reapply the query and reload while attached, and clear the
     * missed-call notification even when detached. SIP notify and read-status actions redraw the
     * call rows, onSetVoiceMailActive switches to the voicemail tab, and onUserDataReload rechecks
     * the plan. These other branches post their work to the UI thread.
     */
    @Override
    protected void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.primo.mobile.android.app.onRecentsListUpdate") || intent.getAction().equals("com.primo.mobile.android.app.onRecentsCallListUpdate") || intent.getAction().equals("com.primo.mobile.android.app.onVoiceMailUpdate")) {
            if (isAdded()) {
                applyQuery(query);
                reloadData();
            }
            NotificationHelper.getInstance().cancelMissedCallNotification();
        } else if (intent.getAction().equals("com.primo.mobile.android.app.onSipNotifyReceived") || intent.getAction().equals("com.primo.mobile.android.app.onMeChatReadStatusReceived")) {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callsAdapter != null) {
                            callsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } else if (intent.getAction().equals("com.primo.mobile.android.app.onSetVoiceMailActive")) {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchTab(1);
                    }
                });
            }
        } else if (intent.getAction().equals("com.primo.mobile.android.app.onUserDataReload")) {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlanState();
                    }
                });
            }
        }

    }

    /**
     * Adds ad-slot rows after the first min(size, 2) entries. For example, with A,B,C,D it gives
     * A,B,ad,C,D, and with A alone it gives A,ad. A null or empty list becomes a single
     * ad-slot row.
     */
    private ArrayList<CallHistory> insertAdSlots(ArrayList<CallHistory> list) {
        if (list == null) {
            ArrayList<CallHistory> result = new ArrayList<>();
            result.add(new CallHistory(true));
            return result;
        }
        int countShown = list.size() < 2 ? list.size() : 2;


        if (countShown == 0) {
            ArrayList<CallHistory> result = new ArrayList<>();
            result.add(new CallHistory(true));
            return result;
        }
        ArrayList<CallHistory> separatedList = new ArrayList<>();
        int i = 0;
        // i reaches countShown exactly once, so exactly one ad slot is added: after the second
        // item, or after the first when the list has only one.
        for (CallHistory item : list) {
            i += 1;
            separatedList.add(item);
            if (i == countShown) {
                separatedList.add(new CallHistory(true));
            }
        }
        return separatedList;
    }


    /**
     * Ignores a request for the tab already selected. The calls tab shows the search view and the
     * voicemail tab hides it. selectedTab is updated before reloadData so that the reload notifies
     * the adapter of the new tab.
     */
    private void switchTab(int tab) {
        if (selectedTab == tab) {
            return;
        }
        if (tab == 0) {
            searchView.setVisibility(View.VISIBLE);

            recyclerView.setAdapter(callsAdapter);
            AnalyticsTracker.getInstance().trackEvent("Voicemail page - close");
        } else if (tab == 1) {
            searchView.setVisibility(View.GONE);
            recyclerView.setAdapter(voiceMailAdapter);
            AnalyticsTracker.getInstance().trackEvent("Voicemail page - open");
        }
        updateTabButtons(tab);
        selectedTab = tab;
        reloadData();
    }

    /**
     * The selected tab's button gets button_custom_small_selector and the other gets
     * round_edget_box_green. This is skipped while callTabButton is null, which is the case before
     * onCreateView has found the buttons.
     */
    private void updateTabButtons(int tab) {
        if (tab == 0 && callTabButton != null) {
            callTabButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_custom_small_selector));
            voiceMailTabButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_edget_box_green));
        } else if (tab == 1 && callTabButton != null) {
            callTabButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.round_edget_box_green));
            voiceMailTabButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_custom_small_selector));
        }
    }


    /**
     * Drops the search extras; the next query change rebuilds them.
     */
    @Override
    protected void onQueryCleared() {
        extraEntries = null;
    }

    /**
     * Ignored while detached. Recomputes the extras from the contact cache for the new query,
     * replacing a null result with an empty list, and does this before applyQuery runs.
     */
    @Override
    protected void onQueryChanged() {
        if (!isAdded()) {
            return;
        }
        extraEntries = searchContacts(query);
        if (extraEntries == null) {
            extraEntries = new ArrayList<>();
        }
        applyQuery(query);
    }

    /**
     * Returns a copy of all cached contacts, unfiltered, when the query is null or empty or the
     * copy is empty. Returns null when ContactCache has no instance. Otherwise it returns only the
     * matching contacts.
     */
    private ArrayList<Contact> searchContacts(String query) {
        ArrayList<Contact> contacts = copyCachedContacts();

        if (query == null || query.equals("") || contacts == null || contacts.isEmpty()) {
            return contacts;
        }

        return filterContacts(query, contacts);
    }

    private ArrayList<Contact> copyCachedContacts() {
        if (ContactCache.getInstance() != null) {
            return ContactCache.getInstance().copyAllItems();
        }
        return null;
    }

    /**
     * Device contacts match on device id, then first name, then last name, each non-null field
     * being passed with the query to EmoticonUtils.containsIgnoreCase. The added flag keeps a
     * contact from being added twice when several fields match. Other contacts match on source id
     * only, and the input order is kept.
     */
    private ArrayList<Contact> filterContacts(String query,
                                              ArrayList<Contact> contacts) {
        ArrayList<Contact> filtered = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.isDeviceContact()) {
                boolean added = false;

                String username = contact.getDeviceId();
                if (username != null
                        && EmoticonUtils.containsIgnoreCase(username, query)) {
                    filtered.add(contact);
                    added = true;
                }

                if (!added) {
                    String firstName = contact.getDeviceContact()
                            .getFn();
                    if (firstName != null && EmoticonUtils.containsIgnoreCase(firstName, query)) {
                        filtered.add(contact);
                        added = true;
                    }
                }

                if (!added) {
                    String lastName = contact.getDeviceContact()
                            .getLn();
                    if (lastName != null && EmoticonUtils.containsIgnoreCase(lastName, query)) {
                        filtered.add(contact);
                    }
                }
            } else {
                String sourceText = contact.getSourceId();
                if (sourceText != null && EmoticonUtils.containsIgnoreCase(sourceText, query)) {
                    filtered.add(contact);
                }
            }
        }
        return filtered;
    }
}
