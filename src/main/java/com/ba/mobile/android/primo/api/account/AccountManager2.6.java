package com.ba.mobile.android.primo.api.account;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.account2.AccountProfile;
import com.ba.mobile.android.primo.api.request.MobileNumberFields;
import com.ba.mobile.android.primo.api.request.BirthdayFields;
import com.ba.mobile.android.primo.api.request.EmailFields;
import com.ba.mobile.android.primo.api.request.ForwardToEmailFields;
import com.ba.mobile.android.primo.api.request.GenderFields;
import com.ba.mobile.android.primo.api.request.HomeLocationFields;
import com.ba.mobile.android.primo.api.request.MarketingOptionFields;
import com.ba.mobile.android.primo.api.request.NameFields;
import com.ba.mobile.android.primo.api.request.UpdateProfileRequest;
import com.ba.mobile.android.primo.api.account.response.PinlessFieldsResponse;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.managers.ProfileManager;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends single-field updates of the pinless account to one endpoint. Each method appends its own
 * suffix to the endpoint to form the key under which the pending request is stored and later
 * removed. Two updates of the same field in flight at once therefore share a key.
 */
public class AccountManager2
{
    private static final String TAG;
    private static AccountManager2 instance = null;
    /**
     * Holds the records added after a request is handed to the sender. They are removed by key
     * when a response passes the server-error check.
     */
    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();
    /**
     * Passed unchanged to every sendRequestIfConnected call. Nothing in this class assigns it
     * after initialization.
     */
    private boolean retryOnFailure = false;

    /**
     * Sends the profile's fields with the "update" key. If the profile's msisdn is null,
     * new_msisdn is not set on the request.
     */
    public void updatePinlessAccount(final ApiCallback callback, AccountProfile profileFields)
    {
        try
        {
            // The same endpoint is used by every method here. Only the key suffix tells the field
            // updates apart.
            final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
            final String pushUrl;

            UpdateProfileRequest updatePinlessRequest = new UpdateProfileRequest();
            if (profileFields.getMsisdn() != null)
            {
                updatePinlessRequest.setNew_msisdn(profileFields.getMsisdn());
            }

            // key under which the request is kept for a later retry
            pushUrl = requestUrl + "update";

            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {
                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccount:Gson().fromJson", e);
                    }

                    // When checkServerError returns true, this response neither removes the stored
                    // request nor notifies the caller.
                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        // The stored request is removed before the caller is told. A new update of
                        // the same field started from inside the callback is therefore added after
                        // this removal and is not affected by it.
                        removeRequest(pushUrl);

                        // A null parse result is treated like an unsuccessful one. The caller gets
                        // code 1 with the raw response.
                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }
                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    // The caller is told only when retryOnError returns false. While a retry is in
                    // progress, no error reaches the callback.
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            // The second argument uses the AccountProfile overload of getParameters. The cast to
            // Object picks the other overload at compile time, so removing the cast would send the
            // same map twice.
            if (requestSender.sendRequestIfConnected(requestUrl, updatePinlessRequest.getParameters(profileFields),
                    updatePinlessRequest.getParameters((Object) profileFields), requestUrl, retryOnFailure))
            {
                // A record is kept only when sendRequestIfConnected returns true. When it returns
                // false, nothing is stored and this method reports nothing to the callback.
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, profileFields);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccount", e.getLocalizedMessage());
            // The message passed on can be null, because getMessage may return null.
            callback.onError(2, e.getMessage());
        }

    }


    /**
     * Builds the name update against the cached profile. Only names that pass the checks below are
     * set; the other name field stays unset.
     */
    public void updatePinlessAccountFirstLastName(final ApiCallback callback, String firstName, String lastName)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;

        NameFields nameFields = new NameFields();

        // The profile and its user must be non-null. These lines run outside the try, so a
        // NullPointerException here reaches the caller instead of callback.onError.
        AccountProfile profile = ProfileManager.getInstance().getResponse();
        // Five rules apply: the name must not be null, must not be empty, and must be at least 2
        // characters after trimming. It must also differ from the stored name when case is
        // ignored. For example, " A" is skipped (length 1 after trimming) and "ann" is skipped
        // when "Ann" is stored. The untrimmed string is what gets set.
        if (firstName != null && !firstName.equalsIgnoreCase("") && firstName.trim().length() >= 2 && !firstName.equalsIgnoreCase(profile.getUser().getFirst_name()))
        {
            nameFields.setFirst_name(firstName);
        }
        if (lastName != null && !lastName.equalsIgnoreCase("") && lastName.trim().length() >= 2 && !lastName.equalsIgnoreCase(profile.getUser().getLast_name()))
        {
            nameFields.setLast_name(lastName);
        }

        try
        {
            // The "name" key is shared by first- and last-name changes.
            pushUrl = requestUrl + "name";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "updatePinlessAccountFirstLastName:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    nameFields.getParameters(profile),
                    nameFields.getParameters((Object) profile),
                    requestUrl,
                    retryOnFailure))
            {
                // The record keeps the raw arguments, including names that the checks above left
                // out of the request.
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, firstName, lastName);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeName", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends the voicemail forwarding flag with the "forwardToEmail" key. The flag is always set,
     * including when it is false.
     */
    public void updatePinlessAccountForwardToEmail(final ApiCallback callback, final boolean forwardThisVoicemailToEmail)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;
        ForwardToEmailFields forwardToEmailFields = new ForwardToEmailFields();
        forwardToEmailFields.setVm_email_fwd(forwardThisVoicemailToEmail);

        try
        {
            pushUrl = requestUrl + "forwardToEmail";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "updatePinlessAccountForwardToEmail:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            // The profile is fetched twice here, once for each overload of getParameters.
            if (requestSender.sendRequestIfConnected(requestUrl,
                    forwardToEmailFields.getParameters(ProfileManager.getInstance().getResponse()),
                    forwardToEmailFields.getParameters((Object) ProfileManager.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                // The flag is boxed before it is stored in the record.
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, Boolean.valueOf(forwardThisVoicemailToEmail));
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountForwardToEmail", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends an email change with the "email" key.
     */
    public void updatePinlessAccountEmail(final ApiCallback callback, String email)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;

        EmailFields emailFields = new EmailFields();

        // The email is set only when it is non-null and differs from the stored one when case is
        // ignored. A null email skips the profile lookup. A non-null email needs a non-null
        // profile and user, and because this runs outside the try, a NullPointerException here
        // reaches the caller.
        if (email != null && !email.equalsIgnoreCase(ProfileManager.getInstance().getResponse().getUser().getEmail()))
        {
            emailFields.setEmail(email);
        }

        try
        {
            pushUrl = requestUrl + "email";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountEmail:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);
                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    emailFields.getParameters(ProfileManager.getInstance().getResponse()),
                    emailFields.getParameters((Object) ProfileManager.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, email);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeEmail", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends a gender change with the "gender" key. The value goes to GenderFields unchecked, so
     * null and empty strings are passed through.
     */
    public void updatePinlessAccountGender(final ApiCallback callback, String gender)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;

        // Unlike the name and email updates, nothing here compares the value with the stored
        // profile.
        GenderFields genderFields = new GenderFields(gender);

        try
        {
            pushUrl = requestUrl + "gender";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountGender:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    genderFields.getParameters(ProfileManager.getInstance().getResponse()),
                    genderFields.getParameters((Object) ProfileManager.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, gender);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountGender", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends a birthday change with the "birthday" key. The string is handed to BirthdayFields
     * without any format check here.
     */
    public void updatePinlessAccountBirthday(final ApiCallback callback, String birthday)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;

        BirthdayFields birthdayFields = new BirthdayFields(birthday);

        try
        {
            pushUrl = requestUrl + "birthday";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountBirthday:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);
                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    birthdayFields.getParameters(ProfileManager.getInstance().getResponse()),
                    birthdayFields.getParameters((Object) ProfileManager.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, birthday);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountBirthday", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends the marketing option flag with the "marketingOptions" key. The flag is always set,
     * including when it is false.
     */
    public void updateAccountMarketingOption(final ApiCallback callback, final boolean chkMarketingOption)
    {
        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;
        MarketingOptionFields marketingOptionFields = new MarketingOptionFields();
        marketingOptionFields.setMarketingOption(chkMarketingOption);

        try
        {
            pushUrl = requestUrl + "marketingOptions";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updateAccountMarketingOption:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    marketingOptionFields.getParameters(ProfileManager.getInstance().getResponse()),
                    marketingOptionFields.getParameters((Object) ProfileManager.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, Boolean.valueOf(chkMarketingOption));
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updateAccountMarketingOption", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends a mobile number change with the "msisdn" key. The three parts go to MobileNumberFields
     * unchecked.
     */
    public void updatePinlessAccountMobileNumber(final ApiCallback callback, String countryCode, String operatorCode, String mobileNumber)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;

        MobileNumberFields mobileNumberFields = new MobileNumberFields(countryCode, operatorCode, mobileNumber);

        try
        {
            pushUrl = requestUrl + "msisdn";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {

                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountMobileNumber:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    mobileNumberFields.getParameters(ProfileManager.getInstance().getResponse()),
                    mobileNumberFields.getParameters((Object) ProfileManager.getInstance().getResponse()),
                    requestUrl,
                    retryOnFailure))
            {
                // The record keeps the three parts separately, in the same order as the method
                // parameters.
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, countryCode, operatorCode, mobileNumber);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeMsisdn", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

    /**
     * Sends home location fields with the "home" key. Each argument that is null is left unset, so
     * a caller can change only some of them.
     */
    public void updatePinlessAccountHome(final ApiCallback callback,
                                         String homeCity, String homeCountry,
                                         String fromLocationString, String longitude, String latitude)
    {

        final String requestUrl = "https://api.voip.example/pr/manageintl/3/app/api/manageintl__SetPinlessAccountFields";
        final String pushUrl;

        HomeLocationFields homeLocationFields = new HomeLocationFields();
        // The profile is read once, before the try, and then passed to both getParameters
        // overloads.
        AccountProfile profile = ProfileManager.getInstance().getResponse();

        // Only null is filtered out here. Empty strings are still set and sent.
        if ( homeCity != null )
        {
            homeLocationFields.setHome_city(homeCity);
        }
        if ( homeCountry != null )
        {
            homeLocationFields.setHome_country(homeCountry);
        }
        if ( fromLocationString != null )
        {
            homeLocationFields.setFrom_location_string(fromLocationString);
        }
        if ( longitude != null )
        {
            homeLocationFields.setFrom_longitude(longitude);
        }
        if ( latitude != null )
        {
            homeLocationFields.setFrom_latitude(latitude);
        }

        try
        {
            pushUrl = requestUrl + "home";
            ResponseCallback responseCallback = new ResponseCallback()
            {
                @Override
                public void onSuccess(String ba_async_id, String response)
                {
                    PinlessFieldsResponse pinlessFieldsResponse = null;
                    try
                    {
                        pinlessFieldsResponse = new Gson().fromJson(ba_async_id, PinlessFieldsResponse.class);
                    }
                    catch (Exception e)
                    {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "updatePinlessAccountHome:Gson().fromJson", e);
                    }

                    if (!checkServerError(ba_async_id, pinlessFieldsResponse))
                    {
                        removeRequest(pushUrl);

                        if (pinlessFieldsResponse != null && pinlessFieldsResponse.isSuccess())
                        {
                            callback.onSuccess(pinlessFieldsResponse);
                        }
                        else
                        {
                            callback.onError(1, response);
                        }
                    }

                }

                @Override
                public void onError(int retriesRemaining, String response)
                {
                    if (!retryOnError(retriesRemaining, pushUrl))
                    {
                        callback.onError(1, response);
                    }
                }
            };

            RequestSender requestSender = new RequestSender(responseCallback);
            if (requestSender.sendRequestIfConnected(requestUrl,
                    homeLocationFields.getParameters(profile),
                    homeLocationFields.getParameters((Object) profile),
                    requestUrl,
                    retryOnFailure))
            {
                // The record keeps all five arguments as given, including any nulls that were left
                // out of the request.
                ApiRequest apiRequest = new ApiRequest(pushUrl, callback, homeCity, homeCountry, fromLocationString, longitude, latitude);
                addRequest(apiRequest);
            }

        }
        catch (Throwable e)
        {
            e.printStackTrace();
            LogManager.getInstance().logEntry(1, -1, "updatePinlessAccountChangeHomePlace", e.getLocalizedMessage());
            callback.onError(2, e.getMessage());
        }

    }

}
