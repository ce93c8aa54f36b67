// Stand-in for the Zendesk Support SDK 1.x configuration singleton (com.zendesk.sdk.network.impl.ZendeskConfig); no Zendesk server is reached.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.push.PushRegistrationResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import retrofit.client.Response;

public enum ZendeskConfig {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private BaseZendeskFeedbackConfiguration contactConfiguration;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public void setContactConfiguration(BaseZendeskFeedbackConfiguration contactConfiguration) {
        this.contactConfiguration = contactConfiguration;
    }

    /**
     * Push registration needs the Zendesk service, which this build does not include, so the
     * callback always gets an error.
     */
    public void enablePushWithUAChannelId(String channelId, ZendeskCallback<PushRegistrationResponse> callback) {
        if (callback != null) {
            callback.onError(new NotAvailable());
        }
    }

    /**
     * Unregistering ends the same way, with onError and NotAvailable and never onSuccess.
     */
    public void disablePush(String identifier, ZendeskCallback<Response> callback) {
        if (callback != null) {
            callback.onError(new NotAvailable());
        }
    }

    private static class NotAvailable implements ErrorResponse {
        @Override
        public String getReason() {
            return "Zendesk service not available";
        }
    }
}
