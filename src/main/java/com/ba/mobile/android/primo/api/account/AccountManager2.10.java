package com.ba.mobile.android.primo.api.account;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.api.ResponseCallback;
import com.ba.mobile.android.primo.api.request.AddAddressBookContactRequest;
import com.ba.mobile.android.primo.api.request.ContactInfoParams;
import com.ba.mobile.android.primo.api.request.DeviceInfoRequest;
import com.ba.mobile.android.primo.api.account.DirectorySearchRequest;
import com.ba.mobile.android.primo.api.request.EmptyRequest3;
import com.ba.mobile.android.primo.api.request.GetAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.request.ReportAbuseStatusRequest;
import com.ba.mobile.android.primo.api.request.SendAddressBookContactsRequest;
import com.ba.mobile.android.primo.api.account.request.UserTagsRequest;
import com.ba.mobile.android.primo.api.account.response.AddAddressBookContactResponse;
import com.ba.mobile.android.primo.api.account.response.AddUserTagsResponse;
import com.ba.mobile.android.primo.api.account.response.DirectorySearchResponse;
import com.ba.mobile.android.primo.api.account.response.GetAddressBookContactsByDeviceResponse;
import com.ba.mobile.android.primo.api.account.response.GetAddressBookDevicesResponse;
import com.ba.mobile.android.primo.api.account.response.RemoveUserTagsResponse;
import com.ba.mobile.android.primo.api.account.response.RequestSynchAddressBookResponse;
import com.ba.mobile.android.primo.api.account.response.SearchUserDirectoryResponse;
import com.ba.mobile.android.primo.api.account.response.SendAddressBookContactsResponse;
import com.ba.mobile.android.primo.account.LogManager;
import com.ba.mobile.android.primo.manager.SessionManager;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.primo.mobile.android.app.R;
import java.util.ArrayList;
import java.util.List;

// Sends directory search, user tag and address book requests to the API.
public class AccountManager2 {

    private static final String TAG;

    private static AccountManager2 instance;
    private List<ApiRequest> pendingRequests = new ArrayList<>();
    private List<ApiRequest> retryRequests = new ArrayList<>();
    private boolean retryOnFailure = false;

	/**
	 * Runs a directory search with the caller's request. The callback gets the parsed response on
	 * success, code 1 for a server or network failure, and code 2 if building or sending the
	 * request throws.
	 */
	public void searchUsers(final ApiCallback callback, DirectorySearchRequest directorySearchRequest)
	{
		try
		{
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    DirectorySearchResponse searchUsersResponse = null;

					// A parse failure is only logged and leaves the response null, so it becomes a
					// code 1 error below rather than an exception.
					try {
                        searchUsersResponse = new Gson().fromJson(stringResponse, DirectorySearchResponse.class);
					} catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "searchUsersRequest:Gson().fromJson", ex);
                    }

                    // When checkServerError reports a server error, neither removeRequest nor the
                    // callback runs here, so the request stays registered under its URL.
                    if (!checkServerError(stringResponse, searchUsersResponse)) {
                        removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers");

                        // A reply that parses but is not marked successful is reported as code 1
                        // with the sender's log message.
                        if (searchUsersResponse != null && searchUsersResponse.isSuccess()) {
                            callback.onSuccess(searchUsersResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					// retryOnError returns true when it takes over the failed call. Only otherwise
					// does the caller hear about the failure.
					if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers"))
						callback.onError(1, logMessage);
				}
			});
			// The second getParameters call casts the session to Object, which makes Java pick a
			// different overload, so the two parameter arguments are not interchangeable.
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers", directorySearchRequest.getParameters(SessionManager.getInstance().getSession()), directorySearchRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers", retryOnFailure)) {
                // A request is registered only when sendRequestIfConnected returns true. A false
                // return leaves nothing tracked here.
                addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUsers", callback, directorySearchRequest));
            }
		}
		catch (Throwable throwable)
		{
			// Any Throwable, including an Error, reaches the callback as code 2 with its message,
			// and that message may be null.
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "searchUsersRequest", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Searches the user directory for searchTerm and passes startIndex and maxResults to the
	 * request unchanged.
	 */
	public void searchUserDirectory(final ApiCallback callback, final String searchTerm, final int startIndex, final int maxResults)
	{
		try
		{
			// A null term or one shorter than three characters fails with code 1 and a localized
			// message, and nothing is sent. "abc" is the shortest term accepted.
			if (searchTerm != null && searchTerm.length() >= 3)
			{
                ContactInfoParams request = new ContactInfoParams(searchTerm, startIndex, maxResults);

				final RequestSender requestSender = new RequestSender(new ResponseCallback() {
					@Override
					public void onSuccess(String stringResponse, String logMessage) {

                        SearchUserDirectoryResponse searchUserDirectoryResponse = null;

                        try {
                            searchUserDirectoryResponse = new Gson().fromJson(stringResponse, SearchUserDirectoryResponse.class);
                        } catch (Exception ex) {
                            LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "searchUserDirectoryRequest:Gson().fromJson", ex);
                        }

                        if (!checkServerError(stringResponse, searchUserDirectoryResponse)) {
                            removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory");

                            if (searchUserDirectoryResponse != null && searchUserDirectoryResponse.isSuccess()) {
                                callback.onSuccess(searchUserDirectoryResponse);
                            } else {
                                callback.onError(1, logMessage);
                            }
                        }
					}

					@Override
					public void onError(int mapiError, String logMessage) {
						if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory"))
							callback.onError(1, logMessage);
					}
				});
				if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory", request.getParameters(SessionManager.getInstance().getSession()), request.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory", retryOnFailure)) {
                    // The registered entry keeps the raw term and paging values, not the built
                    // ContactInfoParams.
                    addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__SearchUserDirectory", callback, searchTerm, startIndex, maxResults));
                }
			}
			else
			{
				callback.onError(1, PrimoApplication.getInstance().getString(R.string.api_err_search_term_value_too_short));
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "searchUserDirectoryRequest", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Adds a fixed one-entry tag list holding "tag1". The caller cannot choose the tags.
	 */
	public void addUserTags(final ApiCallback callback)
	{
		try
		{
			List<String> vTags = new ArrayList<>();
			vTags.add("tag1");

			UserTagsRequest addUserTagsRequest = new UserTagsRequest(vTags);
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    AddUserTagsResponse addUserTagsResponse = null;

					// Only JsonSyntaxException is caught here, so any other exception thrown while
					// parsing leaves onSuccess uncaught.
					try {
                        addUserTagsResponse = new Gson().fromJson(stringResponse, AddUserTagsResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "addUserTags:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, addUserTagsResponse)) {
                        removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags");

                        if (addUserTagsResponse != null && addUserTagsResponse.isSuccess()) {
                            callback.onSuccess(addUserTagsResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags", addUserTagsRequest.getParameters(SessionManager.getInstance().getSession()), addUserTagsRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags", retryOnFailure)) {
                // Registered with the callback only, since the tag list is built inside this
                // method.
                addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__AddUserTags", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "addUserTags", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Removes the same fixed "tag1" list that addUserTags adds.
	 */
	public void removeUserTags(final ApiCallback callback)
	{
		try
		{
			List<String> vTags = new ArrayList<>();
			vTags.add("tag1");
			// The tag list travels in a GetAddressBookContactsRequest. Only the endpoint URL makes
			// this a remove call.
			GetAddressBookContactsRequest removeUserTagsRequest = new GetAddressBookContactsRequest(vTags);

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    RemoveUserTagsResponse removeUserTagsResponse = null;

					try {
                        removeUserTagsResponse = new Gson().fromJson(stringResponse, RemoveUserTagsResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "removeUserTags:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, removeUserTagsResponse)) {
                        removeRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags");

                        if (removeUserTagsResponse != null && removeUserTagsResponse.isSuccess()) {
                            callback.onSuccess(removeUserTagsResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags", removeUserTagsRequest.getParameters(SessionManager.getInstance().getSession()), removeUserTagsRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/directoryintl/3/app/api/directoryintl__RemoveUserTags", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "removeUserTags", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}
	
	/**
	 * Asks the server to synch the address book. The caller supplies nothing but the callback.
	 */
	public void requestSynchAddressBook(final ApiCallback callback)
	{
		try
		{
            // The request object is built with false as its only argument.
            ReportAbuseStatusRequest requestSynchAddressRequest = new ReportAbuseStatusRequest(false);

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {

                @Override
                public void onSuccess(String stringResponse, String logMessage) {

                    RequestSynchAddressBookResponse requestSynchAddressBookResponse = null;

                    try {
                        requestSynchAddressBookResponse = new Gson().fromJson(stringResponse, RequestSynchAddressBookResponse.class);
                    } catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "requestSynchAddressBook:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, requestSynchAddressBookResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook");

                        if (requestSynchAddressBookResponse != null && requestSynchAddressBookResponse.isSuccess()) {
                            callback.onSuccess(requestSynchAddressBookResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
                }

                @Override
                public void onError(int mapiError, String logMessage) {
                    if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook"))
                        callback.onError(1, logMessage);
                }
            });
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook", requestSynchAddressRequest.getParameters(SessionManager.getInstance().getSession()), requestSynchAddressRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__RequestSynchAddressBook", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "requestSynchAddressBook", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Uploads contacts through sendRequestWithRetry rather than sendRequestIfConnected. Callers
	 * receive the fixed tokens "ErrorResponseServer", "ErrorNetwork" or "ErrorRequest" instead of
	 * raw messages, and the details go to the logs and Crashlytics.
	 */
	public void sendAddressBookContacts(final ApiCallback callback, SendAddressBookContactsRequest sendAddressBookContactsRequest)
	{
		try
		{
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    SendAddressBookContactsResponse sendAddressBookContactsResponse = null;

					try {
                        sendAddressBookContactsResponse = new Gson().fromJson(stringResponse, SendAddressBookContactsResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "sendAddressBookContacts:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, sendAddressBookContactsResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts");

                        if (sendAddressBookContactsResponse != null && sendAddressBookContactsResponse.isSuccess()) {
                            callback.onSuccess(sendAddressBookContactsResponse);
                        } else {
                            // The server's log message is not passed to the callback, so callers
                            // can match on this fixed token.
                            callback.onError(1, "ErrorResponseServer");
                            LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "sendAddressBookContacts error: " + logMessage, null);
                            Crashlytics.log("sendAddressBookContacts ErrorResponseServer: " + logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					// The error code reaches Crashlytics only here. The callback always gets code
					// 1.
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts")){
                        callback.onError(1, "ErrorNetwork");
                        Crashlytics.log("sendAddressBookContacts ErrorNetwork: " + logMessage + " code: " + mapiError);
                    }

                }
			});
			// Unlike the other calls, this one passes 60000 as an extra argument before
			// retryOnFailure.
			if (requestSender.sendRequestWithRetry("https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts", sendAddressBookContactsRequest.getParameters(SessionManager.getInstance().getSession()), sendAddressBookContactsRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts", 60000, retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__SendAddressBookContacts", callback, sendAddressBookContactsRequest));
            }

		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "sendAddressBookContacts", throwable.getLocalizedMessage());
			Crashlytics.log("sendAddressBookContacts ErrorRequest"+throwable.getLocalizedMessage());
			// The full exception goes to Crashlytics, while the callback gets the fixed
			// "ErrorRequest" in place of the throwable's message.
			Crashlytics.logException(throwable);
			callback.onError(2, "ErrorRequest");
		}
	}

	/**
	 * Adds one contact to the address book. A server-side failure is also logged to Crashlytics.
	 */
	public void addAddressBookContact(final ApiCallback callback, AddAddressBookContactRequest addAddressBookContactRequest)
	{
		try
		{
			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    AddAddressBookContactResponse addAddressBookContactResponse = null;

					try {
                        addAddressBookContactResponse = new Gson().fromJson(stringResponse, AddAddressBookContactResponse.class);
					} catch (JsonSyntaxException ex) {
                        LogManager.getInstance().logWithError(3, AccountManager2.getTag(), "addAddressBookContact:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, addAddressBookContactResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact");

                        if (addAddressBookContactResponse != null && addAddressBookContactResponse.isSuccess()) {
                            callback.onSuccess(addAddressBookContactResponse);
                        } else {
                            callback.onError(1, logMessage);
                            // Only this server-side failure path logs to Crashlytics. A network
                            // failure in onError does not.
                            Crashlytics.log("addAddressBookContact ErrorResponseServer: " + logMessage);
                        }
                    }

				}

				@Override
				public void onError(int mapiError, String logMessage) {
					// The original log message is passed through here, unlike
					// sendAddressBookContacts, which maps it to a token.
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact"))
						callback.onError(1, logMessage);
				}
			});

			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact", addAddressBookContactRequest.getParameters(SessionManager.getInstance().getSession()), addAddressBookContactRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__AddAddressBookContact", callback, addAddressBookContactRequest));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "addAddressBookContact", throwable.getLocalizedMessage());
			// The message is logged to Crashlytics, but the callback still receives the
			// throwable's own message.
			Crashlytics.log("addAddressBookContact ErrorRequest: "+throwable.getLocalizedMessage());
			Crashlytics.logException(throwable);
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Lists the address book devices. The request body is an EmptyRequest3, so nothing from the
	 * caller is sent.
	 */
	public void getAddressBookDevices(final ApiCallback callback)
	{
		try
		{
			EmptyRequest3 getAddressBookDevicesRequest = new EmptyRequest3();

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    GetAddressBookDevicesResponse getAddressBookDevicesResponse = null;

					// This catch takes any Exception, unlike the tag and contact methods, so every
					// parse failure here becomes a code 1 error.
					try {
                        getAddressBookDevicesResponse = new Gson().fromJson(stringResponse, GetAddressBookDevicesResponse.class);
					} catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "getAddressBookDevices:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, getAddressBookDevicesResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices");

                        if (getAddressBookDevicesResponse != null && getAddressBookDevicesResponse.isSuccess()) {
                            callback.onSuccess(getAddressBookDevicesResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices", getAddressBookDevicesRequest.getParameters(SessionManager.getInstance().getSession()), getAddressBookDevicesRequest.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices", retryOnFailure)) {
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookDevices", callback));
            }

		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "getAddressBookDevices", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}

	/**
	 * Fetches address book contacts by device. The method takes no device argument.
	 */
	public void getAddressBookContactsByDevice(final ApiCallback callback)
	{
		try
		{
			// The name and type are always "UNKNOWN", and the other four DeviceInfoRequest fields
			// are null.
			String myDeviceName = "UNKNOWN";
			String myDeviceType = "UNKNOWN";
            DeviceInfoRequest getAddressBookDevices = new DeviceInfoRequest(myDeviceName, myDeviceType, null, null, null, null);

			final RequestSender requestSender = new RequestSender(new ResponseCallback() {
				@Override
				public void onSuccess(String stringResponse, String logMessage) {

                    GetAddressBookContactsByDeviceResponse getAddressBookContactsByDeviceResponse = null;

					try {
                        getAddressBookContactsByDeviceResponse = new Gson().fromJson(stringResponse, GetAddressBookContactsByDeviceResponse.class);
					} catch (Exception ex) {
                        LogManager.getInstance().logWithError(1, AccountManager2.getTag(), "getAddressBookContactsByDevice:Gson().fromJson", ex);
                    }

                    if (!checkServerError(stringResponse, getAddressBookContactsByDeviceResponse)) {
                        removeRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice");

                        if (getAddressBookContactsByDeviceResponse != null && getAddressBookContactsByDeviceResponse.isSuccess()) {
                            callback.onSuccess(getAddressBookContactsByDeviceResponse);
                        } else {
                            callback.onError(1, logMessage);
                        }
                    }
				}

				@Override
				public void onError(int mapiError, String logMessage) {
					if (!retryOnError(mapiError, "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice"))
						callback.onError(1, logMessage);
				}
			});
			if (requestSender.sendRequestIfConnected("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice", getAddressBookDevices.getParameters(SessionManager.getInstance().getSession()), getAddressBookDevices.getParameters((Object) SessionManager.getInstance().getSession()), "https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice", retryOnFailure)) {
                // Registered with the callback only, because every request value here is fixed.
                addRequest(new ApiRequest("https://api.service.example/svc/abintl/3/app/api/abintl__GetAddressBookContactsByDevice", callback));
            }
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			LogManager.getInstance().logEntry(1, -1, "getAddressBookContactsByDevice", throwable.getLocalizedMessage());
			callback.onError(2, throwable.getMessage());
		}
	}
}
