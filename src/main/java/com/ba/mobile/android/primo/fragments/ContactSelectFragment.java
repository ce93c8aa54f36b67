/*
 * Lets the user pick contacts from ContactCache and passes them to a ListLoadListener together
 * with the caller action string. With action "send_contact_action", all cached contacts are
 * listed, a row tap sends that single contact, and the select button is hidden. Any other action
 * lists the primo items, and the select button sends the adapter's selected contacts. Text typed
 * in the search box filters the adapter. onStop clears the selection and calls onLoadStart on the
 * listener.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ba.mobile.android.primo.adapter.SelectContactsAdapter;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.callback.ListLoadListener;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;

public class ContactSelectFragment extends BaseFragment {
    private String callerAction;
    private SelectContactsAdapter adapter;
    private ListLoadListener listener;
    private ListView listView;

    /**
     * The listener is kept only in a field, not in the arguments bundle, so it is not part of the
     * saved arguments.
     */
    public static ContactSelectFragment newInstance(ListLoadListener listener) {
        ContactSelectFragment fragment = new ContactSelectFragment();
        fragment.setListener(listener);
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The action string is compared case-insensitively against "send_contact_action" in
            // setupViews and setupAdapter to pick the mode.
            callerAction = getArguments().getString("caller_action");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_contact_select_dialog,
                container, false);
        // setupViews must run first, because setupAdapter attaches the adapter to the listView
        // field assigned there.
        setupViews(layoutView);
        setupAdapter();

        return layoutView;
    }

    private void setupAdapter() {
        // The same test also becomes the adapter's third argument, so the data source and the
        // adapter mode always agree.
        ArrayList<Contact> items = callerAction.equalsIgnoreCase("send_contact_action") ? ContactCache.getInstance().getAllItems() : ContactCache.getInstance().getPrimoItems();
        adapter = new SelectContactsAdapter(getActivity(), items, callerAction.equalsIgnoreCase("send_contact_action"));

        listView.setAdapter(adapter);
    }

    private void setupViews(View layoutView) {
        setActionBarTitle(getString(R.string.title_select_contacts));
        listView = (ListView) layoutView.findViewById(R.id.list_view);
        EditText inputSearch = (EditText) layoutView.findViewById(R.id.inputSearch);
        ImageButton selectButton = (ImageButton) layoutView.findViewById(R.id.select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives the selection before navigation; navigateBack runs
                    // only while the fragment is still added and visible.
                    listener.onLoaded(callerAction, adapter.getSelectedContacts(), null);
                }

                if (isAdded() && isVisible()) {
                    navigateBack();
                }
            }
        });

        if (callerAction.equalsIgnoreCase("send_contact_action")) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Wraps the tapped contact in a one-element list, so the listener gets the
                    // same shape as from the select button.
                    ArrayList<Contact> array = new ArrayList<>();
                    array.add(adapter.getContact(position));
                    if (listener != null) {
                        listener.onLoaded(callerAction, array, null);
                    }

                    if (isAdded() && isVisible()) {
                        navigateBack();
                    }
                }
            });
            selectButton.setVisibility(View.GONE);
        }

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The list narrows on every keystroke; the other two watcher callbacks are
                // intentionally empty.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onStop() {
        // Leaving the screen drops any partial selection and signals onLoadStart, which happens
        // whether or not a contact was sent.
        super.onStop();
        if (adapter != null) {
            adapter.clearSelection();
        }

        if (listener != null) {
            listener.onLoadStart();
        }
    }

    public void setListener(ListLoadListener listener) {
        this.listener = listener;
    }
}
