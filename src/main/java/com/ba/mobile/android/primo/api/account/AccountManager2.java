package com.ba.mobile.android.primo.api.account;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.account.response.ApiResponse;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.prefs.UserPreferences;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;

public class AccountManager2 {

    private static final String TAG = "";

    private static AccountManager2 instance;

    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();
    private boolean retryOnFailure = false;
    private boolean refreshing = false;

    static String getTag() {
        return TAG;
    }

    private AccountManager2() {

    }

    public static synchronized AccountManager2 getInstance() {

        if (instance == null) {
            instance = new AccountManager2();
        }
        return instance;
    }

    private synchronized void addRequest(ApiRequest item) {

        boolean itemExists = false;
        if (!pendingRequests.isEmpty()) {
            for (ApiRequest request : pendingRequests) {
                if (item.getUrl().equals(request.getUrl())) {
                    itemExists = true;
                    break;
                }
            }
        }

        if (!itemExists) {
            pendingRequests.add(item);
        }
    }

    private synchronized void removeRequest(String url) {

        if (!pendingRequests.isEmpty() && null != url) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                ApiRequest item = pendingRequests.get(i);
                if (null == item || item.getUrl().equals(url)) {
                    pendingRequests.remove(i);
                    break;
                }
            }
        }
    }

    // Handles error codes of a failed response; returns true when a token refresh
    // was needed or the user was signed out.
    private boolean checkServerError(String dataString, ApiResponse data) {

        boolean needsLogin = false;
        boolean signedOut = false;

        final Context context = PrimoApplication.getInstance().getApplicationContext();

        if (null == data && null != dataString) {
            try {
                data = new Gson().fromJson(dataString, ApiResponse.class);
            } catch (Exception e) {
                try {
                    data = (ApiResponse) new ApiResponse().parseJson(dataString);
                } catch (Exception ex) {
                    LogManager.getInstance().logWithError(1, TAG, "checkServerError", ex);
                }
            }
        }


        if (null != data && !data.isSuccess()) {
            if (null != data.getError_codes() && !data.getError_codes().isEmpty()) {
                for (String code : data.getError_codes()) {
                    if (code.equals("") || code
                            .equals("")) {
                        PrimoApplication.getInstance().setRegistering(true);
                        PrimoApplication.getInstance().disconnectAll();
                        LocalBroadcastManager
                                .getInstance(context)
                                .sendBroadcast(new Intent()
                                        .setAction("com.primo.mobile.android.app.needUpdateApp"));
                        break;
                    } else if (code.equals("") || code.equals(
                            "") || code
                            .equals("")) {
                        needsLogin = true;
                        break;
                    } else if (code.equals("") || code
                            .equals("")) {

                        LocalBroadcastManager
                                .getInstance(context)
                                .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut")
                                        .putExtra("skipLogOutApi", true));

                        PrimoApplication.getInstance().logout(true);
                        signedOut = true;
                        break;
                    } else if (code.equals("")) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent()
                                        .setAction("com.primo.mobile.android.app.onApiMaintanceMode"));
                        PrimoApplication.getInstance().disconnectAll();
                        break;
                    }
                }
            }
        }

        if (needsLogin && !retryOnFailure) {
            String refresh = UserPreferences.getInstance().getRefreshToken();
            if (null != refresh && !refresh.equals("")) {
                LogManager.getInstance().logEntry(2, -1, TAG,
                        "checkServerError - starting token refresh");
                retryOnFailure = true;
                RequestSender.cancelQueue();
                refreshLoginToken(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse object) {
                        retryOnFailure = false;
                        refreshing = true;
                        LogManager.getInstance()
                                .logEntry(2, -1, getTag(),
                                        "checkServerError - refresh token resending requests started");
                        for (ApiRequest request : pendingRequests) {
                            dispatchRequest(request);
                        }
                        LogManager.getInstance().logEntry(2, -1, getTag(),
                                "checkServerError - finisshed token resending requests");

                        refreshing = false;
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        retryOnFailure = false;
                        LogManager.getInstance().logEntry(2, -1, getTag(),
                                "checkServerError - error refreshing token");

                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut").putExtra("skipLogOutApi", true));

                        PrimoApplication.getInstance().logout(true);
                    }
                });

            } else {
                LogManager.getInstance().logEntry(1, -1, TAG,
                        "no refresh token found - can't perform successful API call -> SIGN OUT");

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent().setPackage("com.primo.mobile.android.app").setAction("com.primo.mobile.android.app.signOut")
                                .putExtra("skipLogOutApi", true));
                PrimoApplication.getInstance().logout(true);
            }
        }

        return needsLogin || signedOut;
    }

    // Resends a pending request once when its call failed with status -2.
    private boolean retryOnError(int statusCode, String url) {
        if (statusCode == -2 && null != pendingRequests && pendingRequests.size() > 0) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                ApiRequest item = pendingRequests.get(i);
                if (item.getUrl().equals(url)) {
                    if (item.getRetryCount() < 1) {
                        item.setRetryCount(item.getRetryCount() + 1);
                        dispatchRequest(item);
                        return true;
                    } else {
                        pendingRequests.remove(i);
                        return false;
                    }
                }
            }
        }
        return false;
    }

}
