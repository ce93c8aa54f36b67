/*
 * Lets the user review and change the block state of every number of one contact, or of a single
 * raw number, chosen by the destination argument. onCreate resolves that argument against the
 * contact cache. updateAdapter then builds ContactState rows whose selected and blocked flags both
 * start at the number's cached block state. On done, applyBlockChanges sends a block or unblock
 * for each row whose two flags now differ, and a contact-block broadcast follows; cancel only
 * closes. The adapter and applyBlockChanges work on the same ContactState objects, so any change
 * made to a row's selected flag on screen is what done reads.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.adapter.ContactSelectAdapter;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.contacts.ContactState;
import com.ba.mobile.android.primo.messaging.xmpp.connection.SmackConnection;
import com.ba.mobile.android.primo.util2.PhoneNumbers;
import com.primo.mobile.android.app.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockListDialogFragment extends BaseDialogFragment {

    private ListView contactsListView;
    /**
     * Rows read by applyBlockChanges. In the contact branch this is the very list given to the
     * adapter. In the raw-number branch it is a separate list holding the same single ContactState
     * object.
     */
    private ArrayList<ContactState> blockedContacts;
    private Typeface typeface;
    private Contact destinationContact = null;
    private String destination = null;

    public BlockListDialogFragment() {
        //Empty
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeface = PrimoApplication.getInstance().getRegularTypeface();
        // Without arguments both fields stay null, and updateAdapter then sets a null adapter,
        // leaving the list empty.
        if(getArguments() != null) {
            destination = getArguments().getString("destination");
            destinationContact = ContactCache.getInstance().findItem(destination);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View _rootView = inflater.inflate(R.layout.dialog_block_list, container, false);
        initViews(_rootView);
        // Back presses do not close the dialog, so only the cancel and done buttons end it.
        setCancelable(false);
        // Must follow initViews, because updateAdapter writes into contactsListView.
        updateAdapter();
	    if(getDialog().getWindow() != null) {
		    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    }
        return _rootView;
    }

    /**
     * A known contact takes priority and expands to all its numbers. Otherwise a non-empty raw
     * destination becomes one normalized row. With neither, the adapter stays null.
     */
    private void updateAdapter() {
        ContactSelectAdapter adapter = null;
        if (destinationContact != null) {
            adapter = new ContactSelectAdapter
                    (getActivity().getApplicationContext(), buildContactList(destinationContact));
        }
        else if (destination!= null && !destination.isEmpty()) {
            // The number is normalized before the cache lookup, so the block check and any later
            // block or unblock call use the same key.
            String number = PhoneNumbers.normalizeNumber(destination);
            ContactState cs = new ContactState(number);
            // Blocked numbers start with both flags true, others with both false. Equal flags mean
            // "unchanged" to applyBlockChanges.
            if(ContactCache.getInstance().isBlocked(number)){
                cs.setBlocked(true);
                cs.setSelected(true);
            }
            else {
                cs.setBlocked(false);
                cs.setSelected(false);
            }
            ArrayList<ContactState> lst = new ArrayList<ContactState>();
            lst.add(cs);

            blockedContacts = new ArrayList<ContactState>();
            blockedContacts.addAll(lst);

            adapter = new ContactSelectAdapter(getActivity().getApplicationContext(), lst);
        }

        contactsListView.setAdapter(adapter);
    }



    private void initViews(View rootView) {

        TextView blockedContactTextView = (TextView) rootView.findViewById(R.id.blocked_contact_txt);
        contactsListView = (ListView) rootView.findViewById(R.id.blocked_contacts_list);
        Button cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        Button doneButton = (Button) rootView.findViewById(R.id.btn_done);

        blockedContactTextView.setTypeface(typeface);
        cancelButton.setTypeface(typeface);
        doneButton.setTypeface(typeface);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Changes are sent and the broadcast fired only while the messaging service is
                // connected. Otherwise a toast is shown and nothing is applied, but the dialog
                // closes in both cases.
                if (SmackConnection.getInstance().isServiceConnected()) {
                    applyBlockChanges();
                    Intent i = new Intent().setAction("com.primo.mobile.android.app.onContactBlock");
                    LocalBroadcastManager.getInstance(PrimoApplication.getInstance().getApplicationContext()).sendBroadcast(i);
                }
                else {
                    Toast.makeText(PrimoApplication.getInstance().getApplicationContext(),
                            PrimoApplication.getInstance().getApplicationContext().getText(R.string.service_not_available),
                            Toast.LENGTH_LONG).show();
                }

                dismiss();
            }
        });

    }

    /**
     * Gathers the device id and device numbers for a device contact that has an id, then any
     * server numbers. If both are missing it falls back to the bare address. After normalizing and
     * removing duplicates, each number becomes one row with both flags set to its current block
     * state. blockedContacts is replaced with a new list and that same list is returned; a null
     * contact yields an empty list.
     */
    ArrayList<ContactState> buildContactList(Contact contact) {

        blockedContacts = new ArrayList<ContactState>();

        if (contact != null)    {

            List<String> numbers = new ArrayList<String>();

            if(contact.isDeviceContact() && contact.getDeviceId() != null ) {
                numbers.add( contact.getDeviceId( ) );
                numbers.addAll( contact.getDeviceNumbers(true, true));
            }

            if( contact.getServerContact() != null )    {
                numbers.addAll( contact.getServerNumbers( ) );
            }

            if(numbers.isEmpty()){
                numbers.add(contact.getAddress());
            }
            if(!numbers.isEmpty()) {
                numbers = normalizeNumbers( numbers );

                for(String number : numbers){

                    ContactState cs = new ContactState(number);
                    if(ContactCache.getInstance().isBlocked(number)){
                        cs.setBlocked(true);
                        cs.setSelected(true);
                    }
                    else {
                        cs.setBlocked(false);
                        cs.setSelected(false);
                    }
                    blockedContacts.add(cs);
                }
            }

        }
        return blockedContacts;

    }

    /**
     * Fully cleans each entry that PhoneNumbers treats as a number and keeps the others as they
     * are. It then removes duplicates through a HashSet and writes them back into the given list,
     * which is also returned. The caller's list is changed and its order is lost. A null input
     * returns null, and an empty one stays empty. Two entries that clean to the same string end up
     * as one.
     */
    List<String> normalizeNumbers(List<String> numbers) {

        List<String> result = new ArrayList<String>();

        if(numbers != null && !numbers.isEmpty()) {

            for(String number : numbers){
                if (!PhoneNumbers.isNonNumber(number)) {
                    number = PhoneNumbers.cleanNumberFully(number);
                }
                result.add(number);
            }
        }
        // Remove duplicates and write the result back into the source list
        Set<String> set = new HashSet<String>();
        set.addAll(result);
        if (numbers != null) {
            numbers.clear();
            numbers.addAll(set);
        }
        return numbers;
    }

    /**
     * A row whose selected flag still equals its starting block state sends nothing, so numbers
     * that were shown but left alone cost no server call. It does nothing when no rows were built.
     */
    void applyBlockChanges(){
        if(blockedContacts != null && !blockedContacts.isEmpty()){
            for(ContactState cs : blockedContacts){
                // Blocked true sends an unblock; blocked false sends a block.
                if(cs.isSelected() != cs.isBlocked()){// contact state changed
                    if(cs.isBlocked()){
                        SmackConnection.getInstance().unBlockUserWithJID(cs.getKey());
                    }
                    else{
                        SmackConnection.getInstance().blockUserWithJID(cs.getKey());
                    }
                }
            }
        }
    }
}
