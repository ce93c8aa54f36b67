/*
 * Shows a dialog where the user picks a birthday, sends it to the account service as a yyyy-MM-dd
 * string, and on success stores it on the cached user, reports it to analytics and calls back with
 * true. The submit button runs submitBirthday, which shows the progress bar and disables the
 * button until the asynchronous callback or a thrown error restores them. Every server outcome,
 * success or error, closes the dialog through dismissDialog. A synchronous exception leaves the
 * dialog open.
 */
package com.ba.mobile.android.primo.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.ba.mobile.android.primo.account.AnalyticsTracker;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PinlessFieldsResponse;
import com.ba.mobile.android.primo.callback.BooleanCallback;
import com.primo.mobile.android.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BirthdayDialogFragment extends BaseDialogFragment {

    public final static String TAG = "a";

    private ProgressBar progressBar;

    private Button submitButton;
    private DatePicker datePicker;

    /**
     * Called with true only after the server reports success. It is not called on an error, on a
     * thrown failure, or when the result is unsuccessful.
     */
    private BooleanCallback birthdayCallback;

    public void setBirthdayCallback(BooleanCallback callback){
        this.birthdayCallback = callback;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_birthday_reward, container, false);
        initViews(view);
        setHasOptionsMenu(false);
        // The window can be null, so the no-title request is guarded. It runs here, before the
        // dialog's content view is set.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    protected void initViews(View rootView) {
        datePicker = (DatePicker) rootView.findViewById(R.id.dlgDatePicker);

        // The picker opens on today's day and month one year back, and setMaxDate(now) keeps any
        // later day from being chosen.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR) - 1;
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        datePicker.setMaxDate(c.getTimeInMillis());
        datePicker.init(year, month, day, null);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        // This id comes from another package's R class. It finds the title only if this layout
        // uses that same id.
        TextView title = (TextView) rootView.findViewById(com.zendesk.sdk.R.id.title);
        title.setTypeface(buttonTypeface);

        submitButton = (Button) rootView.findViewById(R.id.submit_date);
        submitButton.setTypeface(buttonTypeface);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the request when a click arrives after the fragment is detached, since
                // submitBirthday touches views and needs an attached fragment.
                if(isAdded()) {
                    submitBirthday();
                }
            }
        });

    }

    /**
     * Blocks repeat taps by disabling the button before the asynchronous request starts. Only the
     * callbacks or the catch block make it clickable again.
     */
    private void submitBirthday() {
        progressBar.setVisibility(View.VISIBLE);
        submitButton.setClickable(false);
        final String birthday = getFormattedDate( );
        if(birthday == null)
            return;
        try {

            progressBar.setVisibility(View.VISIBLE);
            submitButton.setClickable(false);
            // The full package name picks the api.account AccountManager2. The imported
            // AccountManager2 of the same simple name is the one holding the cached user response.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().updatePinlessAccountBirthday(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The response is cast to PinlessFieldsResponse without a check, so this
                    // callback expects that type from the birthday update.
                    final PinlessFieldsResponse pinlessFieldsResponse = (PinlessFieldsResponse)response;
                    // Views are touched only while the fragment is attached. The server result is
                    // still applied to the cached user even if the fragment has gone.
                    if(isAdded()) {
                        progressBar.setVisibility( View.INVISIBLE);
                        submitButton.setClickable(true);
                    }
                    if (pinlessFieldsResponse.isSuccess()) {
                        // The cached user gets the exact string that was sent, so the local value
                        // matches the server's format.
                        AccountManager2.getInstance().getResponse().getUser().setBirthday(birthday);
                        AnalyticsTracker.getInstance().trackBirthday( birthday );
                        if(birthdayCallback != null)
                            birthdayCallback.onResult(true);
                    }
                    // Runs on a successful and on an unsuccessful result alike, so the user is
                    // never left on the dialog after a reply.
                    dismissDialog();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                    if(isAdded()) {
                        progressBar.setVisibility( View.INVISIBLE);
                        submitButton.setClickable(true);
                    }
                    //define the error messages
                    if( errorMessage!=null && !errorMessage.equals("") ) {
                        // The application context lets the toast show even after the fragment is
                        // detached. A null or empty message shows nothing.
                        Toast.makeText(PrimoApplication.getInstance( ).getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show( );
                    }
                    dismissDialog();
                }
            },birthday);

        } catch( Throwable e ) {
            // Restores the button and hides the progress bar but does not dismiss, so the user can
            // submit again. The message is printed and logged under TAG.
            if(isAdded()) {
                progressBar.setVisibility( View.INVISIBLE);
                submitButton.setClickable(true);
            }
            e.printStackTrace( );
            LogManager.getInstance( ).logEntry( 1, -1, TAG, e.getLocalizedMessage( ) );
        }
    }
    /**
     * dismissAllowingStateLoss lets a late callback close the dialog even after the activity saved
     * its state. The isAdded check skips it once the fragment is detached.
     */
    private void dismissDialog() {
        if(isAdded()) {
            dismissAllowingStateLoss();
        }
    }
    /**
     * Copies the picker's year, month index and day onto a calendar and formats it with a fixed US
     * locale so the digits stay ASCII. For example, month index 0 prints as 01 in the MM field.
     */
    private String getFormattedDate( ) {

        int year = datePicker.getYear();
        int month = datePicker.getMonth();
        int day = datePicker.getDayOfMonth();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_MONTH, day);
        // DatePicker and Calendar both count months from 0
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);

        return df.format( cal.getTime( ) );
    }
}
