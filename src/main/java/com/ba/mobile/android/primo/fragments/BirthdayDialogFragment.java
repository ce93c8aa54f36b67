/*
 * Lets the user pick a birthday with day, month and year spinners and save it to the account once;
 * after that, the stored date is shown read-only. Every spinner change goes through
 * onDateSelectionChanged, which records the chosen values, rebuilds the day list through
 * updateDayOptions when the month needs a different length, and clamps a day that no longer fits.
 * The Save click turns the selection into a yyyy-MM-dd string and passes it to saveBirthday, which
 * calls the account API and, on success, writes the date into the cached user before navigating
 * back. loadBirthday runs last in initViews, so the spinners already have adapters and listeners
 * when the stored date is applied.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.primo.mobile.android.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BirthdayDialogFragment extends BaseFragment  {

    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private Spinner daySpinner;
    /**
     * Used only for its isLeapYear check when choosing how many days February has.
     */
    private GregorianCalendar calendar;
    /**
     * Position 0 of each spinner is treated as "nothing chosen". Day and month positions are used
     * directly as the day and month numbers, while selectedYear holds the year parsed from
     * year_array.
     */
    private int selectedMonth = 0;
    private int selectedYear = 0;
    private int selectedDay = 0;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * The birthday already stored on the account; while it is non-empty, the Save button stays
     * disabled.
     */
    private String birthday;

    public static BirthdayDialogFragment newInstance() {

        BirthdayDialogFragment fragment = new BirthdayDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        calendar = new GregorianCalendar();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_birthday, container, false);
        initViews(rootView);
        return rootView;

    }

    /**
     * Runs on every spinner selection. Child 0 of a spinner is the view showing its current item,
     * so that view is recolored once a real value is chosen.
     */
    private void onDateSelectionChanged() {

        //Color for text spinner
        TextView textView;

        if(daySpinner.getSelectedItemPosition() > 0) {

            textView = (TextView) daySpinner.getChildAt(0);
            selectedDay = daySpinner.getSelectedItemPosition();

            if (null != textView)
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.button_pressed));

        }

        if(monthSpinner.getSelectedItemPosition() > 0) {

            textView = (TextView) monthSpinner.getChildAt(0);
            selectedMonth = monthSpinner.getSelectedItemPosition();

            if (null != textView)
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.button_pressed));

            // The day list is rebuilt only if its length changes, so moving between two 31-day
            // months keeps the existing adapter.
            updateDayOptions(false);

            // Months 4, 6, 9 and 11 have 30 days; for example, day 31 with month 4 is moved back
            // to day 30.
            if(selectedMonth == 4 || selectedMonth == 6 || selectedMonth == 9 || selectedMonth == 11) {

                if(selectedDay == 31) {
                    selectedDay = 30;
                    daySpinner.setSelection(selectedDay);
                }

            } else if(selectedMonth == 2) {

                //Check if is Leap Year or not
                if(!calendar.isLeapYear(selectedYear)) {

                    // February allows 28 days, or 29 when selectedYear is a leap year; for
                    // example, day 30 becomes 28 in 2001 and 29 in 2000.
                    if(selectedDay > 28) {

                        selectedDay = 28;
                        daySpinner.setSelection(selectedDay);

                    }

                } else if(selectedDay > 29) {

                    selectedDay = 29;
                    daySpinner.setSelection(selectedDay);

                }

            }

        }

        if(yearSpinner.getSelectedItemPosition() > 0) {

            textView = (TextView) yearSpinner.getChildAt(0);
            // The year is the number written in year_array at the chosen position, not the
            // position itself.
            selectedYear = Integer.parseInt(getResources().getStringArray(R.array.year_array)[yearSpinner.getSelectedItemPosition()]);

            if (null != textView)
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.button_pressed));

            // Changing the year can turn a leap-year February into a common one, so the February
            // clamp is repeated here.
            if(selectedMonth == 2) {

                //Check if is Leap Year or not
                if(!calendar.isLeapYear(selectedYear)) {

                    if(selectedDay > 28) {

                        selectedDay = 28;
                        daySpinner.setSelection(selectedDay);

                    }

                } else if(selectedDay > 29) {

                    selectedDay = 29;
                    daySpinner.setSelection(selectedDay);

                }

            }

        }

        //If all params have valid values and no birthday is stored yet then enable the Save button
        if(daySpinner.getSelectedItemPosition() > 0
                && monthSpinner.getSelectedItemPosition() > 0
                && yearSpinner.getSelectedItemPosition() > 0
                && (birthday == null || birthday.isEmpty())) {

            saveButton.setEnabled(true);
            saveButton.setVisibility(View.VISIBLE);

        } else {

            // When a birthday is already stored, or any spinner is back on its placeholder, Save
            // is disabled but left visible.
            saveButton.setEnabled(false);

        }
    }

    /**
     * Picks the day list for selectedMonth and selectedYear. It swaps in a new adapter when the
     * length differs from the current one, or when reset is true, and then restores selectedDay.
     */
    private void updateDayOptions(boolean reset) {

        if(daySpinner == null)
            return;

        String[] values;

        if(selectedMonth == 4 || selectedMonth == 6 || selectedMonth == 9 || selectedMonth == 11) {

            values = getResources().getStringArray(R.array.day_array_30);

        } else if(selectedMonth == 2) {

            if(calendar.isLeapYear(selectedYear))
                values = getResources().getStringArray(R.array.day_array_29);
            else
                values = getResources().getStringArray(R.array.day_array_28);

        } else {

            values = getResources().getStringArray(R.array.day_array);

        }

        if(daySpinner.getAdapter().getCount() != values.length || reset) {

            // The anonymous adapter centers each item and sets the closed spinner text to size 16,
            // matching the month and year spinners.
            ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_centered_light, values) {

                public View getView(int position, View convertView, ViewGroup parent) {

                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTextSize(16);
                    ((TextView) v).setGravity(Gravity.CENTER);
                    return v;
                }

                public View getDropDownView(int position, View convertView, ViewGroup parent) {

                    View v = super.getDropDownView(position, convertView, parent);
                    ((TextView) v).setGravity(Gravity.CENTER);
                    return v;
                }

            };

            daySpinner.setAdapter(daysAdapter);

            // A new adapter would otherwise leave the spinner on its first item and lose the
            // chosen day.
            if(selectedDay > 0)
                daySpinner.setSelection(selectedDay);

        }

    }

    private void initViews(View view) {

        setActionBarTitle(getString(R.string.my_account_label_birthday));
        saveButton = (Button) view.findViewById(R.id.edit_birthday_btn_save);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        //Set the day spinner
        daySpinner = (Spinner) view.findViewById(R.id.spinner_day);
        // reset forces the day adapter to be built at start-up whatever the current item count is.
        updateDayOptions(true);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onDateSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Set the month spinner
        monthSpinner = (Spinner) view.findViewById(R.id.spinner_month);

        // The code uses the month position as the month number, so the order of month_array
        // decides which position counts as February or as a 30-day month.
        ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_centered_light, getResources().getStringArray(R.array.month_array)) {

            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
        };

        monthSpinner.setAdapter(monthsAdapter);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onDateSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Set the year spinner
        yearSpinner = (Spinner) view.findViewById(R.id.spinner_year);

        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_centered_light, getResources().getStringArray(R.array.year_array)) {
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;
            }
        };

        yearSpinner.setAdapter(yearsAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onDateSelectionChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(isAdded()) {

                            // The month is taken by position, while day and year come from the
                            // item text. For example, year 1985, month position 3 and day 7 give
                            // "1985 3 7", which the two formats turn into "1985-03-07".
                            String birthDate = yearSpinner.getSelectedItem().toString().trim() + " " + monthSpinner.getSelectedItemPosition() + " " + daySpinner.getSelectedItem().toString().trim();

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy M dd", Locale.US);
                            SimpleDateFormat sdfNew = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            Date dt;

                            try {

                                //Convert the month from ( 2 -> 02, 3 -> 03 .. 10 -> 10 .. ) format
                                dt = sdf.parse(birthDate);
                                birthDate = sdfNew.format(dt);
                                saveBirthday(birthDate);

                            } catch (ParseException e) {

                                // A selection that does not parse is only printed; nothing is sent
                                // and the fragment stays open.
                                e.printStackTrace();

                            }
                        }
                    }
                }
        );

        loadBirthday();
    }

    /**
     * Reads the birthday from the cached account response and, if one is present, selects it and
     * locks the spinners.
     */
    private void loadBirthday() {

        //Get & display the birthday
        birthday = com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser().getBirthday();

        if(birthday != null && !birthday.isEmpty()) {

            try {

                // Expects yyyy-MM-dd: "1985-03-07" selects day position 7, month position 3 and
                // year position 1985 - 1939 = 46.
                daySpinner.setSelection(Integer.valueOf(birthday.substring(8, 10)));
                monthSpinner.setSelection(Integer.valueOf(birthday.substring(5, 7)));
                yearSpinner.setSelection(Integer.valueOf(birthday.substring(0, 4)) - 1939);

                daySpinner.setEnabled(false);
                monthSpinner.setEnabled(false);
                yearSpinner.setEnabled(false);

                saveButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);

            } catch (Exception e1) {

                // A stored value that is too short or not numeric is printed, and the spinners are
                // left enabled.
                e1.printStackTrace();

            }
        }
    }

    /**
     * Sends the formatted date to the account API. The button stays unclickable until a callback
     * or a failure restores it, which prevents a second submit.
     */
    private void saveBirthday(final String birthDate) {

        try {

            progressBar.setVisibility(View.VISIBLE);
            saveButton.setClickable(false);

            AccountManager2.getInstance().updatePinlessAccountBirthday(
                    new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse apiResponse) {

                            final PinlessFieldsResponse response = (PinlessFieldsResponse) apiResponse;

                            // Views are touched only while the fragment is attached, but the cache
                            // update and navigateBack below run either way.
                            if (isAdded()) {

                                progressBar.setVisibility(View.INVISIBLE);
                                saveButton.setClickable(true);

                            }

                            // Only a successful response updates the cached user and records the
                            // analytics event; navigateBack runs after any response that reaches
                            // onSuccess.
                            if (response.isSuccess()) {

                                com.ba.mobile.android.primo.account.AccountManager2.getInstance().getResponse().getUser().setBirthday(birthDate);
                                AnalyticsTracker.getInstance().trackBirthdayChange(birthDate);

                            }

                            navigateBack();

                        }

                        @Override
                        public void onError(int status, String errorMessage) {

                            if (isAdded()) {

                                progressBar.setVisibility(View.INVISIBLE);
                                saveButton.setClickable(true);

                            }

                            // The error message is shown and the fragment stays open, so the user
                            // can try again.
                            showToast(errorMessage);

                        }
                    }, birthDate
            );

        } catch(Throwable t) {

            // Catches failures thrown while starting the request, restores the button and logs the
            // message.
            if (isAdded()) {

                progressBar.setVisibility(View.INVISIBLE);
                saveButton.setClickable(true);

            }

            t.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "BirthdayDialogFragment", t.getLocalizedMessage());

        }

    }

}
