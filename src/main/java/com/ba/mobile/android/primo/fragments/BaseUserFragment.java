/*
 * Looks up a phone number through the account API and turns the returned user into a cached
 * Contact for subclasses. searchUserInContacts sends a public-info request only when the network
 * is connected and the number has at least five characters. On success it hands the user to the
 * caller's callback and then stores it in currentUser. onCreate resets currentUser, and an API
 * error or a thrown exception clears it. findContactFor converts such a user through ContactCache.
 */
package com.ba.mobile.android.primo.fragments;

import android.os.Bundle;

import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.contacts.model.Contact;
import com.ba.mobile.android.primo.api.account.AccountManager2;
import com.ba.mobile.android.primo.api.account.ApiCallback;
import com.ba.mobile.android.primo.api.account2.IdentifiedContact;
import com.ba.mobile.android.primo.api.request.RetrievePublicInfoRequest;
import com.ba.mobile.android.primo.api.account3.ApiResponse;
import com.ba.mobile.android.primo.api.account3.PublicInfoResponse;
import com.ba.mobile.android.primo.contacts.ContactCache;
import com.ba.mobile.android.primo.util2.NetworkUtils;

public abstract class BaseUserFragment extends BaseFragment {

    /**
     * Log tag passed to LogManager when sending the lookup throws.
     */
    public static final String TAG = "a";

    protected interface UserCallback {
        void onUserFound(IdentifiedContact user);
    }

    /**
     * Last user found by searchUserInContacts. It is written only when both the user and the
     * callback are non-null, so a success with a null callback leaves the previous value in place.
     */
    protected IdentifiedContact currentUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = null;
    }

    protected void searchUserInContacts(String phone, final UserCallback userCallback) {
        if (NetworkUtils.isNetworkConnected()) {
            // A null number or one shorter than five characters is dropped silently: no request is
            // sent, no callback runs and currentUser is not changed.
            if (phone != null && phone.length() >= 5) {
                try {
                    RetrievePublicInfoRequest request = new RetrievePublicInfoRequest(phone);
                    AccountManager2.getInstance().retrievePublicInfoRequest(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // The response can arrive after the fragment is detached. In that case
                            // the result is discarded and currentUser keeps its old value.
                            if (isAdded()) {
                                PublicInfoResponse publicResponse = (PublicInfoResponse) response;
                                if (publicResponse != null && publicResponse.getUser() != null) {
                                    if (userCallback != null) {
                                        userCallback.onUserFound(publicResponse.getUser());
                                        // This runs after the callback, so inside onUserFound
                                        // currentUser still holds the previous user.
                                        currentUser = publicResponse.getUser();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(int statusCode, String error) {
                            currentUser = null;
                        }
                    }, request);
                } catch (Exception e) {
                    // A failure while building or sending the request clears the user and is
                    // logged at level 3.
                    currentUser = null;
                    LogManager.getInstance().logWithError(3, TAG, "searchUserInContacts", e);
                }
            }
        }
    }

    /**
     * Returns null for a null user, or when ContactCache yields no contact; otherwise returns the
     * contact the cache built from the API user.
     */
    protected Contact findContactFor(IdentifiedContact user) {
        if (user != null) {
            Contact contact = ContactCache.getInstance().createItemFromApi(user);
            if (contact != null) {
                return contact;
            }
        }
        return null;
    }
}
