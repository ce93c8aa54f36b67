/*
 * Shows the recent chats from RecentsManager in a searchable RecyclerView, with one ad-slot row
 * after the first chat for non-paying users. onCreateView wires a bot entry that opens a web page
 * viewer, and onResume registers for local broadcast actions and reloads. handleIntent reapplies
 * the query or redraws rows when recents, SIP notify or read-status actions arrive. Each showItems
 * call replaces the adapter that selection, refresh and reload then act on.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AdManager;
import com.ba.mobile.android.primo.account.NotificationHelper;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.activity.actionbar.NavigationManager;
import com.ba.mobile.android.primo.adapter.RecentChatsAdapter;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class ChatsListFragment extends SearchableListFragment {
    private RecentChatsAdapter adapter;

    public static ChatsListFragment newInstance() {
        ChatsListFragment fragment = new ChatsListFragment();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    protected RecyclerView createRecyclerView(View view) {
        return view.findViewById(R.id.chats_list);
    }

    @Override
    protected ArrayList<CallHistory> createItems() {
        return RecentsManager.getInstance().getChatRecents();
    }

    /**
     * This list has no voicemail, so it supplies no entries.
     */
    @Override
    protected ArrayList<VoiceMailMessage> createEntries() {
        return null;
    }


    /**
     * Reapplies the query directly. No contact extras are searched here, unlike the calls list.
     */
    @Override
    protected void onQueryChanged() {
        applyQuery(query);
    }

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        if (adapter != null) {
            adapter.setAllChecked(selectionMode);
        }
    }

    /**
     * True only when the adapter exists and reports a selection.
     */
    @Override
    protected boolean isSelectionMode() {
        return adapter != null && adapter.hasSelection();
    }

    /**
     * Adds an ad-slot row after the first entry only. For example, A,B,C becomes A,ad,B,C. A
     * null or empty list becomes a single ad-slot row.
     */
    private ArrayList<CallHistory> insertAdSlots(ArrayList<CallHistory> list) {
        if (list == null) {
            ArrayList<CallHistory> result = new ArrayList<>();
            result.add(new CallHistory(true));
            return result;
        }
        // countShown is min(size, 1), so for a non-empty list it is 1 and the loop below adds the
        // ad slot right after the first item.
        int countShown = list.size() < 1 ? list.size() : 1;


        if (countShown == 0) {
            ArrayList<CallHistory> result = new ArrayList<>();
            result.add(new CallHistory(true));
            return result;
        }
        ArrayList<CallHistory> separatedList = new ArrayList<>();
        int i = 0;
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
     * Builds and attaches a new adapter on every call, replacing the previous one. No empty-view
     * observer is registered here.
     */
    @Override
    protected void showItems(ArrayList<CallHistory> list) {
        // Paying users get no ad-slot row.
        if (UserPreferences.getInstance().isPayingUser()) {
            adapter = new RecentChatsAdapter(getActivity(), list);
        } else {
            adapter = new RecentChatsAdapter(getActivity(), insertAdSlots(list));
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Nothing to reset, since this list keeps no search extras.
     */
    @Override
    protected void onQueryCleared() {

    }

    @Override
    protected void refreshList() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * Reports this screen's name to AdManager and redraws the rows if an adapter exists.
     */
    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();
        AdManager.getInstance().setCurrentScreen("ChatsListFragment");
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        setupViews(view);

        // Opening the chat list clears chat notifications.
        NotificationHelper.getInstance().cancelChatNotifications();
        RelativeLayout botClickLayout = view.findViewById(R.id.bot_click_layout);
        botClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the chat bot page from the URL stored in UserPreferences, falling back to
                // a fixed default address when none is stored.
                NavigationManager.getInstance(getActivity()).showWebPageViewer(
                        UserPreferences.getInstance().getUrlChatBot() == null ? "https://chatbot.example/chat/" : UserPreferences.getInstance().getUrlChatBot(),
                        getString(R.string.chat_bot_title), true);
            }
        });
        return view;
    }


    /**
     * Registers the shared contactReceiver with the application-wide LocalBroadcastManager for
     * five actions, then reapplies the stored query and reloads.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.primo.mobile.android.app.onRecentsListUpdate");
        filter.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
        filter.addAction("com.primo.mobile.android.app.contactUpdate");
        filter.addAction("com.primo.mobile.android.app.onRecentsChatListUpdate");
        filter.addAction("com.primo.mobile.android.app.onMeChatReadStatusReceived");

        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(contactReceiver, filter);
        applyQuery(query);
        reloadData();
    }

    /**
     * Skips the work once detached, since getActivity can be null then. The notify runs on the UI
     * thread while holding the lock on RecentsManager's chatRecents, so other code synchronizing
     * on that list cannot change it during the notify.
     */
    @Override
    public synchronized void reloadData() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (RecentsManager.getInstance().chatRecents) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Recents updates reapply the query and reload while attached. They clear chat notifications
     * only when getUserVisibleHint reports the fragment as visible to the user. SIP notify and
     * read-status actions redraw the rows on the UI thread, and other actions fall through with no
     * effect.
     */
    @Override
    protected void handleIntent(Intent intent) {
        if (intent.getAction().equals("com.primo.mobile.android.app.onRecentsListUpdate") || intent.getAction().equals("com.primo.mobile.android.app.onRecentsChatListUpdate")) {
            if (isAdded()) {
                applyQuery(query);
                reloadData();
            }
            if (this.getUserVisibleHint()) {
                NotificationHelper.getInstance().cancelChatNotifications();
            }
        } else if (intent.getAction().equals("com.primo.mobile.android.app.onSipNotifyReceived") || intent.getAction().equals("com.primo.mobile.android.app.onMeChatReadStatusReceived")) {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }
    }
}
