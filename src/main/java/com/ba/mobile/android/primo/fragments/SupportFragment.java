/*
 * Provides a diagnostic screen whose options menu fires account API calls and writes the request
 * parameters and the responses into a scrolling text view. Each menu case first replaces the text
 * with the API method name. The test method then appends the parameters it will send, and the
 * asynchronous callback later appends the success, error or exception text. Parameters are built
 * from account data held by the imported AccountManager2, while the calls themselves go through
 * the AccountManager2 in the api.account package. On view creation it also writes every default
 * shared preference to the log.
 */
package com.ba.mobile.android.primo.fragments;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.ContactResponse;
import com.ba.mobile.android.primo.api.account3.GetInternationalRatesResponse;
import com.ba.mobile.android.primo.api.account2.AccessNumbers;
import com.ba.mobile.android.primo.api.request.Base64DataRequest;
import com.ba.mobile.android.primo.api.request.GetInternationalRatesRequest;
import com.ba.mobile.android.primo.api.request.RetrieveContactInfoRequest;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.profile.ImageManager;
import com.ba.mobile.android.primo.account.AccountManager2;
import com.primo.mobile.android.app.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SupportFragment extends BaseFragment {

    /** The constant TAG. */
    public static final String TAG = "" + SupportFragment.class.getSimpleName();

    private TextView debugView = null;
    /**
     * Holds the accumulated test output; handlers append to its current text, so initViews must
     * set it before any menu item is chosen.
     */
    private TextView answerView;

    /**
     * Created in onCreateView on the main thread, so tasks posted to it run on that thread.
     */
    private Handler handler;

    public static SupportFragment create() {
        SupportFragment f = new SupportFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_test_api, container, false);
        // Must run before the handler is created and before the preferences are logged, because it
        // sets up the output view.
        initViews(root);
        setHasOptionsMenu(true);

        handler = new Handler();

        postIdleTask();

        logSharedPreferences();

        return root;
    }

    protected void initViews(View v) {

        answerView = (TextView) v.findViewById(R.id.textViewAnswerTestApi);

        answerView.setTypeface(primaryTypeface);
        // Lets long responses scroll inside the text view.
        answerView.setMovementMethod(new ScrollingMovementMethod());

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the test menu entries that onOptionsItemSelected dispatches on.
        inflater.inflate(R.menu.test_api, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each case resets the output text to the method name; the cases with a test call then
        // append to it.
        switch (item.getItemId()) {
            case R.id.RetrieveContactInfo:
                answerView.setText("API method:  abintl__RetrieveContactInfo\n ");
                testRetrieveContactInfo();
                break;
            case R.id.SearchUserDirectory:
                answerView.setText("API method:  directoryintl__SearchUserDirectory\n " );
                break;
            case R.id.confirmReferral:
                answerView.setText("API method:  referral__ConfirmReferral\n ");
                testConfirmReferral();
                break;
            case R.id.deletePinlessAcount:
                answerView.setText("API method: manageintl__DeletePinlessAccount " );
                break;
            case R.id.getInternationaRates:
                answerView.setText("API method: publicintl__GetInternationalRates\n " );
                testInternationalRates();
            break;
            // A second menu id that runs the same contact lookup as RetrieveContactInfo.
            case R.id.retrieveContactInfo:
                answerView.setText("API method: abintl__RetrieveContactInfo " );
                testRetrieveContactInfo();
                break;
            case R.id.sendAddressBookContacts:
                answerView.setText("API method: abintl__SendAddressBookContacts");
                testSendAddressBookContacts();
                break;
            case R.id.setProfileImage:
                answerView.setText("API method: manageintl__SetProfileImage ");
                testSetProfileImage();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void testConfirmReferral() {
        try {
            // Replaces the auth key on the imported account manager before the referral call is
            // made.
            AccountManager2.getInstance().setAuthKey("RE-567FF44286782781-928F7B469994876D");

            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().confirmReferral(new ApiCallback() {

                @Override
                public void onSuccess(ApiResponse response) {

                    // Only a non-null successful response is reported; otherwise nothing is
                    // appended.
                    if (response != null && response.isSuccess()) {
                        answerView.setText(answerView.getText() + " SUCCESS");
                    }
                }

                @Override
                public void onError(int error, String message) {
                    answerView.setText(answerView.getText() + " \n\n Error Response:\n " + " \nMessage\n" + message);
                }
            });

        } catch (Throwable t) {
            // Catches any failure thrown while starting the call, such as missing account data,
            // and shows its message in the output.
            t.printStackTrace();
            answerView.setText(answerView.getText() + " \n\nThrowable: \n" + t.getMessage());
        }

    }

    private void testSendAddressBookContacts() {
    }

    private void testInternationalRates() {
        try {
            GetInternationalRatesRequest request = new GetInternationalRatesRequest();
            // The request object is built only to show its parameters; the call below receives
            // just the callback.
            answerView.setText(answerView.getText() + "\nSend parameters: " + request.getParameters(AccountManager2.getInstance().getResponse()));

            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().getInternationalRates(new ApiCallback() {

                @Override
                public void onSuccess(ApiResponse response) {

                    if (response != null && response.isSuccess()) {
                        GetInternationalRatesResponse rsp = (GetInternationalRatesResponse) response;

                        // Each rate entry's printed form is appended after a space; a null or
                        // empty list appends nothing.
                        if ((rsp.getInternational_rates() != null) && !rsp.getInternational_rates().isEmpty()) {
                            for (AccessNumbers cn : rsp.getInternational_rates()) {
                                answerView.setText(answerView.getText() + " " + cn.print());
                            }
                        }
                    }

                }

                @Override
                public void onError(int error, String message) {
                    answerView.setText(answerView.getText() + " \n\n Error Response:\n " + " \nMessage\n" + message);
                }
            });

        } catch (Throwable t) {
            t.printStackTrace();
            // Same handling as in the other tests: stack trace to the log and message to the view.
            answerView.setText(answerView.getText() + " \n\nThrowable: \n" + t.getMessage() );
        }
    }

    private void testSetProfileImage() {
        try {

            // Without a stored picture path, reports that no picture is set and makes no call.
            if (AccountManager2.getInstance().getResponse().getUser().getProfile_picture_path() == null) {
                answerView.setText(answerView.getText() + " \n\n You do not have picture set in your  profile");
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes the full image rather than only its bounds, as 32-bit ARGB.
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Dithering is requested only on API levels up to M.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    options.inDither = true;
                }
                Bitmap yourSelectedImage = BitmapFactory.decodeFile(AccountManager2.getInstance().getResponse().getUser().getProfile_picture_path(), options);

                // A file that cannot be decoded gives null, and then nothing is sent or shown.
                if (yourSelectedImage != null) {
                    // The Base64 string feeds the request used to display parameters;
                    // setProfileImage itself is passed only the callback.
                    String imageString = ImageManager.encodeBase64(yourSelectedImage);
                    Base64DataRequest dataRequest = new Base64DataRequest(imageString);
                    answerView.setText(answerView.getText() + "\nSend parameters: " + dataRequest.getParameters(AccountManager2.getInstance().getResponse()));

                    com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().setProfileImage(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {

                            // Appends the response's string form whatever its success flag.
                            answerView.setText(answerView.getText() + " \n\n Response:\n" + response
                                    );

                        }

                        @Override
                        public void onError(int error, String message) {
                            answerView.setText(answerView.getText() + " \n\n Error Response:\n " + " \nMessage\n" + message);
                        }
                    });

                }



            }

        } catch (Throwable t) {
            t.printStackTrace();
            answerView.setText(answerView.getText() + " \n\nThrowable: \n" + t.getMessage());
        }
    }

    private void testRetrieveContactInfo() {

        try {

            // Stays null when the contact cache has no Primo items, and the lookup is then made
            // with a null name.
            String deviceDisplayName = null;

            if ((ContactCache.getInstance().getPrimoItems() != null) && (ContactCache.getInstance().getPrimoItems().size() > 0)) {
                // Uses the display name of the first cached Primo contact.
                deviceDisplayName = ContactCache.getInstance().getPrimoItems().get(0).getDeviceContact().getDisplayName();
            }

            RetrieveContactInfoRequest retrieveContactInfoRequest = new RetrieveContactInfoRequest(null, deviceDisplayName);

            answerView.setText(answerView.getText() + "\nSend parameters: " + retrieveContactInfoRequest.getParameters(AccountManager2.getInstance().getResponse()));

            // The call gets the callback, a null first argument and the same display name as the
            // request built above for display.
            com.ba.mobile.android.primo.api.account.AccountManager2.getInstance().retrieveContactInfo(new ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {

                    // Casts without a check, so the response must be a non-null ContactResponse.
                    ContactResponse res = (ContactResponse) response;

                    // Shows the contact, else the parsed contact, else the first warning; the
                    // contact's cn, fn and ln go on separate lines.
                    if (res.getContact() != null) {
                        answerView.setText(answerView.getText() + " \n\n Response:\n"
                                          + res.getContact().getCn() + "\n" + res.getContact().getFn() + "\n" + res.getContact().getLn());
                    } else if (res.getParsedContact() != null) {
                        answerView.setText(answerView.getText() + " \n\n Response:\n"
                                + res.getParsedContact().getCn() + "\n" + res.getParsedContact().getFn() + "\n" + res.getParsedContact().getLn());
                    } else if ((res.getWarnings() != null) && (!res.getWarnings().isEmpty())) {
                        answerView.setText(answerView.getText() + " \n\n Response:\n"
                                + res.getWarnings().get(0));
                    }

                }

                @Override
                public void onError(int error, String message) {
                    answerView.setText(answerView.getText() + " \n\n Error Response:\n"  + " \nMessage\n" + message);
                }
            }, null, deviceDisplayName);

        } catch (Throwable t) {
            t.printStackTrace();
            answerView.setText(answerView.getText() + " \n\nThrowable: \n" + t.getMessage());
        }
    }

    private void postIdleTask() {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Logs every default shared preference at info level, one entry per key, between header and
     * footer lines.
     */
    public void logSharedPreferences() {

        // These defaults apply only if a key vanishes between getAll and the typed read below.
        int intDefaultValue = -1;
        Set<String> dummy = new HashSet<>(1);
        dummy.add("set_error");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Map<String,?> keys = sharedPreferences.getAll();

        Log.i("Logging Shared Prefs","-----------------------------------");
        Log.i("------------------","-------------------------------------");

        Object obj = null;

        // Re-reads each value with the getter that matches its stored type. Example: a key holding
        // Integer 5 is read with getInt, and its value 5 is logged.
        for(String key : keys.keySet()) {
            Object value = keys.get(key);

            if(value instanceof String) {
                obj = sharedPreferences.getString(key, "string_error");
            } else if(value instanceof Integer) {
                obj = sharedPreferences.getInt(key, intDefaultValue);
            } else if(value instanceof Float) {
                obj = sharedPreferences.getFloat(key, -1);
            } else if(value instanceof Long) {
                obj = sharedPreferences.getLong(key, -1);
            } else if(value instanceof Boolean) {
                obj = sharedPreferences.getBoolean(key, false);
            } else if(value instanceof Set) {
                obj = sharedPreferences.getStringSet(key, dummy);
            }

            // The key goes into the log tag and the value into the message; String.valueOf turns
            // null into the text null.
            Log.i(String.format("Shared Preference : - %s", key),String.valueOf(obj));
        }

        Log.i("End of logging.","------------------------------------");
    }

}
