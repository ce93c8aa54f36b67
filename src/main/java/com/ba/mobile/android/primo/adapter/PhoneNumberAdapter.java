/*
 * Lists phone numbers as rows that switch between a read-only TextView and an EditText. Tapping
 * the text reports the number shown to the NumberEditListener. The edit button swaps in the
 * EditText, prefilled with the list value, and raises the keyboard. The save button copies the
 * typed text back into the TextView and hides the keyboard. Edited text lives only in the row's
 * views: phoneNumbers is never written, and the listener sees a new number only when the text is
 * tapped after saving.
 */
package com.ba.mobile.android.primo.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.LogManager;
import com.primo.mobile.android.app.R;

import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<String> {

    public interface NumberEditListener {
        void onNumberSaved(String number);
    }


    private Context context;
    private final List<String> phoneNumbers;
    private NumberEditListener listener;

    private Typeface typeface;


    private static final String tag = "u";

    public PhoneNumberAdapter(Context context, List<String> phoneNumbers, NumberEditListener listener) {
        super(context, R.layout.adapter_chose_number, phoneNumbers);
        this.context = context;
        this.phoneNumbers = phoneNumbers;
        this.listener = listener;

        typeface = PrimoApplication.getInstance().getRegularTypeface();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Read before any view work; a position past the end of phoneNumbers fails here.
        final String phoneNumber = phoneNumbers.get(position);
        View rowView = null;

        final TextView phoneText;
        final Button saveButton;
        final Button editButton;
        final EditText phoneEdit;

        // A fresh row is inflated, its four child views are cached in a NumberViewHolder tag and
        // the typeface is applied once. A recycled row just reads the views back from the tag.
        if (convertView == null) {

            rowView = LayoutInflater.from(this.context).inflate(R.layout.adapter_chose_number, parent, false);

            NumberViewHolder numberViewHolder = new NumberViewHolder();
            phoneText = (TextView) rowView.findViewById(R.id.txt_phone);
            phoneEdit = (EditText) rowView.findViewById(R.id.edt_phone);
            editButton = (Button) rowView.findViewById(R.id.btn_edit_phone);
            saveButton = (Button) rowView.findViewById(R.id.btn_save_phone);

            phoneText.setTypeface(typeface);

            numberViewHolder.phoneText = phoneText;
            numberViewHolder.phoneEdit = phoneEdit;
            numberViewHolder.editButton = editButton;
            numberViewHolder.saveButton = saveButton;

            rowView.setTag(numberViewHolder);


        } else {
            NumberViewHolder tmpNumberViewHolder = (NumberViewHolder) convertView.getTag();
            rowView = convertView;
            phoneText = tmpNumberViewHolder.phoneText;
            editButton = tmpNumberViewHolder.editButton;
            saveButton = tmpNumberViewHolder.saveButton;
            phoneEdit = tmpNumberViewHolder.phoneEdit;
        }

        // Reset to the list value on every bind, so text saved into a recycled row for another
        // position is replaced.
        phoneText.setText(phoneNumber);

        // All three listeners are set again on each bind because they capture this call's
        // phoneNumber and views. A recycled row's old listeners would act on the position it last
        // showed.
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the TextView rather than phoneNumber, so a number changed through save is
                // the one reported.
                listener.onNumberSaved(phoneText.getText().toString());
            }
        });


        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                phoneEdit.setVisibility(View.VISIBLE);
                phoneText.setVisibility(View.INVISIBLE);

                // Prefills from the captured list value, not the TextView, so reopening the editor
                // after a save shows the original number again.
                phoneEdit.setText(phoneNumber);

                // Focus goes to the EditText before showSoftInput, which works on the focused
                // view.
                phoneEdit.requestFocus();

                try {
                    // Show keyboard
                    InputMethodManager inputMgr = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(phoneEdit, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    // A failure to get or use the input method service is only logged at DEBUG;
                    // the row has already switched to edit mode.
                    LogManager.getInstance().logWithError(Log.DEBUG, tag, "getSystemService", e);
                }
            }
        });


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newNumber = phoneEdit.getText().toString();
                editButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.INVISIBLE);
                phoneEdit.setVisibility(View.INVISIBLE);
                phoneText.setVisibility(View.VISIBLE);

                // Only the visible text changes here; neither phoneNumbers nor the listener is
                // touched.
                phoneText.setText(newNumber);


                try {
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the save button's window token, which belongs to the same window as the
                    // EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                } catch (Exception e) {
                    LogManager.getInstance().logWithError(Log.DEBUG, tag, "getSystemService", e);
                }
            }
        });


        return rowView;
    }


    public class NumberViewHolder {

        public TextView phoneText;
        public EditText phoneEdit;

        public Button editButton;
        public Button saveButton;
    }
}
