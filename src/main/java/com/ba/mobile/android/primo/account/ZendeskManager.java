/*
 * Sets up the support SDK on the first getInstance call: it initializes the SDK config with URL,
 * app id and OAuth strings from resources, then sets an anonymous identity named after the account
 * username. It also installs a contact configuration that tags each request with the platform and
 * the user's paid status. Push registration and unregistration pass the id held by
 * GcmRegistrationManager, and their results are only logged. reset drops the singleton so the next
 * getInstance repeats the whole setup.
 */
package com.ba.mobile.android.primo.account;

import android.content.Context;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.gcm.GcmRegistrationManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.primo.mobile.android.app.R;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;

public class ZendeskManager {

    private final static String LOG_TAG = "aa";

    private static ZendeskManager instance;

    /**
     * Any exception here, including the RuntimeException for a null identity, reaches the caller
     * of getInstance and leaves instance unset, so the next call tries again.
     */
    private ZendeskManager() {
        Context mContext = PrimoApplication.getInstance().getApplicationContext();
        ZendeskConfig.INSTANCE.init(mContext, mContext.getString(R.string.zd_url), mContext.getString(R.string.zd_appid), mContext.getString(R.string.zd_oauth));

        Identity identity = createIdentity();
        if (identity == null) {
            LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, "No valid identity configured. Identity is NULL");
            throw new RuntimeException("No valid identity configured. Please update 'MainActivity#getZendeskIdentity()'.");
        } else {
            ZendeskConfig.INSTANCE.setIdentity(createIdentity());
            ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {
                @Override
                public List<String> getTags() {
                    // Each call also records a "Send Ticket" analytics event. isPayingUser returns
                    // a Boolean that is unboxed, so a null value would throw here.
                    AnalyticsTracker.getInstance().trackEvent("Send Ticket");
                    String tag;
                    if (UserPreferences.getInstance().isPayingUser().booleanValue()) {
                        tag = "paid";
                    } else {
                        tag = "non-paid";
                    }

                    // Yields for example ["Android", "paid"] for a paying user and ["Android",
                    // "non-paid"] otherwise.
                    return Arrays.asList("Android", "" + tag);
                }

                @Override
                public String getRequestSubject() {
                    return null;
                }
            });
        }
    }

    public static synchronized ZendeskManager getInstance() {
        if (instance == null)
            instance = new ZendeskManager();

        return instance;
    }

    /**
     * Not synchronized; it only clears the reference, so the next getInstance rebuilds the config
     * with the current username.
     */
    public static void reset() {
        instance = null;
    }

    private Identity createIdentity() {
        return new AnonymousIdentity.Builder()
                .withNameIdentifier(AccountManager2.getInstance().getUsername2())
                .build();
    }

    /**
     * Does nothing when no registration id is available yet.
     */
    public void registerPush(){
        if(GcmRegistrationManager.getInstance().getRegistrationId()!=null){
            enablePush(GcmRegistrationManager.getInstance().getRegistrationId());
        }
    }
    public void enablePush(String registrationId) {
        // Success and failure are only logged; there is no retry, and a null error response is
        // logged as "null".
        ZendeskConfig.INSTANCE.enablePushWithUAChannelId(
                registrationId,
                new ZendeskCallback<PushRegistrationResponse>() {
                    @Override
                    public void onSuccess(PushRegistrationResponse pushRegistrationResponse) {
                        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, "registerZendeskPush  success = " + pushRegistrationResponse);
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, "registerZendeskPush  onError = " + (errorResponse != null ? errorResponse.getReason() : "null"));
                    }
                }
        );
    }

    public void unregisterPush(){
        // Unlike registerPush, the id is passed on without a null check.
        disablePush(GcmRegistrationManager.getInstance().getRegistrationId());

    }
    public void disablePush(String registrationId) {
        ZendeskConfig.INSTANCE.disablePush(
                registrationId,
                new ZendeskCallback<Response>() {
                    @Override
                    public void onSuccess(Response response) {
                        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, "unregisterZendeskPush  success = " + response);
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        LogManager.getInstance().logEntry(Log.DEBUG, -1, LOG_TAG, "unregisterZendeskPush  onError = " + (errorResponse != null ? errorResponse.getReason() : "null"));
                    }
                }
        );
    }
}
