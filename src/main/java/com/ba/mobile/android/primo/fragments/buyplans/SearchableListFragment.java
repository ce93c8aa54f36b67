/*
 * Abstract base for searchable call-history lists. Subclasses supply the RecyclerView, the item
 * lists and the way items are displayed, while this class handles query text, filtering,
 * broadcasts and the host's show/hide callbacks. Subclasses must call setupViews while creating
 * their view, because it builds the list, the search field and the contact receiver that onResume
 * registers. The network receiver lives from onStart to onStop and the contact receiver from
 * onResume to onPause. The query survives recreation through the saved state, and on every resume
 * the query is applied again before the data is reloaded.
 */
package com.ba.mobile.android.primo.fragments.buyplans;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.ChatMessagesManager;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.account.RecentsManager;
import com.ba.mobile.android.primo.api.model.VoiceMailMessage;
import com.ba.mobile.android.primo.callback.VisibilityListener;
import com.ba.mobile.android.primo.contacts.model.CallHistory;
import com.ba.mobile.android.primo.util2.EmoticonUtils;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public abstract class SearchableListFragment extends BaseFragment {

    /**
     * Both lists come from abstract factories called in this constructor, which runs before the
     * subclass's field initializers. Those factories therefore cannot rely on the subclass's own
     * instance fields.
     */
    protected final ArrayList<CallHistory> items;
    protected final ArrayList<VoiceMailMessage> entries;
    protected RecyclerView recyclerView;
    protected LinearLayout emptySection;
    protected TextView emptyText;
    protected SearchView searchView;
    /**
     * Null means no filter. The text listener turns an empty string into null, so "" and null both
     * clear the filter.
     */
    protected String query;
    protected ContactUpdateReceiver contactReceiver;
    protected View rootView;
    private NetworkStateReceiver networkReceiver;
    /**
     * Holds the host activity from onCreate until onDestroy. It is told to show or hide its views
     * depending on selection mode.
     */
    private VisibilityListener listener = null;

    public SearchableListFragment() {
        items = createItems();
        entries = createEntries();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A host that does not implement VisibilityListener fails here with the readable
            // message instead of a bare cast error.
            listener = (VisibilityListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getString(R.string.navigation_txt_err_must_imp_callback_calls_list));
        }

        if (savedInstanceState != null) {
            // Restored in onCreate, which runs before the view is built, so initSearch can put the
            // text back into the search field.
            query = savedInstanceState.getString("query");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The query is saved only once the views exist and the text is non-empty, so a cleared
        // search restores as null.
        if (outState != null) {
            if (recyclerView != null) {
                if (!TextUtils.isEmpty(query)) {
                    outState.putString("query", query);
                }
            } else {
                LogManager.getInstance().logEntry(1, -1, "EventListFragment", "onSaveInstanceState userListView is null");
            }
        }else {
            LogManager.getInstance().logEntry(1, -1, "EventListFragment", "onSaveInstanceState outState parameter is null");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears what BaseFragment inflated (the empty menu) so only the delete menu remains.
        menu.clear();
        inflater.inflate(R.menu.delete, menu);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.recents_menu_delete) {

            // Holds the call-recents lock while it checks for items and flips selection mode. An
            // empty list leaves the mode unchanged.
            synchronized (RecentsManager.getInstance().callRecents) {

                if (items != null && items.size() > 0) {
                    setSelectionMode(!isSelectionMode());
                    if (listener != null) {
                        // Entering selection mode hides the host's views and leaving it shows them
                        // again.
                        if (!isSelectionMode()) {
                            listener.onShow();
                        } else {
                            listener.onHide();
                        }
                    }
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is made on each start and unregistered in onStop, so every registration
        // has a matching removal.
        networkReceiver = new NetworkStateReceiver();

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("com.primo.mobile.android.app.onNetworkStateChanged");
        networkFilter.addAction("com.primo.mobile.android.app.onUserAvatarChanged");
        networkFilter.addAction("com.primo.mobile.android.app.setFloatingButton");

        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(
                networkReceiver, networkFilter);

        // In selection mode the host is always told to hide. Otherwise the choice follows
        // isStatusTwo(): hide when true, show when false.
        if (listener != null) {
            if (!isSelectionMode()) {
                if (PrimoApplication.getInstance().isStatusTwo()) {
                    listener.onHide();
                } else {
                    listener.onShow();
                }
            } else {
                listener.onHide();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter contactFilter = new IntentFilter();
        contactFilter.addAction("com.primo.mobile.android.app.onRecentsListUpdate");
        contactFilter.addAction("com.primo.mobile.android.app.onSipNotifyReceived");
        contactFilter.addAction("com.primo.mobile.android.app.contactUpdate");
        contactFilter.addAction("com.primo.mobile.android.app.onRecentsCallListUpdate");
        contactFilter.addAction("com.primo.mobile.android.app.onMeChatReadStatusReceived");
        contactFilter.addAction("com.primo.mobile.android.app.dismissDialog");

        // Recents are refreshed only for a logged-in account. The list is reloaded below either
        // way.
        if (AccountManager2.getInstance().isLoggedIn()) {
            ChatMessagesManager.getInstance().refreshRecents();
        }

        // contactReceiver is created in setupViews, so that must already have run. onPause removes
        // this registration.
        LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).registerReceiver(
                contactReceiver, contactFilter);

        // The stored query is applied before the reload, so the list first shows with the current
        // filter.
        applyQuery(query);
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check covers a pause that comes before setupViews has created the receiver.
        if (contactReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(
                    contactReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (networkReceiver != null) {
            LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).unregisterReceiver(
                    networkReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    protected void setupViews(View view) {
        // initList runs first, so the RecyclerView exists before the search field's listener can
        // trigger onQueryChanged.
        initList(view);
        initSearch(view);
        // The root view takes focus so that the search field, which has its focus cleared in
        // initSearch, is not focused when the screen opens.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        contactReceiver = new ContactUpdateReceiver();
        setHasOptionsMenu(true);

        setRootView(view);
    }

    protected void setRootView(View view) {
        rootView = view;
    }

    private void initList(View view) {
        emptySection = (LinearLayout) view.findViewById(R.id.empty_section);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        recyclerView = createRecyclerView(view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    private void initSearch(View view) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) view.findViewById(R.id.menu_search);
        searchView.setIconifiedByDefault(false);
        // The search configuration comes from the host activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting only hides the keyboard. Filtering is driven entirely by text
                // changes.
                hideKeyboard(SearchableListFragment.this.getView());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Unchanged text is ignored. Typing "ann" again over "ann" does nothing, while
                // deleting the last letter turns "a" into null, stores null and calls
                // onQueryChanged.
                s = TextUtils.isEmpty(s) ? null : s;

                if (query == null && s == null) {
                    return true;
                }

                if (query != null && query.equals(s)) {
                    return true;
                }

                query = s;
                onQueryChanged();

                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The analytics event depends on the concrete subclass. Other subclasses send
                    // no event.
                    if (SearchableListFragment.this instanceof CallsListFragment)
                        AnalyticsTracker.getInstance().trackEvent("Search Call Log");
                    else if (SearchableListFragment.this instanceof ChatsListFragment)
                        AnalyticsTracker.getInstance().trackEvent("Search Chat Log");
                }
            }
        });
        searchView.clearFocus();
        if (query != null) {
            // If setting the text fires the listener, the text equals query, so the early return
            // skips onQueryChanged.
            searchView.setQuery(query, false);
        } else {
            searchView.setQueryHint(getString(R.string.contacts_menu_search));
        }
    }

    /**
     * A null or empty query shows every item and calls onQueryCleared. A filtered result does
     * not call onQueryCleared.
     */
    protected void applyQuery(String query) {
        if (query == null || query.isEmpty()) {
            showItems(items);
            onQueryCleared();
            return;
        }

        ArrayList<CallHistory> res = new ArrayList<CallHistory>();

        // Iterates while holding the items lock, so code synchronizing on the same list cannot
        // change it mid-loop.
        synchronized (items) {
            for (CallHistory historyEntry : items) {
                boolean found = false;

                // The name match ignores case, like the nickname fallback.
                // Query "ann" matches name "Joanna" and "Ann". Each entry is added at most
                // once.
                if (EmoticonUtils.containsIgnoreCase(historyEntry.getName(), query)) {
                    found = true;
                    res.add(historyEntry);
                }

                // Fall back to matching the contact's nickname when the name did not match
                if (!found && historyEntry.getContact() != null) {
                    String nickname = historyEntry.getContact().getNickname();

                    if (nickname != null) {
                        if(EmoticonUtils.containsIgnoreCase(nickname,query)) {
                            res.add(historyEntry);
                        }
                    }
                }
            }
        }

        // A search with no matches passes an empty list, and onQueryCleared is not called in that
        // case.
        showItems(res);
    }

    private void onNetworkStateChanged(final boolean networkState) {
        // Broadcasts can arrive while the fragment is detached, when getActivity() would be null.
        // runOnUiThread moves refreshList onto the UI thread.
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    /**
     * The returned RecyclerView gets a vertical LinearLayoutManager in initList.
     */
    protected abstract RecyclerView createRecyclerView(View view);

    /**
     * Called from the constructor, before any lifecycle method.
     */
    protected abstract ArrayList<CallHistory> createItems();

    /**
     * Receives either the full items list or a new filtered list.
     */
    protected abstract void showItems(ArrayList<CallHistory> items);

    protected abstract boolean isSelectionMode();

    protected abstract void setSelectionMode(boolean selectionMode);

    /**
     * Called on the UI thread after a network-state broadcast.
     */
    protected abstract void refreshList();

    protected abstract ArrayList<VoiceMailMessage> createEntries();

    /**
     * Called on every resume and on each contactUpdate broadcast while the fragment is attached.
     */
    protected abstract void reloadData();

    protected abstract void onQueryCleared();

    protected abstract void onQueryChanged();

    /**
     * Receives every contact-filter action not handled in ContactUpdateReceiver: recents list
     * updates, SIP notifications, recents call list updates and read-status broadcasts.
     */
    protected abstract void handleIntent(Intent intent);

    private class ContactUpdateReceiver extends BroadcastReceiver {
        ContactUpdateReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A contact update re-filters and reloads only while attached. Other actions are
            // handled without that check.
            if (intent.getAction().equals("com.primo.mobile.android.app.contactUpdate")) {
                if (isAdded()) {
                    applyQuery(query);
                    reloadData();
                }
            } else if (intent.getAction().equals("com.primo.mobile.android.app.dismissDialog")) {
                hideKeyboard(getView());
            } else {
                handleIntent(intent);
            }
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.primo.mobile.android.app.onNetworkStateChanged")) {
                // If the broadcast has no state extra, the network is treated as up.
                boolean state = intent.getBooleanExtra("com.primo.mobile.android.app.networkState", true);
                onNetworkStateChanged(state);
            } else if (intent.getAction().equals("com.primo.mobile.android.app.onUserAvatarChanged")) {
                intent.getStringExtra("contactId");
            } else if (intent.getAction().equals("com.primo.mobile.android.app.setFloatingButton")) {
                // This shows the host's views even while selection mode is on.
                if (listener != null) {
                    listener.onShow();
                }
            }
        }
    }
}
